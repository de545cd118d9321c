// Stand-in for com.google.firebase.auth.PhoneAuthProvider (Firebase Authentication, not served):
// phone number verification in this process. verifyPhoneNumber refuses a number that is not '+'
// and 8 to 15 digits (onVerificationFailed with FirebaseAuthInvalidCredentialsException).
// Otherwise it makes a verification id and a random six-digit code, writes the code to the device
// log as the SMS that would arrive, and calls onCodeSent; every call (so every resend) makes a new
// id and code. The log line, tag "FirebaseAuth", reads:
//     SMS verification code for +905551234567: 123456
// (the code is the text after the last ": "). Callbacks come on the main thread after the call
// returns. There is no automatic SMS retrieval, so onVerificationCompleted is never called.
package com.google.firebase.auth;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.firebase.FirebaseException;

import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

public class PhoneAuthProvider {

    public abstract static class OnVerificationStateChangedCallbacks {

        public abstract void onVerificationCompleted(PhoneAuthCredential credential);

        public abstract void onVerificationFailed(FirebaseException exception);

        public void onCodeSent(String verificationId, ForceResendingToken forceResendingToken) {
        }
    }

    public static class ForceResendingToken {

        ForceResendingToken() {
        }
    }

    private static final PhoneAuthProvider instance = new PhoneAuthProvider();
    private static final SecureRandom random = new SecureRandom();

    /** verification id -> {phone number, code sent}; read by FirebaseAuth.signInWithCredential. */
    static final Map<String, String[]> sent = new HashMap<>();

    private PhoneAuthProvider() {
    }

    public static PhoneAuthProvider getInstance() {
        return instance;
    }

    public void verifyPhoneNumber(String phoneNumber, long timeout, TimeUnit unit, Activity activity,
                                  OnVerificationStateChangedCallbacks callbacks) {
        verifyPhoneNumber(phoneNumber, timeout, unit, activity, callbacks, null);
    }

    public void verifyPhoneNumber(String phoneNumber, long timeout, TimeUnit unit, Activity activity,
                                  final OnVerificationStateChangedCallbacks callbacks,
                                  ForceResendingToken forceResendingToken) {
        // timeout, unit, activity and forceResendingToken are ignored here; the public class waits
        // up to timeout for automatic SMS retrieval and uses the token to force a resend.
        Handler main = new Handler(Looper.getMainLooper());
        if (phoneNumber == null || !phoneNumber.matches("\\+[0-9]{8,15}")) {
            final FirebaseException failure = new FirebaseAuthInvalidCredentialsException(
                    "ERROR_INVALID_PHONE_NUMBER", "The phone number " + phoneNumber
                    + " is not in the form '+' and 8 to 15 digits.");
            main.post(new Runnable() {
                @Override
                public void run() {
                    callbacks.onVerificationFailed(failure);
                }
            });
            return;
        }
        final String verificationId = UUID.randomUUID().toString();
        String code = String.format(Locale.US, "%06d", random.nextInt(1000000));
        synchronized (sent) {
            sent.put(verificationId, new String[]{phoneNumber, code});
        }
        Log.i("FirebaseAuth", "SMS verification code for " + phoneNumber + ": " + code);
        main.post(new Runnable() {
            @Override
            public void run() {
                callbacks.onCodeSent(verificationId, new ForceResendingToken());
            }
        });
    }

    public static PhoneAuthCredential getCredential(String verificationId, String smsCode) {
        return new PhoneAuthCredential(verificationId, smsCode);
    }
}
