/*
 * Settings hub that shows the signed-in user's cached name and photo and opens the profile, theme,
 * donation and other settings screens. The name and photo come only from shared preferences, which
 * ProfileSettingsActivity writes. onStart reads them again, so the user sees their edits on
 * returning from that screen. The Firebase user id and the current name are handed to the profile
 * screen in a bundle under BUNDLE_PROFILE_EXTRAS.
 */
package com.alvifen.messagingapp.settings;

import android.app.ActivityOptions;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Base64;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.Priority;
import com.bumptech.glide.request.RequestOptions;
import com.crashlytics.android.Crashlytics;
import com.alvifen.messagingapp.R;
import com.google.firebase.auth.FirebaseAuth;

public class SettingsActivity extends AppCompatActivity {

    private LinearLayout profileLayout;
    private LinearLayout themeLayout;
    private LinearLayout donationLayout;
    private LinearLayout otherLayout;

    private ImageView themeIcon;
    private ImageView donationIcon;
    private ImageView otherIcon;

    private ImageView profileImageView;

    private TextView profileNameText;
    private String userId;
    /**
     * Holds the Base64 photo text read from preferences, not a file location.
     */
    private String photoPath;
    private String userName;

    private SharedPreferences prefs;
    private SharedPreferences.Editor prefsEditor;
    private String prefsName = "com.alvifen.messagingapp";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        io.fabric.sdk.android.Fabric.with(this, new Crashlytics());

        prefs = getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        prefsEditor = this.prefs.edit();

        // The theme must be chosen before setContentView; unset or 0 means dark and any other
        // value means light.
        if(prefs.getInt(prefsName + ".theme", 0) == 0) {
            setTheme(R.style.AppTheme_DarkTheme);
        } else {
            setTheme(R.style.AppTheme_LightTheme);
        }

        setContentView(R.layout.activity_settings);

        // Requires a signed-in Firebase user, because getCurrentUser returns null otherwise and
        // getUid would then throw.
        userId = FirebaseAuth.getInstance().getCurrentUser().getUid();

        profileImageView = (ImageView) findViewById(R.id.settingsProfileImage);
        donationIcon = (ImageView) findViewById(R.id.ivDonation);
        themeIcon = (ImageView) findViewById(R.id.ivTheme);
        otherIcon = (ImageView) findViewById(R.id.ivOther);
        profileNameText = (TextView) findViewById(R.id.settingsProfileName);
        profileLayout = (LinearLayout) findViewById(R.id.profileSettings);
        themeLayout = (LinearLayout) findViewById(R.id.themeLay);
        donationLayout = (LinearLayout) findViewById(R.id.donationLay);
        otherLayout = (LinearLayout) findViewById(R.id.OtherLay);


        // When no name has been cached yet, the label shows the literal default "Null".
        userName = prefs.getString(prefsName + ".name", "Null");
        profileNameText.setText(userName);

        if(prefs.getInt(prefsName + ".theme", 0) == 1) {
            // Only theme 1 switches these three icons to their light variants.
            themeIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_format_paint_light_24dp));
            donationIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_donate_light));
            otherIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_more_vert_light_36dp));
        }

        profileLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both branches send the same bundle; from Lollipop on, the start also carries a
                // scene-transition bundle that pairs with finishAfterTransition in the profile
                // screen. userName is read at click time, so it holds the value from the latest
                // onStart.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    ActivityOptions options = ActivityOptions.makeSceneTransitionAnimation(SettingsActivity.this);
                    Intent intent = new Intent(SettingsActivity.this, ProfileSettingsActivity.class);
                    Bundle b = new Bundle();
                    b.putString("EXTRA_OWNER_ID", userId);
                    b.putString("EXTRA_NAME", userName);
                    intent.putExtra("BUNDLE_PROFILE_EXTRAS", b);
                    startActivity(intent, options.toBundle());
                } else {
                    Intent intent = new Intent(SettingsActivity.this, ProfileSettingsActivity.class);
                    Bundle b = new Bundle();
                    b.putString("EXTRA_OWNER_ID", userId);
                    b.putString("EXTRA_NAME", userName);
                    intent.putExtra("BUNDLE_PROFILE_EXTRAS", b);
                    startActivity(intent);
                }
            }
        });


        themeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(SettingsActivity.this, ThemeSettingsActivity.class);
                startActivity(intent);
            }
        });

        donationLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(SettingsActivity.this, com.alvifen.messagingapp.settings.DonationActivity.class);
                startActivity(intent);
            }
        });

        otherLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(SettingsActivity.this, OtherSettings.class);
                startActivity(intent);
            }
        });
    }

    /**
     * Uses the same circle-crop options as the profile screen, so the picture looks the same on
     * both, and the fallback circle covers a null bitmap.
     */
    private void showProfileImage (Bitmap profileImage) {

        RequestOptions requestOptions = new RequestOptions()
                .centerCrop()
                .dontAnimate()
                .circleCrop()
                .placeholder(R.drawable.ic_profile_circle)
                .error(R.drawable.ic_profile_circle)
                .fallback(R.drawable.ic_profile_circle)
                .priority(Priority.HIGH);

        Glide.with(this)
                .load(profileImage)
                .apply(requestOptions)
                .into(profileImageView);
    }

    /**
     * Mirrors ProfileSettingsActivity.decodeBitmap: it returns null on bad Base64 or unreadable
     * image bytes.
     */
    public Bitmap decodeBitmap(String encodedBitmap) {
        Bitmap bitmap = null;
        byte[] decodedString;
        try {
            decodedString = Base64.decode(encodedBitmap, Base64.DEFAULT);
            bitmap = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);
        } catch(Exception e) {
            e.getMessage();
        }
        return bitmap;
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Reading the photo here rather than only in onCreate picks up a photo saved in
        // ProfileSettingsActivity when the user comes back; if nothing is cached, the view keeps
        // what it already shows.
        if(!prefs.getString(prefsName + ".profilePhoto", "Null").equals("Null")) {
            photoPath = prefs.getString(prefsName + ".profilePhoto", "Null");
            showProfileImage(decodeBitmap(photoPath));
        }
        // Overwrites the name read in onCreate, so a name saved on the profile screen appears once
        // that write has succeeded and been cached.
        userName = prefs.getString(prefsName + ".name", "Null");
        profileNameText.setText(userName);
    }

}
