// Stand-in for com.google.firebase.auth.FirebaseAuth (Firebase Authentication, not served): phone
// sign-in in this process. signInWithCredential succeeds only with the code PhoneAuthProvider
// sent for the credential's verification id (else the Task fails with
// FirebaseAuthInvalidCredentialsException); success signs in the user of that number (the same
// number gets the same uid for the life of the process) and tells the auth state listeners. A
// listener is told the current state once when added. The Task and the listeners are completed
// and called on the main thread after the call returns.
//
// To sign a user in from a test: PhoneAuthProvider.getInstance().verifyPhoneNumber(number, 60,
// TimeUnit.SECONDS, activity, callbacks), idle the main Looper, take the verification id from
// onCodeSent and the code from the log (tag "FirebaseAuth", see PhoneAuthProvider), then
// signInWithCredential(PhoneAuthProvider.getCredential(verificationId, code)) and idle again.
//
// For tests only (not in the real API): resetForTests() forgets every user, the signed-in user,
// the codes sent and the auth state listeners, since Robolectric runs many tests in one JVM. The
// app never calls it.
package com.google.firebase.auth;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FirebaseAuth {

    public interface AuthStateListener {
        void onAuthStateChanged(FirebaseAuth auth);
    }

    private static final String UID_CHARS =
            "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz";

    private static final FirebaseAuth instance = new FirebaseAuth();
    private static final SecureRandom random = new SecureRandom();

    /** phone number -> user */
    private final Map<String, FirebaseUser> users = new HashMap<>();
    private final List<AuthStateListener> listeners = new ArrayList<>();
    /**
     * Held only in memory: the public class keeps the signed-in user across app restarts, while
     * this stub starts every process signed out.
     */
    private FirebaseUser currentUser;

    private FirebaseAuth() {
    }

    /**
     * The public getInstance fails with IllegalStateException when the default FirebaseApp is not
     * initialized; this stub always returns its singleton.
     */
    public static FirebaseAuth getInstance() {
        return instance;
    }

    public synchronized FirebaseUser getCurrentUser() {
        return currentUser;
    }

    public synchronized void addAuthStateListener(AuthStateListener listener) {
        listeners.add(listener);
        tell(listener);
    }

    public synchronized void removeAuthStateListener(AuthStateListener listener) {
        listeners.remove(listener);
    }

    public synchronized Task<AuthResult> signInWithCredential(AuthCredential credential) {
        final TaskCompletionSource<AuthResult> source = new TaskCompletionSource<>();
        PhoneAuthCredential phoneCredential = (PhoneAuthCredential) credential;
        String[] sent;
        synchronized (PhoneAuthProvider.sent) {
            sent = PhoneAuthProvider.sent.get(phoneCredential.verificationId);
        }
        if (sent == null || !sent[1].equals(phoneCredential.getSmsCode())) {
            final Exception failure = new FirebaseAuthInvalidCredentialsException(
                    "ERROR_INVALID_VERIFICATION_CODE",
                    "The SMS code is not the one sent for this verification id.");
            post(new Runnable() {
                @Override
                public void run() {
                    source.setException(failure);
                }
            });
            return source.getTask();
        }
        FirebaseUser user = users.get(sent[0]);
        if (user == null) {
            user = new FirebaseUser(newUid(), sent[0]);
            users.put(sent[0], user);
        }
        currentUser = user;
        final FirebaseUser signedIn = user;
        post(new Runnable() {
            @Override
            public void run() {
                source.setResult(new AuthResult() {
                    @Override
                    public FirebaseUser getUser() {
                        return signedIn;
                    }
                });
            }
        });
        for (AuthStateListener listener : listeners) {
            tell(listener);
        }
        return source.getTask();
    }

    /** For tests only: no users, nobody signed in, no codes sent, no listeners. */
    public static void resetForTests() {
        synchronized (instance) {
            instance.users.clear();
            instance.listeners.clear();
            instance.currentUser = null;
        }
        synchronized (PhoneAuthProvider.sent) {
            PhoneAuthProvider.sent.clear();
        }
    }

    private void tell(final AuthStateListener listener) {
        post(new Runnable() {
            @Override
            public void run() {
                boolean registered;
                synchronized (FirebaseAuth.this) {
                    registered = listeners.contains(listener);
                }
                if (registered) {
                    listener.onAuthStateChanged(FirebaseAuth.this);
                }
            }
        });
    }

    private static String newUid() {
        char[] chars = new char[28];
        for (int i = 0; i < chars.length; i++) {
            chars[i] = UID_CHARS.charAt(random.nextInt(UID_CHARS.length()));
        }
        return new String(chars);
    }

    private static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
