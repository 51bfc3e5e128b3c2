/*
 * Shows and edits the general preferences: four switches, the landing page and the alarm
 * background, each read from AppPrefs when the screen opens and written back on each change.
 * onCreate loads stored values into the views before attaching any listener, so restoring a switch
 * writes nothing back. Picking a photo takes two round trips. First a storage-permission request
 * is answered in onRequestPermissionsResult, then a gallery chooser is answered in
 * onActivityResult, which decodes the chosen file and saves it as the alarm wallpaper. onResume
 * and onStop record an app position through AppPrefs, and the value written on stop depends on the
 * shared AppGlobals.screenState.
 */
package com.caltalia.stopwatchtimer.settings;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.provider.MediaStore;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.caltalia.stopwatchtimer.R;
import com.caltalia.stopwatchtimer.SetWallpaperActivity;
import com.caltalia.stopwatchtimer.alarmscheduler.DisplayHelper;
import com.caltalia.stopwatchtimer.alarmscheduler.AppPrefs;
import com.caltalia.stopwatchtimer.alarmscheduler.WallpaperUtils;
import com.caltalia.stopwatchtimer.alarm.ShowAlarmActivity;
import com.caltalia.stopwatchtimer.AppGlobals;
import com.caltalia.stopwatchtimer.adapter.ChoiceAdapter;

public class GeneralSettingsActivity extends AppCompatActivity {
    /**
     * Display names indexed by the stored landing-page number: 0 is Stopwatch, 1 is Timer and 2 is
     * Alarm, so a stored value outside 0..2 would throw in loadSettings.
     */
    private final String[] pageNames = {"Stopwatch", "Timer", "Alarm"};
    /**
     * Application context set in onCreate before loadSettings runs; most AppPrefs reads and writes
     * here go through it.
     */
    private Context context;
    private ImageView leftArrow, alarmBgPreview;
    private TextView defaultPageText, photoLibraryText, builtInBgText;
    private Switch screenOnSwitch, alTimePickerSwitch, dimSystemBarsSwitch,
            hapticFeedbackSwitch;

