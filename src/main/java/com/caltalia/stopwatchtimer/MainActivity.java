/*
 * Hosts the app's three tabbed pages (stopwatch, timer, alarm) in a ViewPager under a TabLayout,
 * with a right-side navigation drawer that opens settings screens, the photo picker and the
 * wallpaper chooser. onCreate builds the tabs, picks a starting page and posts a one-time startup
 * runnable; each onResume posts a wallpaper runnable and reapplies window flags from AppPrefs. Tab
 * changes swap icons and update the shared AppGlobals.stopwatchTabSelected flag. The lifecycle
 * callbacks write AppPrefs.setAppPosition and AppGlobals.screenState, and the exiting flag links
 * onBackPressed to onStop.
 */
package com.caltalia.stopwatchtimer;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.viewpager.widget.ViewPager;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.navigation.NavigationView;
import com.google.android.material.tabs.TabLayout;

import hotchemi.android.rate.AppRate;
import com.caltalia.stopwatchtimer.alarmscheduler.AlarmScheduler;
import com.caltalia.stopwatchtimer.alarmscheduler.AppPrefs;
import com.caltalia.stopwatchtimer.alarmscheduler.DisplayHelper;
import com.caltalia.stopwatchtimer.alarmscheduler.WallpaperUtils;
import com.caltalia.stopwatchtimer.settings.AlarmSettingsActivity;
import com.caltalia.stopwatchtimer.settings.GeneralSettingsActivity;
import com.caltalia.stopwatchtimer.settings.StopwatchSettingsActivity;
import com.caltalia.stopwatchtimer.settings.TimerSettingsActivity;

import java.util.Objects;

public class MainActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener{

    private DrawerLayout drawerLayout;
    private NavigationView navigationView;
    private TabLayout tabLayout;
    private View stopwatchTab, timerTab, alarmTab;
    private ImageView navDrawerButton;
    /**
     * Created in onCreate and used to post startupTask and wallpaperTask onto the main looper;
     * onResume creates it if it is still null.
     */
    private Handler handler = null;
    private AdView adView;
    /**
     * Set only by a back press that leaves the activity and cleared in onResume; while true,
     * onStop skips its screen-on position update.
     */
    private boolean exiting = false;

    @Override
    public boolean onNavigationItemSelected(MenuItem menuItem) {
        int id = menuItem.getItemId();
        Intent intent;

        if (id == R.id.nav_general) {
            drawerLayout.closeDrawer(Gravity.END);
            DisplayHelper.vibrateOnTap(this);
            intent = new Intent(this, GeneralSettingsActivity.class);
        } else if (id == R.id.nav_stopwatch) {
            drawerLayout.closeDrawer(Gravity.END);
            DisplayHelper.vibrateOnTap(this);
            intent = new Intent(this, StopwatchSettingsActivity.class);
        } else if (id == R.id.nav_timer) {
            drawerLayout.closeDrawer(Gravity.END);
            DisplayHelper.vibrateOnTap(this);
            intent = new Intent(this, TimerSettingsActivity.class);
        } else if (id == R.id.nav_alarm) {
            drawerLayout.closeDrawer(Gravity.END);
            DisplayHelper.vibrateOnTap(this);
            intent = new Intent(this, AlarmSettingsActivity.class);
        } else if (id == R.id.nav_photo_library) {
            drawerLayout.closeDrawer(Gravity.END);
            DisplayHelper.vibrateOnTap(this);
            requestStoragePermission();
            return true;
        } else if (id == R.id.nav_wallpaper_theme) {
            drawerLayout.closeDrawer(Gravity.END);
            Intent wpIntent = new Intent(this, SetWallpaperActivity.class);
            // Request code 7376 is matched in onActivityResult, which reapplies the wallpaper
            // whatever the result code.
            startActivityForResult(wpIntent, 7376);
            return true;
        } else if (id == R.id.nav_about) {
            drawerLayout.closeDrawer(Gravity.END);
            DisplayHelper.vibrateOnTap(this);
            intent = new Intent(this, AboutUsActivity.class);
        } else {
            return true;
        }

        startActivity(intent);
        return true;
    }

