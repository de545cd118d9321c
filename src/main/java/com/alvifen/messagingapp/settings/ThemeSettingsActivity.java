/*
 * Lets the user pick a dark or light theme, stored as an int under prefsName + ".theme" (0 dark, 1
 * light). The settings screens read this value before inflating their layouts. The radio buttons
 * are set from the stored value before the listener is attached, so that first check does not
 * trigger a save. A change saves the choice and relaunches MainActivity in a cleared task, so the
 * screens are rebuilt with the new theme.
 */
package com.alvifen.messagingapp.settings;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.alvifen.messagingapp.MainActivity;
import com.alvifen.messagingapp.R;

public class ThemeSettingsActivity extends AppCompatActivity {

    private SharedPreferences prefs;
    private SharedPreferences.Editor prefsEditor;
    private String prefsName = "com.alvifen.messagingapp";

    private RadioGroup themeGroup;
    private RadioButton darkThemeButton;
    private RadioButton lightThemeButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        prefs = getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        prefsEditor = this.prefs.edit();

        // The theme must be applied before setContentView to affect this screen's views.
        if(prefs.getInt(prefsName + ".theme", 0) == 0) {
            setTheme(R.style.AppTheme_DarkTheme);
        } else {
            setTheme(R.style.AppTheme_LightTheme);
        }

        setContentView(R.layout.activity_theme_settings);

        themeGroup = (RadioGroup) findViewById(R.id.radioGrupThemeSettings);
        darkThemeButton = (RadioButton) findViewById(R.id.radioButtonDarkTheme);
        lightThemeButton = (RadioButton) findViewById(R.id.radioButtonLightTheme);

        // An unset preference reads as 0, so on a first visit the dark button is checked.
        if(prefs.getInt(prefsName + ".theme", 0) == 0) {
            Log.i("Settings", "onCreate: dark");
            darkThemeButton.setChecked(true);
            lightThemeButton.setChecked(false);
        } else {
            Log.i("Settings", "onCreate: light");
            lightThemeButton.setChecked(true);
            darkThemeButton.setChecked(false);
        }

        themeGroup.setOnCheckedChangeListener(
                new RadioGroup.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(RadioGroup group, int checkedId) {
                        if(checkedId==R.id.radioButtonDarkTheme){
                            prefsEditor.putInt(prefsName + ".theme", 0);
                            // apply writes to disk in the background but updates the in-memory
                            // preferences at once, so MainActivity, started just after, already
                            // reads the new value.
                            prefsEditor.apply();
                            Log.i("Settings", "onCheckedChanged: dark");

                            Intent intent = new Intent(ThemeSettingsActivity.this, MainActivity.class);
                            // NEW_TASK together with CLEAR_TASK removes this activity and every
                            // other one in the task before MainActivity starts, so no screen is
                            // left with the old theme.
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            startActivity(intent);
                        }else if(checkedId==R.id.radioButtonLightTheme){
                            // Same steps as the dark branch, storing 1.
                            prefsEditor.putInt(prefsName + ".theme", 1);
                            prefsEditor.apply();
                            Log.i("Settings", "onCheckedChanged: light");

                            Intent intent = new Intent(ThemeSettingsActivity.this, MainActivity.class);
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            startActivity(intent);
                        }
                    }
                }
        );

    }

}
