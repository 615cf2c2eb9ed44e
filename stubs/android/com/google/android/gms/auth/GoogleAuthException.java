/*
 * Stand-in for Google Play services' sign-in failure (com.google.android.gms:play-services-auth),
 * which Maven Central does not serve. Only the members that the sign-in stand-in uses.
 */
package com.google.android.gms.auth;

public class GoogleAuthException extends Exception {

    public GoogleAuthException(String message) {
        super(message);
    }
}
