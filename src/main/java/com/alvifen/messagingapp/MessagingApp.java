/*
 * Turns on Firebase Realtime Database disk persistence once per process, before any activity uses
 * the database.
 */
package com.alvifen.messagingapp;

import android.app.Application;
import android.support.annotation.Keep;

import com.google.firebase.database.FirebaseDatabase;

@Keep
public class MessagingApp extends Application{
    @Override
    public void onCreate() {
        super.onCreate();
        FirebaseDatabase.getInstance().setPersistenceEnabled(true);
    }
}
