// Stand-in for Firebase Authentication's AuthResult (not served here): the result type of
// FirebaseAuth.signInWithEmailAndPassword; the screens read nothing from it.
package com.google.firebase.auth;

public class AuthResult {
}
