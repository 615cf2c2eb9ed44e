/*
 * Resolves an audio page URL to a track id through a public resolve endpoint. A GET goes to the
 * address built by getBackendPath, and its JSON is parsed on receipt. dataLoaded then stores the
 * response's "id", which getTrackId returns.
 */
package com.si.dreamland.network;

import android.util.Log;

import com.si.utils.SINetworkContext;
import com.si.utils.SIURLConnection;
import com.si.utils.SIURLConnectionOk;

import java.net.URLEncoder;

import org.apache.http.HttpResponse;
import org.json.JSONObject;

public class AudioResolveLoader extends SINetworkContext {

	private static final String TAG = AudioResolveLoader.class.getSimpleName();
	private String mUrl;
	private String mTrackId;

	public AudioResolveLoader(String aUrl) {
		mUrl = aUrl;

		// Only HTTP 200 counts as success; the body is not checked here.
		mConnection = new SIURLConnectionOk(getRequestParams(), SIURLConnection.SIRequestType.Get) {
			@Override
			protected boolean isResponseSucceed(HttpResponse aHttpResponse, int aHttpCode,
					JSONObject aParsedResponse) throws Exception {
				return aHttpCode == 200;
			}
		};

		mConnection.setUseAsyncTask(false);
		mConnection.setParseDataAfterReceive(true);
	}

	@Override
	public boolean dataLoaded() {
		JSONObject result = mConnection.getParsedData();
		try {
			// A response without "id" makes the load fail and leaves mTrackId unchanged.
			mTrackId = result.getString("id");
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		
		Log.d(TAG, result.toString());

		return true;
	}

	@Override
	public boolean updateInAsyncTask() {
		return false;
	}

	@Override
	public String getBackendPath() {
		String base = "https://api.soundcloud.com/resolve.json?url=%s&client_id=YOUR_SOUNDCLOUD_CLIENT_ID";
		String result = "";
		
		try {
			// The URL is percent-encoded as a query value; if encoding throws, it is inserted raw.
			result = String.format(base, URLEncoder.encode(mUrl, "UTF-8"));
		} catch (Exception e) {
			result =  String.format(base, mUrl);
		}
				
				return result;
	}

	public String getTrackId() {
		return mTrackId;
	}
}
