/*
 * Stand-in for Google Play services' sign-in failure that the user can resolve
 * (com.google.android.gms:play-services-auth), which Maven Central does not serve. Only the
 * members that google-api-client-android calls.
 */
package com.google.android.gms.auth;

import android.content.Intent;

public class UserRecoverableAuthException extends GoogleAuthException {

    private final Intent mIntent;

    public UserRecoverableAuthException(String message, Intent intent) {
        super(message);
        mIntent = intent;
    }

    public Intent getIntent() {
        return mIntent;
    }
}