    private void requestStoragePermission() {
        // Below API 23 permissions are granted at install time, so the check counts as granted and
        // goes straight to the picker.
        int readPermission = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? ContextCompat.checkSelfPermission(this, android.Manifest.permission.READ_EXTERNAL_STORAGE) : PackageManager.PERMISSION_GRANTED;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && readPermission != PackageManager.PERMISSION_GRANTED) {
            // Both branches make the same request with code 908; the answer arrives in
            // onRequestPermissionsResult, which opens the picker on a grant.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.READ_EXTERNAL_STORAGE)) {
                ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.READ_EXTERNAL_STORAGE}, 908);
            } else {
                ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.READ_EXTERNAL_STORAGE}, 908);
            }
        } else {
            openPhotoPicker();
        }
    }

    /**
     * Posted from onCreate, so it runs after onCreate returns and the first layout pass is queued,
     * keeping channel, alarm, ad and rating setup out of activity creation.
     */
    private final Runnable startupTask = new Runnable() {
        public void run() {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                createNotificationChannels();
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // On API 26 and up the next alarm is updated; on API 21 to 25 the refresh goes
                // through refreshIfNoAlarmClock instead; older versions do neither.
                AlarmScheduler.updateNextAlarm(MainActivity.this, false);
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                AlarmScheduler.refreshIfNoAlarmClock(MainActivity.this);
            }

            MobileAds.initialize(MainActivity.this, getString(R.string.google_app_id));
            adView = findViewById(R.id.adview);
            AdRequest adRequest = new AdRequest.Builder().build();
            adView.loadAd(adRequest);

            AppRate appRate = AppRate.with(MainActivity.this);
            // The rating dialog can appear only after 2 install days and 6 launches, and a
            // reminder comes back after a 2-day interval; monitor() counts this launch first.
            appRate.setInstallDays(2);
            appRate.setLaunchTimes(6);
            appRate.setRemindInterval(2);
            appRate.monitor();

            AppRate.showRateDialogIfMeetsConditions(MainActivity.this);

            // Clears any further queued copies of this runnable so startup work is not repeated
            // from this handler.
            handler.removeCallbacks(this);
        }
    };

    /**
     * Posted from each onResume, so a wallpaper chosen in another screen shows as soon as this
     * activity returns; the built-in flag and image name are read fresh from AppPrefs every time.
     */
    private final Runnable wallpaperTask = new Runnable() {
        public void run() {
            WallpaperUtils.applyStopwatchWallpaper(MainActivity.this, drawerLayout, AppPrefs.isBackgroundBuiltIn(MainActivity.this), AppPrefs.getBackgroundBuiltInImageName(MainActivity.this));

            handler.removeCallbacks(this);
        }
    };

    private void selectTab(int position) {
        // getTabAt returns null for a position with no tab, and that case is ignored instead of
        // throwing.
        TabLayout.Tab tab = tabLayout.getTabAt(position);
        if (tab != null) {
            tab.select();
        }
    }

    private void initNavigationView() {
        navigationView = findViewById(R.id.nav_view);
    }

    private void updateSystemUiVisibility() {
        // Runs on every tab selection, drawer close and resume, so the dim-bars preference is
        // reapplied after anything that can reset system UI flags.
        if (AppPrefs.isDimSystemBars(getApplicationContext())) {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
        } else {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
        }
    }

    private void openPhotoPicker() {
        Intent pickPhoto = new Intent(Intent.ACTION_PICK,
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        // Request code 111 makes onActivityResult read the picked image's file path and save it as
        // the wallpaper.
        startActivityForResult(pickPhoto, 111);
        AppPrefs.setAppPosition(2, MainActivity.this);
    }

    private void keepScreenOn() {
        // Checked on every resume, so turning the preference off clears a flag set earlier instead
        // of leaving the screen held on.
        if (AppPrefs.isKeepScreenOn(getApplicationContext())) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    private void createNotificationChannels() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            // All four channels use default importance with sound turned off; the ids are what
            // notifications name to be posted on a channel.
            NotificationChannel stopwatchChannel = new NotificationChannel("stopwatch_service_channel", "Stopwatch_Service_Channel", NotificationManager.IMPORTANCE_DEFAULT);
            NotificationManager manager = getSystemService(NotificationManager.class);
            if (manager != null) {
                stopwatchChannel.setSound(null, null);
                manager.createNotificationChannel(stopwatchChannel);
            }

            NotificationChannel timerChannel = new NotificationChannel("timer_service_channel", "Timer_Service_Channel", NotificationManager.IMPORTANCE_DEFAULT);
            manager = getSystemService(NotificationManager.class);
            if (manager != null) {
                timerChannel.setSound(null, null);
                manager.createNotificationChannel(timerChannel);
            }

            NotificationChannel intervalChannel = new NotificationChannel("interval_service_channel", "Interval_Service_Channel", NotificationManager.IMPORTANCE_DEFAULT);
            manager = getSystemService(NotificationManager.class);
            if (manager != null) {
                intervalChannel.setSound(null, null);
                manager.createNotificationChannel(intervalChannel);
            }

            NotificationChannel alarmChannel = new NotificationChannel("alarm_service_channel", "Alarm_Service_Channel", NotificationManager.IMPORTANCE_DEFAULT);
            manager = getSystemService(NotificationManager.class);
            if (manager != null) {
                alarmChannel.setSound(null, null);
                manager.createNotificationChannel(alarmChannel);
            }
        }
    }

    private void setupTabIcons() {
        // Runs after setupTabs because setupWithViewPager creates the tabs from the adapter;
        // Objects.requireNonNull throws if fewer than three tabs exist. Only the stopwatch icon
        // starts in its selected form.
        stopwatchTab.findViewById(R.id.icon).setBackgroundResource(R.drawable.stopwatch_selected);
        Objects.requireNonNull(tabLayout.getTabAt(0)).setCustomView(stopwatchTab);
        timerTab.findViewById(R.id.icon).setBackgroundResource(R.drawable.timer_unselected);
        Objects.requireNonNull(tabLayout.getTabAt(1)).setCustomView(timerTab);
        alarmTab.findViewById(R.id.icon).setBackgroundResource(R.drawable.alarm_unselected);
        Objects.requireNonNull(tabLayout.getTabAt(2)).setCustomView(alarmTab);
    }

    private void setupTabs() {
        AppBarLayout abl = findViewById(R.id.appBarLayout);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Removing the outline provider removes the AppBarLayout's elevation shadow above the
            // tabs; outline providers exist only from API 21.
            abl.setOutlineProvider(null);
        }

        tabLayout = findViewById(R.id.tab_layout);

        ViewPager viewPager = findViewById(R.id.viewpager);
        // A limit of 2 keeps both neighbours of the current page alive, so with three pages none
        // of the fragments is torn down when switching tabs.
        viewPager.setOffscreenPageLimit(2);
        TabPagerAdapter adapter = new TabPagerAdapter (getSupportFragmentManager(), -2);
        viewPager.setAdapter(adapter);

        tabLayout.setupWithViewPager(viewPager);

        // Extending ViewPagerOnTabSelectedListener, and calling super first in each callback,
        // keeps the pager moving to the tapped tab; the overrides only add the icon swaps.
        tabLayout.addOnTabSelectedListener(new TabLayout.ViewPagerOnTabSelectedListener(viewPager) {
            @Override
            public void onTabReselected(TabLayout.Tab tabItem) {
                super.onTabReselected(tabItem);
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
                super.onTabUnselected(tab);

                // Positions outside 0 to 2 match no case and leave the tab unchanged.
                switch (tab.getPosition()) {
                    case 0:
                        stopwatchTab.findViewById(R.id.icon).setBackgroundResource(R.drawable.stopwatch_unselected);
                        tab.setCustomView(stopwatchTab);
                        break;
                    case 1:
                        timerTab.findViewById(R.id.icon).setBackgroundResource(R.drawable.timer_unselected);
                        tab.setCustomView(timerTab);
                        break;
                    case 2:
                        alarmTab.findViewById(R.id.icon).setBackgroundResource(R.drawable.alarm_unselected);
                        tab.setCustomView(alarmTab);
                        break;
                }
            }

            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                super.onTabSelected(tab);

                switch (tab.getPosition()) {
                    // Any position other than 1 or 2 is treated as the stopwatch tab.
                    // stopwatchTabSelected is true only while tab 0 is shown.
                    default:
                    case 0:
                        stopwatchTab.findViewById(R.id.icon).setBackgroundResource(R.drawable.stopwatch_selected);
                        tab.setCustomView(stopwatchTab);
                        AppGlobals.stopwatchTabSelected = true;
                    break;
                    case 1:
                        timerTab.findViewById(R.id.icon).setBackgroundResource(R.drawable.timer_selected);
                        tab.setCustomView(timerTab);
                        AppGlobals.stopwatchTabSelected = false;
                    break;
                    case 2:
                        alarmTab.findViewById(R.id.icon).setBackgroundResource(R.drawable.alarm_selected);
                        tab.setCustomView(alarmTab);
                        AppGlobals.stopwatchTabSelected = false;
                    break;
                }
                // During onCreate's selectTab calls this listener runs before drawerLayout is
                // assigned, so code here must not touch drawerLayout.
                updateSystemUiVisibility();
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // The image is resolved through MediaStore's DATA column to a file path, decoded into a
        // bitmap, saved, and applied as a non-built-in wallpaper after the built-in flag is
        // cleared. Any exception in that chain shows the failure toast, and the finally block
        // closes the cursor even when reading it throws.
        if (requestCode == 111 && resultCode == RESULT_OK && data != null && data.getData() != null) {
            try {
                Uri uri = data.getData();
                String[] filePath = { MediaStore.Images.Media.DATA };
                Cursor cursor = getContentResolver().query(uri, filePath, null, null, null);
                String picturePath = null;
                if (cursor != null) {
                    try {
                        cursor.moveToFirst();
                        int columnIndex = cursor.getColumnIndex(filePath[0]);
                        picturePath = cursor.getString(columnIndex);
                    } finally {
                        cursor.close();
                    }
                }
                if (picturePath != null) {
                    Bitmap bitmap = android.graphics.BitmapFactory.decodeFile(picturePath);
                    AppPrefs.setBackgroundBuiltInFlag(false, MainActivity.this);
                    WallpaperUtils.saveStopwatchWallpaper(MainActivity.this, bitmap);
                    WallpaperUtils.applyStopwatchWallpaper(MainActivity.this, drawerLayout, false, null);
                }
            } catch (Exception e) {
                Toast.makeText(this, "Operation Failed!\nPlease try again!", Toast.LENGTH_LONG).show();
            }
        }

        // Runs for any result code, so backing out of the wallpaper screen simply reapplies the
        // current saved choice.
        if (requestCode == 7376) {
            WallpaperUtils.applyStopwatchWallpaper(this, drawerLayout,
                    AppPrefs.isBackgroundBuiltIn(this),
                    AppPrefs.getBackgroundBuiltInImageName(this));
        }
    }

    @Override
    public void onBackPressed() {
        // With the drawer open, a back press only closes it and restores system UI flags; the
        // activity stays.
        if (drawerLayout.isDrawerOpen(Gravity.END)) {
            drawerLayout.closeDrawer(Gravity.END);
            updateSystemUiVisibility();
        } else {
            // Marking exiting here makes the following onStop skip its screen-on branch, so the
            // position 0 written on the next lines is not overwritten with 10.
            exiting = true;
            AppGlobals.screenState = 0;
            AppPrefs.setAppPosition(0, this);
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);

        // A launcher start that lands in a task where this is not the root activity is ended at
        // once; returning here skips every setup step below, so nothing else in onCreate may be
        // assumed to have run in that case.
        if (!isTaskRoot()
                && getIntent().hasCategory(Intent.CATEGORY_LAUNCHER)
                && getIntent().getAction() != null
                && getIntent().getAction().equals(Intent.ACTION_MAIN)) {

            finish();
            return;
        }

        handler = new Handler();
        handler.post(startupTask);

        initNavigationView();

        // The three tab views are inflated before setupTabs and setupTabIcons because the tab
        // listener and the icon setup both use them.
        stopwatchTab = getLayoutInflater().inflate(R.layout.custom_tab, null);
        timerTab = getLayoutInflater().inflate(R.layout.custom_tab_timer, null);
        alarmTab = getLayoutInflater().inflate(R.layout.custom_tab_alarm, null);

        setupTabs();
        setupTabIcons();

        // A missing extra gives 73, which matches no case and falls to the default branch.
        int openPage = getIntent().getIntExtra("GoToPage",73);

        switch (openPage) {
            case 9:
                selectTab(0);
                break;
            case 12:
                selectTab(1);
                break;
            case 15:
                selectTab(2);
                break;
            default:
                // Example: stopwatch state 2 with timer state 0 opens tab 0, and stopwatch 0 with
                // timer 2 opens tab 1; any other pair, such as both 2, falls back to the saved
                // last page. A last page outside 0 to 2 leaves the first tab that
                // setupWithViewPager selected.
                if (AppPrefs.getStopwatchState(MainActivity.this) == 2 && AppPrefs.getCountdownTimerState(MainActivity.this) == 0) {
                    selectTab(0);
                } else if (AppPrefs.getStopwatchState(MainActivity.this) == 0 && AppPrefs.getCountdownTimerState(MainActivity.this) == 2) {
                    selectTab(1);
                } else {
                    if (AppPrefs.getLastPage(MainActivity.this) == 0) {
                        selectTab(0);
                    } else if (AppPrefs.getLastPage(MainActivity.this) == 1) {
                        selectTab(1);
                    } else if (AppPrefs.getLastPage(MainActivity.this) == 2) {
                        selectTab(2);
                    }
                }
                break;
        }

        navDrawerButton = findViewById(R.id.nav_drawer_btn);
        drawerLayout = findViewById(R.id.drawer_layout);
        navigationView = findViewById(R.id.nav_view);
        // The activity itself handles drawer item taps through onNavigationItemSelected.
        navigationView.setNavigationItemSelectedListener(this);

        navDrawerButton.setOnClickListener(view -> {
            DisplayHelper.vibrateOnTap(MainActivity.this);
            drawerLayout.openDrawer(Gravity.END);
        });

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only request 908 is handled here; other request codes go to the superclass.
        if (requestCode == 908) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // The permission is checked again before opening the picker, so the picker opens
                // only when the system reports it as granted.
                if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                    Toast.makeText(this, "Permission granted!", Toast.LENGTH_LONG).show();
                    openPhotoPicker();
                }
            } else {
                Toast.makeText(this, "Permission was NOT granted!", Toast.LENGTH_SHORT).show();
                Toast.makeText(this, "Storage permission is needed to select and set background from photo library", Toast.LENGTH_LONG).show();
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (handler == null) {
            handler = new Handler();
        }
        // Posting instead of calling directly lets the wallpaper apply after this resume finishes.
        handler.post(wallpaperTask);

        // Restores stopwatchTabSelected on return only when the stopwatch volume-control
        // preference is on and tab 0 is selected.
        if (AppPrefs.isStopwatchVolumeControl(MainActivity.this) && tabLayout.getSelectedTabPosition() == 0) {
            AppGlobals.stopwatchTabSelected = true;
        }

        // Position 1 and screen state 1 are written on every resume, and exiting is cleared so a
        // later onStop updates the position again.
        AppPrefs.setAppPosition(1, MainActivity.this);
        AppGlobals.screenState = 1;
        exiting = false;

        // Screen-size scaling is applied only while the photo-scale preference is off.
        if (!AppPrefs.isPhotoScaleEnabled(this)) {
            DisplayHelper.applyScreenSizeScale(this);
        }

        updateSystemUiVisibility();
        keepScreenOn();
    }

    @Override
    protected void onStop() {
        PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        // Screen on and not exiting: position becomes 10 unless screenState is 2, 3 or 4. Screen
        // off: position becomes 10 only when screenState is 4. For example, screenState 1 with the
        // screen on writes 10, while screenState 1 with the screen off writes nothing.
        if (powerManager != null && powerManager.isScreenOn()){
            if (!exiting) {
                int state = AppGlobals.screenState;
                if (state != 2 && state != 3 && state != 4) {
                    AppPrefs.setAppPosition(10, MainActivity.this);
                }
            }
        } else {
            if (AppGlobals.screenState == 4) {
                AppPrefs.setAppPosition(10, MainActivity.this);
            }
        }
        // The superclass is called only after the preference has been written.
        super.onStop();
    }
}
