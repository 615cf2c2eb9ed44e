/*
 * Holds app-wide configuration in static fields. Other code sets these values and reads them from
 * anywhere, with no instances and no synchronization. Each setter simply replaces the stored
 * value, except setMultiLangSupport, which also installs a multi-language database manager and
 * initializes its options. getSupportedAppTypes falls back to a single ALL entry when no type has
 * been registered.
 */
package com.si.dreamland.utils;

import com.si.dreamland.activity.navigation.BasicScreenManager;
import com.si.dreamland.database.DatabaseManager;
import com.si.dreamland.database.multilang.MultiLangDatabaseManager;

import java.util.ArrayList;
import java.util.List;

public class AppSettings {
    private static BasicScreenManager mScreenManager;

    private static DatabaseManager mDatabaseManager;

    private static MultiLangOptions mMultiLangOptions;

    /**
     * Stays null until registerStartActivity is called, and the raw Class type accepts any class.
     */
    private static Class mStartActivity;

    private static String mGDriveRecordsFolder = "SalesPromo Audio";

    private static String mServerUrl = "http://server.example/api/v1/";

    private static ArrayList<Constants.AppType> mSupportedAppTypes = new ArrayList<Constants.AppType>();

    /**
     * The three flags start false and change only through their setters.
     */
    private static boolean mIsInitialized;
    private static boolean mShowAds;
    private static boolean mWorkOffline;

    public static void registerStartActivity(Class clazz) {
        mStartActivity = clazz;
    }

    public static Class getStartActivity() {
        return mStartActivity;
    }


    public static void setServerUrl(String url) {
        mServerUrl = url;
    }

    public static String getServerUrl() {
        return mServerUrl;
    }

    public static void addSupportedAppType(Constants.AppType appTypeId) {
        mSupportedAppTypes.add(appTypeId);
    }

    public static List<Constants.AppType> getSupportedAppTypes() {
        // ALL is added to the shared list itself rather than returned separately. It therefore
        // stays in the list, and any later addSupportedAppType appends after it. The live list is
        // returned, so changes a caller makes to it reach every later reader.
        if(mSupportedAppTypes.size() == 0) {
            mSupportedAppTypes.add(Constants.AppType.ALL);
        }
        return mSupportedAppTypes;
    }

    public static BasicScreenManager getScreenManager() {
        return mScreenManager;
    }

    public static void setScreenManager(BasicScreenManager screenManager) {
        mScreenManager = screenManager;
    }

    public static boolean isShowAds() {
        return mShowAds;
    }

    public static void setShowAds(boolean showAds) {
        mShowAds = showAds;
    }

    public static boolean isInitialized() {
        return mIsInitialized;
    }

    public static void setInitialized(boolean isInitialized) {
        AppSettings.mIsInitialized = isInitialized;
    }

    public static DatabaseManager getDatabaseManager() {
        return mDatabaseManager;
    }

    public static void setDatabaseManager(DatabaseManager manager) {
        mDatabaseManager = manager;
    }


    public static boolean isWorkOffline() {
        return mWorkOffline;
    }

    public static void setWorkOffline(boolean workOffline) {
        mWorkOffline = workOffline;
    }

    public static String getRecordsFolder() {
        return mGDriveRecordsFolder;
    }

    public static void setRecordsFolder(String gDriveRecordsFolder) {
        AppSettings.mGDriveRecordsFolder = gDriveRecordsFolder;
    }

    public static void setMultiLangSupport(MultiLangOptions options) {
        // The database manager is replaced before the options are stored and initialized, so a
        // setDatabaseManager call made earlier is overridden. A null argument throws here before
        // anything is stored.
        setDatabaseManager(new MultiLangDatabaseManager(options.getContext()));
        mMultiLangOptions = options;
        mMultiLangOptions.init();
    }

    public static boolean isMultiLangSupported() {
        // True only after setMultiLangSupport has stored options, and no shown code clears them
        // again.
        return mMultiLangOptions != null;
    }

    public static MultiLangOptions getMultiLangOptions() {
        return mMultiLangOptions;
    }
}
