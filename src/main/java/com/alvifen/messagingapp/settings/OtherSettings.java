/*
 * Shows the installed app version on a settings screen, themed from the app's shared preference
 * file. onCreate starts crash reporting and reads the stored theme number. It applies the matching
 * theme before the layout is inflated, then fills the version line from the package info.
 */
package com.alvifen.messagingapp.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.TextView;

import com.alvifen.messagingapp.R;
import com.crashlytics.android.Crashlytics;

/**
 * Themed screen showing the app's name and version.
 */
public class OtherSettings extends AppCompatActivity {

    private SharedPreferences prefs;
    private String prefsName = "com.alvifen.messagingapp";

    private TextView versionText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        io.fabric.sdk.android.Fabric.with(this, new Crashlytics());

        prefs = getSharedPreferences(prefsName, Context.MODE_PRIVATE);

        // A missing key reads as 0, so a fresh install gets the dark theme, and any other stored
        // value picks the light one; setTheme has to run before setContentView or the inflated
        // views keep the default theme.
        if(prefs.getInt(prefsName + ".theme", 0) == 0) {
            setTheme(R.style.AppTheme_DarkTheme);
        } else {
            setTheme(R.style.AppTheme_LightTheme);
        }

        setContentView(R.layout.activity_other_settings);

        versionText = (TextView) findViewById(R.id.tvOtherSettingsVersion);
        try {
            String versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
            versionText.setText(getString(R.string.other_settings_version, versionName));
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }
}
