// Stand-in for com.google.firebase.FirebaseException (Firebase common, not to be had for a
// support-library app): the base of the stand-ins' failures.
package com.google.firebase;

public class FirebaseException extends Exception {

    public FirebaseException(String detailMessage) {
        super(detailMessage);
    }
}
