// Stand-in for com.google.firebase.auth.PhoneAuthCredential (Firebase Authentication, not
// served): a verification id with the SMS code entered for it (PhoneAuthProvider.getCredential).
package com.google.firebase.auth;

public class PhoneAuthCredential extends AuthCredential {

    final String verificationId;
    private final String smsCode;

    PhoneAuthCredential(String verificationId, String smsCode) {
        this.verificationId = verificationId;
        this.smsCode = smsCode;
    }

    public String getSmsCode() {
        return smsCode;
    }
}
