/*
 * Reports to the server how a book ad was played. The constructor builds a POST to ads/stat whose
 * parameters are the base request parameters plus the device id, the ad id and three playback
 * flags. The response is not parsed, and dataLoaded only logs and reports success.
 */
package com.si.dreamland.network;

import android.content.Context;
import android.util.Log;

import com.si.dreamland.utils.AppSettings;
import com.si.utils.Installation;
import com.si.utils.SINetworkContext;
import com.si.utils.SIURLConnection;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * Function to upload some data to backend about book ad, that was played.
 */

public class AdsStatsUploader extends SINetworkContext {
	private final static String TAG = "AdsStatsUploader";
	private String mBookId;

	@Override
	public String getBackendPath() {
		return AppSettings.getServerUrl() + "ads/stat";
	}

	public AdsStatsUploader(String aBookId, int aAdId, boolean aWasEnd, boolean aWasRewind,
			boolean aWasClose, Context aCtx) {
		mBookId = aBookId;
		mConnection = new DURLConnection(getRequestParams(aAdId, aWasEnd, aWasRewind, aWasClose, aCtx),
				SIURLConnection.SIRequestType.Post);
		mConnection.setUseAsyncTask(false);
		mConnection.setParseDataAfterReceive(false);
	}

	public ArrayList<NameValuePair> getRequestParams(int aAdId, boolean aWasEnd, boolean aWasRewind,
			boolean aWasClose, Context aCtx) {
		// Starts from the inherited base list and appends to it, so the common parameters go out
		// with every stats post.
		ArrayList<NameValuePair> adsStatsParams = super.getRequestParams();
		adsStatsParams.add(new BasicNameValuePair("deviceId", Installation.getId(aCtx)));
		adsStatsParams.add(new BasicNameValuePair("adId", Integer.toString(aAdId)));
		addBooleanParam(adsStatsParams, "wasEnd", aWasEnd);
		addBooleanParam(adsStatsParams, "wasRewind", aWasRewind);
		addBooleanParam(adsStatsParams, "wasClose", aWasClose);
		return adsStatsParams;
	}
	
	
	private void addBooleanParam(ArrayList<NameValuePair> aParams, String aParamName, boolean aValue) {
		// Flags are sent as "1" or "0". For example, an ad played to the end, not rewound and not
		// closed sends wasEnd=1, wasRewind=0, wasClose=0.
		aParams.add(new BasicNameValuePair(aParamName, aValue ? "1" : "0"));
	}

	@Override
	public boolean dataLoaded() {
		Log.d(TAG, "Stats uploaded successfully!!");
		return true;
	}

	@Override
	public boolean updateInAsyncTask() {
		return false;
	}

}
