// Stand-in for com.google.firebase.auth.FirebaseAuthInvalidCredentialsException (Firebase
// Authentication, not served): a phone number that is not '+' and 8 to 15 digits
// (PhoneAuthProvider.verifyPhoneNumber), or a code that is not the one sent for the verification
// id (FirebaseAuth.signInWithCredential).
package com.google.firebase.auth;

import com.google.firebase.FirebaseException;

public class FirebaseAuthInvalidCredentialsException extends FirebaseException {

    /**
     * Here it is reachable only through toString; the public class offers getErrorCode.
     */
    private final String errorCode;

    public FirebaseAuthInvalidCredentialsException(String code, String detailMessage) {
        super(detailMessage);
        this.errorCode = code;
    }

    @Override
    public String toString() {
        return super.toString() + " [" + errorCode + "]";
    }
}
