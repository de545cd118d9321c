// Stand-in for com.google.firebase.auth.AuthResult (Firebase Authentication, not served): the
// result of a successful FirebaseAuth.signInWithCredential.
package com.google.firebase.auth;

public interface AuthResult {

    FirebaseUser getUser();
}
