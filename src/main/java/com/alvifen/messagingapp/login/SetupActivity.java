/*
 * Collects a non-blank display name and writes the new user's profile values to the database. It
 * then records locally that setup is done and moves on to MainActivity.
 */
package com.alvifen.messagingapp.login;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.crashlytics.android.Crashlytics;
import com.alvifen.messagingapp.MainActivity;
import com.alvifen.messagingapp.R;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ServerValue;

import java.util.HashMap;
import java.util.Map;

import io.fabric.sdk.android.Fabric;

/**
 * Shown after the first sign-in: asks for a name and creates the user's Users/<uid> node.
 */
public class SetupActivity extends AppCompatActivity {

    /**
     * Shares the preferences file named by preferencesName with DonationActivity; each key is that
     * name plus a suffix.
     */
    private SharedPreferences preferences;
    private String preferencesName = "com.alvifen.messagingapp";

    private EditText nameInput;
    private Button doneButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Fabric.with(this, new Crashlytics());
        // The theme is set before setContentView so the layout inflates with it.
        setTheme(R.style.AppTheme_LightTheme);
        setContentView(R.layout.activity_setup);
        preferences = getSharedPreferences(preferencesName, Context.MODE_PRIVATE);
        nameInput = findViewById(R.id.etSetupName);
        doneButton = findViewById(R.id.btSetupDone);
        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Trimming first makes a name of only spaces count as empty, which shows an error
                // and keeps the user on this screen.
                String name = nameInput.getText().toString().trim();
                if (TextUtils.isEmpty(name)) {
                    nameInput.setError(getString(R.string.not_empty));
                    return;
                }
                saveUser(name);
            }
        });
    }

    /**
     * photoURL starts empty (no photo yet); connected and lastOnline feed ChatActivity's status
     * line. updateChildren leaves any other child of the node, such as the token, in place.
     */
    private void saveUser(String name) {
        // Requires a signed-in user, since getCurrentUser is used without a null check.
        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        Map<String, Object> userValues = new HashMap<>();
        userValues.put("name", name);
        userValues.put("phoneNumber", user.getPhoneNumber());
        userValues.put("photoURL", "");
        userValues.put("connected", false);
        userValues.put("lastOnline", ServerValue.TIMESTAMP);
        // The write is started but not awaited, so the screen moves on whether or not it reaches
        // the server.
        FirebaseDatabase.getInstance().getReference().child("Users").child(user.getUid())
                .updateChildren(userValues);

        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(preferencesName + ".name", name);
        editor.putBoolean(preferencesName + ".setupSettings", true);
        // commit writes synchronously, so the name and the setup flag are stored before
        // MainActivity starts.
        editor.commit();

        startActivity(new Intent(SetupActivity.this, MainActivity.class));
        // finish removes this screen, so Back from MainActivity does not return to setup.
        finish();
    }
}
