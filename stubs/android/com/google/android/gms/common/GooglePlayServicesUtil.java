/*
 * Stand-in for Google Play services' availability check (com.google.android.gms:play-services-base),
 * which Maven Central does not serve. The stand-in's services are always present; only the members
 * that the app calls.
 */
package com.google.android.gms.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;

import com.google.android.gms.common.api.CommonStatusCodes;

public class GooglePlayServicesUtil {

    public static int isGooglePlayServicesAvailable(Context context) {
        return ConnectionResult.SUCCESS;
    }

    public static boolean isUserRecoverableError(int errorCode) {
        return false;
    }

    public static Dialog getErrorDialog(int errorCode, Activity activity, int requestCode) {
        return new AlertDialog.Builder(activity)
                .setMessage("Google Play services: " + CommonStatusCodes.getStatusCodeString(errorCode))
                .setPositiveButton(android.R.string.ok, null)
                .create();
    }
}
