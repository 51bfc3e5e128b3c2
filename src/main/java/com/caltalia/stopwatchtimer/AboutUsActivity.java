/*
 * Builds the about screen from its layout and fills the version line with the installed package's
 * versionName. Tapping the back arrow gives a short vibration and then closes the activity.
 */
package com.caltalia.stopwatchtimer;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.caltalia.stopwatchtimer.alarmscheduler.DisplayHelper;

/**
 * About screen opened from the drawer: the app name and its version, with a back arrow.
 */
public class AboutUsActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about_us);

        ImageView leftArrow = findViewById(R.id.img_about_left_arrow);
        TextView versionText = findViewById(R.id.txt_about_version);

        // If the package lookup throws, the stack trace is printed and the text keeps whatever the
        // layout set.
        try {
            versionText.setText("Version " + getPackageManager().getPackageInfo(getPackageName(), 0).versionName);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        // finish() returns to the screen that opened this one, after the tap feedback.
        leftArrow.setOnClickListener(v -> {
            DisplayHelper.vibrateOnTap(AboutUsActivity.this);
            finish();
        });
    }
}
