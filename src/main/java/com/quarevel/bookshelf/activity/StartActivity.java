/*
 * Configures the shared AppSettings for this app before the inherited splash flow runs. On
 * creation it also starts crash reporting and sends a screen view and a network-type event to
 * analytics.
 */
package com.quarevel.bookshelf.activity;

import android.os.Build;
import android.os.Bundle;

import com.crashlytics.android.Crashlytics;
import com.quarevel.bookshelf.utils.QuareVelScreenManager;
import com.si.dreamland.activity.SplashActivity;
import com.si.dreamland.database.DatabaseManager;
import com.si.dreamland.utils.AppSettings;
import com.si.dreamland.utils.Constants;
import com.si.utils.AnalyticsUtil;
import com.si.utils.SINetworkReachability;

import io.fabric.sdk.android.Fabric;

public class StartActivity extends SplashActivity {

    private final String SERVER_URL = "http://api-host.example/api/v1/";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The superclass setup runs before Crashlytics is registered with Fabric, so whatever the
        // base onCreate does happens before crash reporting is attached.
        super.onCreate(savedInstanceState);
        Fabric.with(this, new Crashlytics());

        // Analytics failures are caught and printed so they cannot abort activity creation. The
        // event label joins manufacturer and model with an underscore, so a maker M and model X
        // give M_X.
        try {
            AnalyticsUtil.sendScreen(this);
            AnalyticsUtil.sendEvent(this, "networkType",
                    "" + SINetworkReachability.getLastNetworkType(), Build.MANUFACTURER + "_" + Build.MODEL, "");
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    protected void initAppSettings() {
        AppSettings.setShowAds(false);
        AppSettings.setServerUrl(SERVER_URL);
        AppSettings.registerStartActivity(StartActivity.class);
        // Clearing first makes the supported list hold just the seven types added below, whatever
        // it contained before.
        AppSettings.getSupportedAppTypes().clear();
        AppSettings.addSupportedAppType(Constants.AppType.QUAREVEL_DICTIONARY);
        AppSettings.addSupportedAppType(Constants.AppType.QUAREVEL_TRAINER);
        AppSettings.addSupportedAppType(Constants.AppType.QUAREVEL_READING);
        AppSettings.addSupportedAppType(Constants.AppType.QUAREVEL_BOOKSHELF);
        AppSettings.addSupportedAppType(Constants.AppType.GRAMMAR);
        AppSettings.addSupportedAppType(Constants.AppType.NUMBER_SELECTION);
        AppSettings.addSupportedAppType(Constants.AppType.TESTS);
        AppSettings.setScreenManager(new QuareVelScreenManager());
        AppSettings.setDatabaseManager(new DatabaseManager(this));
        // The flag is set last, only after every setting above, including the screen and database
        // managers, has been assigned.
        AppSettings.setInitialized(true);
    }
}
