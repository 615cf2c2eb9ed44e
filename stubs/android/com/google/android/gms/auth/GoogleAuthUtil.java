/*
 * Stand-in for Google Play services' sign-in service (com.google.android.gms:play-services-auth),
 * which Maven Central does not serve. The stand-in refuses every token, so no request made with
 * its credentials reaches Google. Only the members that google-api-client-android's
 * GoogleAccountCredential calls.
 */
package com.google.android.gms.auth;

import android.content.Context;

import java.io.IOException;

public final class GoogleAuthUtil {

    public static String getToken(Context context, String accountName, String scope)
            throws IOException, UserRecoverableAuthException, GoogleAuthException {
        throw new GoogleAuthException("sign-in refused for " + accountName + " (" + scope + ")");
    }

    /** No token is ever given, so there is none to clear. */
    public static void clearToken(Context context, String token)
            throws GooglePlayServicesAvailabilityException, GoogleAuthException, IOException {
    }
}
