// Stand-in for com.google.firebase.iid.FirebaseInstanceId (Firebase Instance ID; the served one is
// an AndroidX build a support-library app cannot take): getToken() gives this installation's
// messaging token, made once and kept in the app's preferences file "com.google.firebase.iid"
// (the app is found through ActivityThread.currentApplication(), since the API gives no Context).
// A fresh installation (in Robolectric, every test) gets a new token.
package com.google.firebase.iid;

import android.app.ActivityThread;
import android.content.Context;
import android.content.SharedPreferences;

import java.security.SecureRandom;

public class FirebaseInstanceId {

    private static final String TOKEN_CHARS =
            "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz-_";

    private static final FirebaseInstanceId instance = new FirebaseInstanceId();

    private FirebaseInstanceId() {
    }

    public static FirebaseInstanceId getInstance() {
        return instance;
    }

    /**
     * The real getToken returns null until a token has been fetched in the background; this one
     * makes and returns a token at once.
     */
    public synchronized String getToken() {
        SharedPreferences preferences = ActivityThread.currentApplication()
                .getSharedPreferences("com.google.firebase.iid", Context.MODE_PRIVATE);
        String token = preferences.getString("token", null);
        if (token == null) {
            token = random(11) + ":" + random(140);
            preferences.edit().putString("token", token).commit();
        }
        return token;
    }

    private static String random(int length) {
        SecureRandom random = new SecureRandom();
        char[] chars = new char[length];
        for (int i = 0; i < length; i++) {
            chars[i] = TOKEN_CHARS.charAt(random.nextInt(TOKEN_CHARS.length()));
        }
        return new String(chars);
    }
}
