// Stand-in for com.google.firebase.auth.AuthCredential (Firebase Authentication, not served): what
// FirebaseAuth.signInWithCredential takes. The only kind here is PhoneAuthCredential.
package com.google.firebase.auth;

public abstract class AuthCredential {

    AuthCredential() {
    }
}
