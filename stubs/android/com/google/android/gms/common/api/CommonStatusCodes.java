/*
 * Stand-in for Google Play services' CommonStatusCodes (com.google.android.gms:play-services-basement),
 * which Maven Central does not serve. Only the members that the app calls.
 */
package com.google.android.gms.common.api;

public class CommonStatusCodes {

    public static String getStatusCodeString(int statusCode) {
        switch (statusCode) {
            case 0:
                return "SUCCESS";
            case 1:
                return "SERVICE_MISSING";
            case 4:
                return "SIGN_IN_REQUIRED";
            default:
                return "unknown status code: " + statusCode;
        }
    }
}
