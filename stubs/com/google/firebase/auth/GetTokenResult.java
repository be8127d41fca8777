// Stand-in for Firebase Authentication's GetTokenResult (not served here): the callers only wait
// for it and read nothing from it.
package com.google.firebase.auth;

public class GetTokenResult {
}
