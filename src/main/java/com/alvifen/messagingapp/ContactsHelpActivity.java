/*
 * Shows a fixed help layout in a dark or light theme chosen by a stored preference.
 */
package com.alvifen.messagingapp;

import android.content.SharedPreferences;
import android.os.Bundle;

import com.crashlytics.android.Crashlytics;

import io.fabric.sdk.android.Fabric;

public class ContactsHelpActivity extends android.support.v7.app.AppCompatActivity {

    private SharedPreferences preferences;
    private String preferencesName = "com.alvifen.messagingapp";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Starts Crashlytics crash reporting before the rest of setup runs.
        Fabric.with(this, new Crashlytics());

        preferences = getSharedPreferences(preferencesName, MODE_PRIVATE);

        // A missing or zero theme value gives the dark theme and any other integer gives the light
        // one; setTheme must run before setContentView so the layout inflates with it.
        if (preferences.getInt(preferencesName + ".theme", 0) == 0) {
            setTheme(R.style.AppTheme_DarkTheme);
        } else {
            setTheme(R.style.AppTheme_LightTheme);
        }

        setContentView(R.layout.activity_contacts_help);
    }
}
