/*
 * Lets the user choose a count from 1 to 99 on two single-digit pickers and a level from six
 * buttons, then hands both back as the string extras "num" and "level" with RESULT_OK. The fields
 * numTimes and level are the shared state: the picker listeners and level buttons write them, and
 * returnResult reads them. When launched with one of four recognised "id" values, the incoming
 * "num" and "level" extras pre-fill the pickers and level first. The back arrow finishes without
 * setting a result.
 */
package com.caltalia.stopwatchtimer;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.NumberPicker;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.caltalia.stopwatchtimer.alarmscheduler.DisplayHelper;

import java.util.Locale;
import java.util.Objects;

import static java.lang.Integer.parseInt;

public class SetMathProblemValuesActivity extends AppCompatActivity {

    /**
     * Tens digit first, units digit second; bindViews limits both to 0–9, so together they cover
     * 00 to 99.
     */
    private NumberPicker digit1Picker, digit2Picker;

    private TextView numTimesText;
    private TextView levelText;

    private Button btnLevel1, btnLevel2, btnLevel3, btnLevel4, btnLevel5, btnLevel6;

    private ImageView leftArrowImage;

    private FloatingActionButton addFab;

    /**
     * Written by updateNumTimes and applyIntentExtras; it stays 0 until one of them runs, so
     * returning straight away sends "0".
     */
    private int numTimes;
    /**
     * Set by a level button or by the "level" extra; it stays 0 if neither happens.
     */
    private int level;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_set_math_problem_values);

        // Views must be bound before listeners are attached and before intent values are applied,
        // since both use the picker and button fields.
        bindViews();
        setListeners();

        Intent intent = getIntent();
        String id = intent.getStringExtra("id");
        // Only these four ids pre-fill the screen; any other id, or none, leaves the pickers and
        // level untouched and numTimes at 0.
        if (id != null) {
            if (Objects.equals(id, "DEFAULT_SNOOZE") || Objects.equals(id, "DEFAULT_DISMISS") || Objects.equals(id, "ADD_AL_SNOOZE") || Objects.equals(id, "ADD_AL_DISMISS")) {
                applyIntentExtras(intent);
            }
        }
    }

    /**
     * A non-numeric value makes parseInt throw NumberFormatException out of onCreate, and a
     * missing extra keeps the field's previous value. After reading, the pickers are set, numTimes
     * is recomputed from them, and the level is highlighted, in that order.
     */
    private void applyIntentExtras(Intent intent) {
        String number_of_times_str = intent.getStringExtra("num");
        if (number_of_times_str != null) {
            numTimes = parseInt(number_of_times_str);
        }
        String alarm_level_str = intent.getStringExtra("level");
        if (alarm_level_str != null) {
            level = parseInt(alarm_level_str);
        }

        setDigitPickers(numTimes);
        // The count is recomputed from the pickers rather than taken from the extra. An incoming
        // "0" or "150" is skipped by setDigitPickers, so numTimes then comes from whatever the
        // pickers already hold, for example 1 if both are 0.
        updateNumTimes();
        selectLevel(level);
    }

    /**
     * Values outside 1–6 highlight nothing, yet level keeps the number read from the intent, and
     * returnResult sends that number back.
     */
    private void selectLevel(int cur_level) {
        if (cur_level == 1) {
            showLevel1();
        } else if (cur_level == 2) {
            showLevel2();
        } else if (cur_level == 3) {
            showLevel3();
        } else if (cur_level == 4) {
            showLevel4();
        } else if (cur_level == 5) {
            showLevel5();
        } else if (cur_level == 6) {
            showLevel6();
        }
    }

    // Splits a one- or two-digit count over the two digit pickers; other values are ignored.
    private void setDigitPickers(int times) {
        // For 1–9 only the units picker is set and the tens picker keeps its value; 42 becomes
        // "42", giving 4 on the tens picker and 2 on the units picker.
        if (times > 0 && times < 10) {
            digit2Picker.setValue(times);
        } else if (times >= 10 && times < 100) {
            String timesS = String.valueOf(times);
            digit1Picker.setValue(parseInt(timesS.substring(0, 1)));
            digit2Picker.setValue(parseInt(timesS.substring(1)));
        }
    }

    private void bindViews() {
        digit1Picker = findViewById(R.id.np_math_digit1);
        digit1Picker.setMinValue(0);
        digit1Picker.setMaxValue(9);
        digit2Picker = findViewById(R.id.np_math_digit2);
        digit2Picker.setMinValue(0);
        digit2Picker.setMaxValue(9);

        leftArrowImage = findViewById(R.id.img_left_arrow_math);

        addFab = findViewById(R.id.al_math_fab);

        numTimesText = findViewById(R.id.txt_show_num_times);

        levelText = findViewById(R.id.txt_show_level);
        btnLevel1 = findViewById(R.id.btn_level_1);
        btnLevel2 = findViewById(R.id.btn_level_2);
        btnLevel3 = findViewById(R.id.btn_level_3);
        btnLevel4 = findViewById(R.id.btn_level_4);
        btnLevel5 = findViewById(R.id.btn_level_5);
        btnLevel6 = findViewById(R.id.btn_level_6);
    }

    private void setListeners() {
        leftArrowImage.setOnClickListener(v -> {
            DisplayHelper.vibrateOnTap(SetMathProblemValuesActivity.this);
            finish();
        });

        addFab.setOnClickListener(v -> {
            DisplayHelper.vibrateOnTap(SetMathProblemValuesActivity.this);
            returnResult();
        });

        // Any turn of either wheel recomputes numTimes and the label at once.
        digit1Picker.setOnValueChangedListener((picker, oldVal, newVal) -> updateNumTimes());

        digit2Picker.setOnValueChangedListener((picker, oldVal, newVal) -> updateNumTimes());

        btnLevel1.setOnClickListener(v -> {
            DisplayHelper.vibrateOnTap(SetMathProblemValuesActivity.this);
            showLevel1();
        });
        btnLevel2.setOnClickListener(v -> {
            DisplayHelper.vibrateOnTap(SetMathProblemValuesActivity.this);
            showLevel2();
        });
        btnLevel3.setOnClickListener(v -> {
            DisplayHelper.vibrateOnTap(SetMathProblemValuesActivity.this);
            showLevel3();
        });
        btnLevel4.setOnClickListener(v -> {
            DisplayHelper.vibrateOnTap(SetMathProblemValuesActivity.this);
            showLevel4();
        });
        btnLevel5.setOnClickListener(v -> {
            DisplayHelper.vibrateOnTap(SetMathProblemValuesActivity.this);
            showLevel5();
        });
        btnLevel6.setOnClickListener(v -> {
            DisplayHelper.vibrateOnTap(SetMathProblemValuesActivity.this);
            showLevel6();
        });
    }

    /**
     * Reuses the launching intent, so its existing extras such as "id" go back with the result,
     * while "num" and "level" are overwritten with the current field values as strings.
     */
    private void returnResult() {
        Intent resultIntent = getIntent();
        resultIntent.putExtra("num", String.valueOf(numTimes));
        resultIntent.putExtra("level", String.valueOf(level));

        setResult(RESULT_OK, resultIntent);
        finish();
    }

    /**
     * Each of the six show methods follows this pattern. The label text comes from the button's
     * tag, which must be set in the layout or toString throws. Text size is 21 for levels 1–3 and
     * 20 for levels 4–6. The level is stored, and only the chosen button is drawn in the highlight
     * colour while the other five turn grey.
     */
    private void showLevel1() {
        levelText.setText(btnLevel1.getTag().toString());
        levelText.setTextSize(21f);

        level = 1;

        btnLevel1.setTextColor(Color.parseColor("#cc6666"));
        btnLevel2.setTextColor(Color.parseColor("#848482"));
        btnLevel3.setTextColor(Color.parseColor("#848482"));
        btnLevel4.setTextColor(Color.parseColor("#848482"));
        btnLevel5.setTextColor(Color.parseColor("#848482"));
        btnLevel6.setTextColor(Color.parseColor("#848482"));
    }
    private void showLevel2() {
        levelText.setText(btnLevel2.getTag().toString());
        levelText.setTextSize(21f);

        level = 2;

        btnLevel1.setTextColor(Color.parseColor("#848482"));
        btnLevel2.setTextColor(Color.parseColor("#cc6666"));
        btnLevel3.setTextColor(Color.parseColor("#848482"));
        btnLevel4.setTextColor(Color.parseColor("#848482"));
        btnLevel5.setTextColor(Color.parseColor("#848482"));
        btnLevel6.setTextColor(Color.parseColor("#848482"));
    }
    private void showLevel4() {
        levelText.setText(btnLevel4.getTag().toString());
        levelText.setTextSize(20f);

        level = 4;

        btnLevel1.setTextColor(Color.parseColor("#848482"));
        btnLevel2.setTextColor(Color.parseColor("#848482"));
        btnLevel3.setTextColor(Color.parseColor("#848482"));
        btnLevel4.setTextColor(Color.parseColor("#cc6666"));
        btnLevel5.setTextColor(Color.parseColor("#848482"));
        btnLevel6.setTextColor(Color.parseColor("#848482"));
    }
    private void showLevel5() {
        levelText.setText(btnLevel5.getTag().toString());
        levelText.setTextSize(20f);

        level = 5;

        btnLevel1.setTextColor(Color.parseColor("#848482"));
        btnLevel2.setTextColor(Color.parseColor("#848482"));
        btnLevel3.setTextColor(Color.parseColor("#848482"));
        btnLevel4.setTextColor(Color.parseColor("#848482"));
        btnLevel5.setTextColor(Color.parseColor("#cc6666"));
        btnLevel6.setTextColor(Color.parseColor("#848482"));
    }
    private void showLevel3() {
        levelText.setText(btnLevel3.getTag().toString());
        levelText.setTextSize(21f);

        level = 3;

        btnLevel1.setTextColor(Color.parseColor("#848482"));
        btnLevel2.setTextColor(Color.parseColor("#848482"));
        btnLevel3.setTextColor(Color.parseColor("#cc6666"));
        btnLevel4.setTextColor(Color.parseColor("#848482"));
        btnLevel5.setTextColor(Color.parseColor("#848482"));
        btnLevel6.setTextColor(Color.parseColor("#848482"));
    }
    private void showLevel6() {
        levelText.setText(btnLevel6.getTag().toString());
        levelText.setTextSize(20f);

        level = 6;

        btnLevel1.setTextColor(Color.parseColor("#848482"));
        btnLevel2.setTextColor(Color.parseColor("#848482"));
        btnLevel3.setTextColor(Color.parseColor("#848482"));
        btnLevel4.setTextColor(Color.parseColor("#848482"));
        btnLevel5.setTextColor(Color.parseColor("#848482"));
        btnLevel6.setTextColor(Color.parseColor("#cc6666"));
    }

    // The two pickers form a two-digit count; zero is treated as one.
    private void updateNumTimes() {
        // Concatenating the two digits builds the number: 0 and 7 give "07", parsed as 7; 1 and 2
        // give "12", parsed as 12.
        String val = "" + String.format(Locale.US, "%d%d", digit1Picker.getValue(), digit2Picker.getValue());
        numTimes = parseInt(val);
        if (numTimes == 0) {
            numTimes = 1;
        }
        // Plural only above one, so the label reads "Solve 1 time" but "Solve 12 times".
        String timesWord = " time";
        if (numTimes > 1) {
            timesWord += "s";
        }
        numTimesText.setText(String.format(Locale.US, "Solve %d%s", numTimes, timesWord));
    }
}