    /**
     * Currently chosen landing page, seeded from AppPrefs in loadSettings and passed to
     * ChoiceAdapter as the preselected row.
     */
    private int selectedPage = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_general_settings);
        // Marks this screen in the shared AppGlobals.screenState, which onStop reads back; with
        // value 2 and the screen on, onStop stores position 20.
        AppGlobals.screenState = 2;
        context = getApplicationContext();
        bindViews();
        // Runs before any listener is attached, so setChecked here restores the stored values
        // without firing writes or haptic taps.
        loadSettings();
        // Bars are dimmed at start only when the stored flag is on; otherwise the window keeps its
        // default visibility.
        if (dimSystemBarsSwitch.isChecked()) {
            updateSystemUi();
        }

        leftArrow.setOnClickListener(v -> {
            DisplayHelper.vibrateOnTap(GeneralSettingsActivity.this);
            finish();
        });
        screenOnSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
            DisplayHelper.vibrateOnTap(GeneralSettingsActivity.this);
            AppPrefs.setKeepScreenOn(isChecked, context);
        });
        alTimePickerSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
            DisplayHelper.vibrateOnTap(GeneralSettingsActivity.this);
            AppPrefs.setAlarmClockTime(isChecked, context);
        });
        dimSystemBarsSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
            DisplayHelper.vibrateOnTap(GeneralSettingsActivity.this);
            AppPrefs.setDimSystemBars(isChecked, context);
            // updateSystemUi reads the flag back from AppPrefs rather than from isChecked, so the
            // value must be saved before this call.
            updateSystemUi();
        });
        hapticFeedbackSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
            DisplayHelper.vibrateOnTap(GeneralSettingsActivity.this);
            AppPrefs.setHapticFeedback(isChecked, context);
        });
        defaultPageText.setOnClickListener(v -> {
            DisplayHelper.vibrateOnTap(GeneralSettingsActivity.this);
            showLandingPageDialog();
        });
        photoLibraryText.setOnClickListener(v -> {
            DisplayHelper.vibrateOnTap(GeneralSettingsActivity.this);
            requestStoragePermission();
        });
        builtInBgText.setOnClickListener(v -> {
            DisplayHelper.vibrateOnTap(GeneralSettingsActivity.this);
            Intent intent = new Intent(GeneralSettingsActivity.this, SetWallpaperActivity.class);
            intent.setAction("alarm_bg");
            startActivity(intent);
        });
        alarmBgPreview.setOnClickListener(v -> {
            DisplayHelper.vibrateOnTap(GeneralSettingsActivity.this);
            Intent intent = new Intent(GeneralSettingsActivity.this, ShowAlarmActivity.class);
            intent.setAction("alarm_bg_preview");
            startActivity(intent);
        });
    }

    /**
     * Opens the gallery directly below Android M, where storage permission is granted at install,
     * or when the permission is already held. Otherwise it asks for READ_EXTERNAL_STORAGE with
     * request code 808, and the answer arrives in onRequestPermissionsResult.
     */
    private void requestStoragePermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            String permission = Manifest.permission.READ_EXTERNAL_STORAGE;
            int grant = ContextCompat.checkSelfPermission(this, permission);
            if (grant != PackageManager.PERMISSION_GRANTED) {
                String[] permission_list = new String[1];
                permission_list[0] = permission;
                if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
                    ActivityCompat.requestPermissions(this, permission_list, 808);
                } else {
                    ActivityCompat.requestPermissions(this, permission_list, 808);
                }
            } else openImagePicker();
        } else openImagePicker();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults) {

        // Only code 808 is handled here and any other code goes to the superclass; an empty
        // grantResults counts as denied.
        if (requestCode == 808) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // The live permission state is checked again before the picker opens.
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                    Toast.makeText(this, "Permission granted!", Toast.LENGTH_LONG).show();
                    openImagePicker();
                }
            } else {
                Toast.makeText(this, "Permission was NOT granted!", Toast.LENGTH_SHORT).show();
                Toast.makeText(this, "Storage permission is needed to select and set background from photo library", Toast.LENGTH_LONG).show();
            }
        } else super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    private void bindViews() {
        leftArrow = findViewById(R.id.img_GL_left_arrow);
        screenOnSwitch = findViewById(R.id.switch_screen_on);
        alTimePickerSwitch = findViewById(R.id.switch_al_time_picker);
        dimSystemBarsSwitch = findViewById(R.id.switch_dim_system_bars);
        hapticFeedbackSwitch = findViewById(R.id.switch_haptic_feedback);
        defaultPageText = findViewById(R.id.txt_GL_set_default_page);
        photoLibraryText = findViewById(R.id.txt_set_bg_photo_lib);
        builtInBgText = findViewById(R.id.txt_set_bg_app_built_in);
        alarmBgPreview = findViewById(R.id.img_al_bg_preview);
    }

    /**
     * Reads the flag from AppPrefs, not from the switch, and applies either low-profile or
     * visible, so it also undoes dimming when the flag is off.
     */
    private void updateSystemUi() {
        if (AppPrefs.isDimSystemBars(context))
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
        else
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
    }

    /**
     * Builds a single-choice dialog over pageNames. Cancel leaves selectedPage unchanged, while
     * Save copies the adapter's checkedIndex into selectedPage, stores it and updates the label.
     * Both paths reapply the system bar setting after dismissing the dialog.
     */
    private void showLandingPageDialog() {
        final Dialog dialog = new Dialog(this, android.R.style.Theme_DeviceDefault_Light_Dialog_NoActionBar_MinWidth);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_listview);
        // A dialog's window can be null, so the animation and transparent background are set only
        // when it exists.
        if (dialog.getWindow() != null) {
            dialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
            dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        }
        TextView title = dialog.findViewById(R.id.dialog_listview_title);
        title.setText("Landing page");
        ChoiceAdapter adapter = new ChoiceAdapter(this, pageNames, selectedPage);
        TextView saveButton = dialog.findViewById(R.id.dialog_listview_save);
        TextView cancelButton = dialog.findViewById(R.id.dialog_listview_cancel);
        ListView listView = dialog.findViewById(R.id.dialog_listview_list);
        listView.setAdapter(adapter);
        cancelButton.setOnClickListener(v -> {
            DisplayHelper.vibrateOnTap(this);
            dialog.dismiss();
            updateSystemUi();
        });
        saveButton.setOnClickListener(v -> {
            DisplayHelper.vibrateOnTap(this);
            selectedPage = adapter.checkedIndex;
            AppPrefs.setLastPage(selectedPage, context);
            defaultPageText.setText(pageNames[selectedPage]);
            dialog.dismiss();
            updateSystemUi();
        });
        dialog.show();
    }

    /**
     * Request code 211 matches the check in onActivityResult.
     */
    private void openImagePicker() {
        Intent galleryIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        startActivityForResult(Intent.createChooser(galleryIntent, "Select Picture"), 211);
        // Stores position 2 when handing off to the picker, the same value onResume writes.
        AppPrefs.setAppPosition(2, context);
    }

    private void loadSettings() {
        screenOnSwitch.setChecked(AppPrefs.isKeepScreenOn(context));
        alTimePickerSwitch.setChecked(AppPrefs.isAlarmClockTime(context));
        dimSystemBarsSwitch.setChecked(AppPrefs.isDimSystemBars(context));
        hapticFeedbackSwitch.setChecked(AppPrefs.isHapticFeedback(context));
        int page = AppPrefs.getLastPage(context);
        selectedPage = page;
        defaultPageText.setText(pageNames[page]);
    }

    @Override
    protected void onActivityResult(int requestCode,
                                    int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful result for code 211 that carries a data URI is processed; a cancelled
        // pick does nothing.
        if (requestCode == 211 && resultCode == RESULT_OK) {
            if (data != null && data.getData() != null) {
                String picturePath = null;
                try {
                    Uri uri = data.getData();
                    String[] filePathColumn = {MediaStore.Images.Media.DATA};
                    // Resolves the content URI to a file path through the DATA column; the finally
                    // block closes the cursor even if reading fails.
                    Cursor cursor = getContentResolver().query(uri,
                            filePathColumn, null, null, null);
                    if (cursor != null) {
                        try {
                            cursor.moveToFirst();
                            // If the column is absent, getColumnIndex returns -1 and getString
                            // throws, which the outer catch turns into the failure toast.
                            int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
                            picturePath = cursor.getString(columnIndex);
                        } finally {
                            cursor.close();
                        }
                    }
                    // With no path, as when the query returns a null cursor, nothing is saved and
                    // no message is shown.
                    if (picturePath != null) {
                        Bitmap bm = BitmapFactory.decodeFile(picturePath);
                        WallpaperUtils.saveAlarmWallpaper(this, bm);
                        AppPrefs.setAlarmBackgroundBuiltInFlag(false, this);
                    }
                } catch (Exception e) {
                    Toast.makeText(this, "Operation Failed!\nPlease try again!", Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Stores position 2 on every return to the foreground, replacing the 20 that onStop may
        // have written. For example, with screenState 2 and the screen on, onStop stores 20 and
        // the next onResume puts back 2.
        AppPrefs.setAppPosition(2, context);
    }

    @Override
    protected void onStop() {
        // With the screen on, position 20 is stored unless the screen state is 1, 3 or 4;
        // otherwise only for screen state 4.
        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        if (pm != null && pm.isScreenOn()) {
            int state = AppGlobals.screenState;
            if (state != 1 && state != 3 && state != 4) {
                AppPrefs.setAppPosition(20, context);
            }
        } else if (AppGlobals.screenState == 4) {
            AppPrefs.setAppPosition(20, context);
        }
        super.onStop();
    }
}
