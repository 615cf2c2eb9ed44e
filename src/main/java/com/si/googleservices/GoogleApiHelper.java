/*
 * Keeps one GoogleApiClient shared by registered IGoogleAPIContributor modules and tied to an
 * activity's lifecycle. onResume builds the client once, and only when the helper is enabled, Play
 * Services is available and at least one module is registered, letting each module add its APIs to
 * the builder before connecting; onPause disconnects. Connect and suspend callbacks fan out to
 * every module, and a failure that has a resolution starts a resolution activity whose RESULT_OK,
 * passed to onActivityResult, triggers a reconnect.
 */
package com.si.googleservices;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.GoogleApiClient;

import java.util.ArrayList;

public class GoogleApiHelper implements
        GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {
    private static final String TAG = "GoogleApiHelper";

    private static final String DRIVE_PREFS = "DriveSettings";
    private static final String DRIVE_ENABLED = "enabled";
    private GoogleApiClient mGoogleApiClient;
    private Activity mActivity;
    /**
     * Starts false, so nothing connects until enable(true) is called.
     */
    private boolean mIsEnabled;

    /**
     * Registration order sets the order in which modules add to the builder and receive events.
     */
    private ArrayList<IGoogleAPIContributor> mApiModules = new ArrayList<IGoogleAPIContributor>();

    private enum SupportedEvents {
        CONNECTED,
        DISCONNECTED
    }

    protected static final int REQUEST_CODE_RESOLUTION = 1;
    /**
     * Request codes from this value upward do not clash with REQUEST_CODE_RESOLUTION.
     */
    protected static final int NEXT_AVAILABLE_REQUEST_CODE = 2;

    /**
     * Duplicates, judged by equals, are ignored.
     */
    public void addAPIModule(IGoogleAPIContributor module) {
        if (mApiModules.contains(module) == false)
            mApiModules.add(module);
    }

    /**
     * Removing a module only stops its notifications; APIs it already added to a built client
     * remain.
     */
    public boolean removeAPIModule(IGoogleAPIContributor module) {
        return mApiModules.remove(module);
    }

    /**
     * Takes effect at the next onResume; it neither connects nor disconnects a client by itself.
     */
    public void enable(boolean enable) {
        mIsEnabled = enable;
    }

    /**
     * Called when the activity is resumed. If the Google APIs are enabled, we connect
     * to the Google APIs clients.
     */
    public void onResume(Activity activity) {

        mActivity = activity;

        // check that Google Play Services is available
        int apiStatus = GooglePlayServicesUtil.isGooglePlayServicesAvailable(mActivity);
        Log.d(TAG, "API status:" + CommonStatusCodes.getStatusCodeString(apiStatus));

        if (isEnabled() && apiStatus == ConnectionResult.SUCCESS &&
                mApiModules.size() != 0) {
            try {
                // The builder runs only once, so modules added after the client exists never
                // contribute their APIs.
                if (mGoogleApiClient == null) {
                    GoogleApiClient.Builder clientBuilder = new GoogleApiClient.Builder(mActivity);

                    for (IGoogleAPIContributor module : mApiModules)
                        module.addApiParams(clientBuilder);

                    mGoogleApiClient = clientBuilder
                            .addConnectionCallbacks(this)
                            .addOnConnectionFailedListener(this)
                            .build();
                }
                // connect is called on every qualifying resume; exceptions from building or
                // connecting are only printed.
                mGoogleApiClient.connect();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Disconnects the Google API client, if one was created.
     */
    public void onPause() {
        if (mGoogleApiClient != null) {
            mGoogleApiClient.disconnect();
        }
    }

    /**
     * Calls connect() on the Google API Client after a successful resolution.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        switch (requestCode) {
            case GoogleApiHelper.REQUEST_CODE_RESOLUTION:
                if (resultCode == Activity.RESULT_OK)
                    mGoogleApiClient.connect();
                break;
        }

    }

    public boolean isEnabled() {
        return mIsEnabled;
    }

    @Override
    public void onConnected(Bundle connectionHint) {
        Log.i(TAG, "GoogleApiClient connected");
        notifyApiModules(SupportedEvents.CONNECTED);
    }

    @Override
    public void onConnectionSuspended(int cause) {
        Log.i(TAG, "GoogleApiClient connection suspended");
        notifyApiModules(SupportedEvents.DISCONNECTED);
    }

    @Override
    public void onConnectionFailed(ConnectionResult result) {
        // Called whenever the API client fails to connect.
        Log.i(TAG, "GoogleApiClient connection failed: " + result.toString());
        // The error dialog uses request code 0, which onActivityResult ignores, so dismissing it
        // starts no reconnect.
        if (!result.hasResolution()) {
            // Show a localized error dialog.
            GooglePlayServicesUtil.getErrorDialog(
                    result.getErrorCode(), mActivity, 0).show();
        } else {
            // Let the user resolve the error.
            try {
                result.startResolutionForResult(mActivity, REQUEST_CODE_RESOLUTION);
            } catch (IntentSender.SendIntentException e) {
                Log.e(TAG, "Exception while starting resolution activity", e);
            }
        }
    }

    /**
     * DISCONNECTED comes only from onConnectionSuspended; onPause disconnects without notifying
     * modules.
     */
    private void notifyApiModules(SupportedEvents event) {
        for (IGoogleAPIContributor module : mApiModules) {
            switch (event) {
                case CONNECTED:
                    module.onAPIConnected(mGoogleApiClient, mActivity);
                    break;
                case DISCONNECTED:
                    module.onDisconnect();
                    break;
            }
        }
    }
}
