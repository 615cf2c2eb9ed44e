/*
 * Connection used by every loader here except AudioResolveLoader; a response counts as successful
 * only when the HTTP status is 200, whatever its headers or body.
 */
package com.si.dreamland.network;

import com.si.utils.SIURLConnection;

import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.json.JSONObject;

public class DURLConnection extends SIURLConnection {

	public DURLConnection(List<NameValuePair> aRequestParams, SIRequestType aRequestType) {
		super(aRequestParams, aRequestType);
	}

	@Override
	protected boolean isResponseSucceed(HttpResponse aHttpResponse, int aHttpCode, JSONObject aParsedResponse)
			throws Exception {
		return (aHttpCode == 200);
	}

}
