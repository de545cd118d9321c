/*
 * Shared base for the Robolectric tests: before each test the Firebase database and auth state and
 * the captured log are reset. The helpers reach the app's preferences, run posted work, poll for a
 * condition, sign a phone number in and read a database location once. signIn and read register
 * callbacks and then call idle(), so the posted callbacks have filled their one-element arrays
 * before a value is returned.
 */
package com.alvifen.messagingapp;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;

import com.google.firebase.FirebaseException;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.PhoneAuthCredential;
import com.google.firebase.auth.PhoneAuthProvider;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** What the job tests share: a fresh Firebase stand-in per test, sign-in through the phone auth flow, waiting. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    /**
     * Same file name as the app's own preferences (see OtherSettings), so tests read and write the
     * settings the app sees.
     */
    protected static final String PREFS = "com.alvifen.messagingapp";

    @Before
    public void resetFirebase() {
        // Resetting per test keeps a signed-in user or data from an earlier test out, and clearing
        // the log means smsCode only finds codes sent in this test.
        FirebaseDatabase.resetForTests();
        FirebaseAuth.resetForTests();
        ShadowLog.clear();
    }

    protected static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    protected static SharedPreferences prefs() {
        return context().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /** Runs what is posted to the main thread. */
    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Idles until the condition holds (Glide and the database deliver later), failing after a few seconds. */
    protected static void waitFor(Callable<Boolean> condition) throws Exception {
        // 250 rounds of idle plus a 20 ms sleep give about five seconds; the sleep lets work on
        // other threads finish between checks.
        for (int i = 0; i < 250; i++) {
            idle();
            if (condition.call()) return;
            Thread.sleep(20);
        }
        // One last check after the loop, so a timeout fails with a message instead of silently
        // returning.
        assertTrue("condition never held", condition.call());
    }

    /** The last verification code "sent by SMS" to the number, as the auth stand-in logs it. */
    protected static String smsCode(String number) {
        String code = null;
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("FirebaseAuth");
        // Every matching line is scanned, so the last code sent to the number wins; a line ending
        // in "<number>: 123456" yields "123456", and null comes back when none matches.
        for (ShadowLog.LogItem item : logs) {
            if (item.msg.contains(number + ": ")) code = item.msg.substring(item.msg.lastIndexOf(": ") + 2);
        }
        return code;
    }

    /** Signs the number in through phone verification, as LoginActivity does; returns the user. */
    protected static FirebaseUser signIn(String number) throws Exception {
        // A one-element array, because the anonymous callback can only capture final locals;
        // onCodeSent stores the verification id here.
        final String[] id = new String[1];
        PhoneAuthProvider.getInstance().verifyPhoneNumber(number, 60, TimeUnit.SECONDS, null,
                new PhoneAuthProvider.OnVerificationStateChangedCallbacks() {
                    @Override
                    public void onVerificationCompleted(PhoneAuthCredential credential) {
                    }

                    @Override
                    public void onVerificationFailed(FirebaseException e) {
                    }

                    @Override
                    public void onCodeSent(String verificationId, PhoneAuthProvider.ForceResendingToken token) {
                        id[0] = verificationId;
                    }
                });
        // Without this idle onCodeSent has not run, id[0] is still null and the credential cannot
        // be built.
        idle();
        FirebaseAuth.getInstance().signInWithCredential(PhoneAuthProvider.getCredential(id[0], smsCode(number)));
        // The second idle lets the sign-in finish, so getCurrentUser returns the newly signed-in
        // user.
        idle();
        return FirebaseAuth.getInstance().getCurrentUser();
    }

    /** What the database holds at the location, read once as the app reads it. */
    protected static DataSnapshot read(DatabaseReference ref) {
        // Stays null if the read is cancelled or has not been delivered after one idle.
        final DataSnapshot[] snapshot = new DataSnapshot[1];
        ref.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot data) {
                snapshot[0] = data;
            }

            @Override
            public void onCancelled(DatabaseError error) {
            }
        });
        idle();
        return snapshot[0];
    }

    /**
     * The path is taken relative to the database root.
     */
    protected static DataSnapshot read(String path) {
        return read(FirebaseDatabase.getInstance().getReference().child(path));
    }
}
