/*
 * Reacts to token refreshes by reading the current instance-ID token, logging it and, only when a
 * user is signed in, writing it to that user's record.
 */
package com.alvifen.messagingapp.fcm;

import android.support.annotation.Keep;
import android.util.Log;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

/**
 * Stores this device's messaging token at Users/<uid>/token for the signed-in user. MainActivity
 * also creates it with new and calls onTokenRefresh directly, so nothing here may need a Context.
 */
@Keep
public class MyFirebaseInstanceIDService extends FirebaseInstanceIdService {

    private static final String TAG = "MyFirebaseIIDService";

    @Override
    public void onTokenRefresh() {
        String refreshedToken = FirebaseInstanceId.getInstance().getToken();
        Log.i(TAG, "onTokenRefresh: " + refreshedToken);

        // A refresh can come before anyone has signed in. There is no Users node to write to then;
        // MainActivity stores the token after sign-in.
        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        if (user != null) {
            // Only the token child is written, so the node's other children stay in place. The
            // write is started without waiting for or checking its result.
            FirebaseDatabase.getInstance().getReference().child("Users").child(user.getUid())
                    .child("token").setValue(refreshedToken);
        }
    }
}
