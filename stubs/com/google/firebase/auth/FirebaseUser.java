// Stand-in for com.google.firebase.auth.FirebaseUser (Firebase Authentication, not served): a user
// signed in by phone number; one uid per number for the life of the process (see FirebaseAuth).
package com.google.firebase.auth;

public class FirebaseUser {

    private final String uid;
    private final String phoneNumber;

    FirebaseUser(String uid, String phoneNumber) {
        this.uid = uid;
        this.phoneNumber = phoneNumber;
    }

    public String getUid() {
        return uid;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }
}
