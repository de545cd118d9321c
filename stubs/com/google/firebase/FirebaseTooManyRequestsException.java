// Stand-in for com.google.firebase.FirebaseTooManyRequestsException (Firebase common, not to be
// had for a support-library app): the service's quota answer. The in-process phone sign-in has no
// quota, so it never raises this; LoginActivity tests for it.
package com.google.firebase;

public class FirebaseTooManyRequestsException extends FirebaseException {

    public FirebaseTooManyRequestsException(String detailMessage) {
        super(detailMessage);
    }
}
