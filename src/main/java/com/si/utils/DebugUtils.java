/*
 * Detects an emulator by "generic" in the brand or device. Offline test mode also needs OFFLINE,
 * which is false, so isOfflineEmulatorTest always returns false.
 */
package com.si.utils;

import android.os.Build;

public class DebugUtils {

    private static final boolean OFFLINE = false;

    public static boolean isEmulator() {
        return Build.BRAND.contains("generic") || Build.DEVICE.contains("generic");
    }

    public static boolean isOfflineEmulatorTest() {
        return isEmulator() && OFFLINE;
    }

}
