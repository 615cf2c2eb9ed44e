/*
 * Checks runtime permissions and optionally asks for the missing ones. It also evaluates the grant
 * results that the activity receives afterwards.
 */
package com.si.utils;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;

import java.util.LinkedList;

public class PermissionUtils {
	private static final String TAG = PermissionUtils.class.getSimpleName();

	public static boolean checkAndAskPermissions(final Activity activity, @NonNull final String[] permissions,
	        int AskRequestCode, boolean ask) {
		// Below API 23 this stays true without any check, because permissions are granted at
		// install time.
		boolean isAllGranted = true;

		// check if runtime permissions supported
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			final LinkedList<String> notGrantedList = new LinkedList<>();
			for (int i = 0; i < permissions.length; i++) {
				int permissionCheck = ContextCompat.checkSelfPermission(activity, permissions[i]);
				if (PackageManager.PERMISSION_GRANTED != permissionCheck) {
					notGrantedList.add(permissions[i]);
					Log.d(TAG, "Not granted - " + permissions[i]);
				}
			}

			int notGrantedNum = notGrantedList.size();
			// Only the missing permissions are requested, and only when ask is true. The return
			// value reflects the state before the user answers, so false means the caller should
			// wait for the result delivered with AskRequestCode.
			if (notGrantedNum > 0 && ask) {
				ActivityCompat.requestPermissions(activity, notGrantedList.toArray(new String[notGrantedNum]),
				        AskRequestCode);
			}
			// granted only if nothing is missing
			isAllGranted = notGrantedNum == 0;
		}

		return isAllGranted;
	}

	/**
	 * A null array gives false and an empty array gives true. For {GRANTED, DENIED} the loop stops
	 * at the second entry and returns false.
	 */
	public static boolean isAllGranted(final int[] grantResults) {
		boolean isAllGranted = false;
		if (grantResults != null) {
			isAllGranted = true;
			for (int i = 0; i < grantResults.length; i++) {
				if (PackageManager.PERMISSION_GRANTED != grantResults[i]) {
					isAllGranted = false;
					break;
				}
			}
		}

		return isAllGranted;
	}

}
