/*
 * Runs one HTTP GET, POST or DELETE built from a list of name-value pairs and reports the outcome
 * through finishLoading or failLoading. The first pair holds the URL. load runs doRequest either
 * on an AsyncTask or on the calling thread. doRequest builds the request with prepareRequest and
 * sends it through the Apache client or SIHttpsLoader, then stores the body stream in _data and,
 * when enabled, parses it to JSON with createJSONFromStream. Subclasses decide success through
 * isResponseSucceed. cleanup cancels the task and drops the stored stream and JSON, and the
 * setters only affect the next load.
 */
package com.si.utils;

import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONArray;
import org.json.JSONObject;

abstract public class SIURLConnection extends SIModel {
	public enum SIRequestType
	{
		Get, Post, Delete
	};
	
	private static final String TAG = SIURLConnection.class.getSimpleName();
	
	/**
	 * doRequest takes the value of the first entry as the URL; the remaining entries become query
	 * or form parameters.
	 */
	private List<NameValuePair> _requestParams;
	private InputStream _data;
	private JSONObject _parsedData;
	private boolean _parseDataAfterReceive = true;
	private boolean _useAsyncTask = true;
	
	private boolean _cancelled = false;
	
	/**
	 * Milliseconds applied to both the connect and the socket timeout; zero or a negative value
	 * leaves the client's defaults.
	 */
	private int _connectionTimeout = -1;
	
	
	private boolean _isHttps;
	private String _login;
	private String _password;
	
	private DoRequestTask _asyncTask; 
	
	private SIRequestType _requestType; 
	
	/**
	 * Shared by every instance to log a running average request time; updated at the end of
	 * doRequest, failures included, but not when prepareRequest returns null.
	 */
	private static long totalTime = 0;
	private static int numRequests = 0;
	
	public SIURLConnection(List<NameValuePair> aRequestParams, SIRequestType aRequestType) {
		super();
		_requestParams = aRequestParams;
		_requestType = aRequestType;
	}
	
	public SIURLConnection(List<NameValuePair> aRequestParams) {
		super();
		_requestParams = aRequestParams;
		_requestType = SIRequestType.Get;
		
	}
	
	/**
	 * Makes doRequest send through SIHttpsLoader with these credentials instead of the plain
	 * client, starting with the next load.
	 */
	public void setToHttps(String aLogin, String aPassword)
	{
		_isHttps = true;
		_login = aLogin;
		_password = aPassword;
	}
	
	/**
	 * Starts a request only when the parent's load returns true, and true here means a request was
	 * started, not that it succeeded. With the async task the outcome arrives later through
	 * onPostExecute; without it, finishLoading or failLoading has already run before this returns.
	 */
	@Override
	public boolean load() {
		boolean result = false;
		if (super.load()) {
			// Reset so that, in synchronous mode, a load after cleanup is not treated as
			// cancelled.
			_cancelled = false;
			if (_useAsyncTask) {
				Log.d(TAG, "load _useAsyncTask");
				_asyncTask = new DoRequestTask();
				_asyncTask.execute();
			} else {
				Log.d(TAG, "load no AsyncTask");
				processRequestResult(doRequest());
			}
			
			result = true;
		}
		
		return result;
	}
	
	/**
	 * Interrupts a running task and sets _cancelled, which isCancelled consults in synchronous
	 * mode; the stored stream and JSON are dropped.
	 */
	@Override
	public void cleanup() {
		if (_asyncTask != null) {
			_asyncTask.cancel(true);
			_asyncTask = null;
		}
		_cancelled = true;
		_data = null;
		_parsedData = null;
	}
	
	public void setTimeout(int aValue) {
		_connectionTimeout = aValue;
	}
	
	/**
	 * Returning false or throwing makes doRequest return null, so the load fails. aParsedData is
	 * set by this request only when the status is 200 and parsing is on.
	 */
	abstract protected boolean isResponseSucceed(HttpResponse aResponse, int aCode, JSONObject aParsedData) throws Exception;
	
	
	/**
	 * Returns null when building fails, and doRequest then returns without sending. Post puts the
	 * parameters into a UTF-8 form body. Delete always appends '?' and the encoded parameters,
	 * even when there are none. Get appends the query only when it is non-empty; for a=1 and b='x
	 * y' it adds '?a=1&b=x+y'.
	 */
	private static HttpUriRequest prepareRequest(String aUrl, ArrayList<NameValuePair> aParams, SIRequestType aRequestType) {
		HttpUriRequest result = null;
		
		switch (aRequestType) {
		case Post:
			HttpPost httpPost = new HttpPost(aUrl);
			
			try {
				httpPost.setEntity(new UrlEncodedFormEntity(aParams, "UTF-8"));
				result = httpPost;
			} catch (Exception e) {
				e.printStackTrace();
			}
			break;
		case Delete:
			String paramsToUrlD;
			try {
				paramsToUrlD = URLEncodedUtils.format(aParams, "utf-8");
				result = new HttpDelete(aUrl + "?" + paramsToUrlD);
			} catch (Exception e) {
				e.printStackTrace();
			}

			break;
		default:
			String paramsToUrlG;
			try {
				paramsToUrlG = URLEncodedUtils.format(aParams, "utf-8");
				if (paramsToUrlG.length() > 0)
					paramsToUrlG = "?" + paramsToUrlG;
				result = new HttpGet(aUrl + paramsToUrlG); 
				
			} catch (Exception e) {
				e.printStackTrace();
			}

		}
		
		return result;
	}
	
	/**
	 * Reads UTF-8 line by line and joins the lines with no separator, so line breaks are lost; on
	 * a read error it returns the text read so far. Closing the reader also closes the stream.
	 */
	public static String InputStreamToString(InputStream aInputStream) {
		String resultStr = "";
		try (BufferedReader rd = new BufferedReader(new InputStreamReader(
					aInputStream, "UTF-8"))) {
			String line;
			while ((line = rd.readLine()) != null) {
				resultStr += line;
			}
			return resultStr;
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return resultStr;
	}
	
	/**
	 * Returns null when the text parses neither as an object nor as an array.
	 */
	public static JSONObject createJSONFromStream(InputStream aInputStream) {
		JSONObject result = null;
		try {
			String jsonStr = InputStreamToString(aInputStream);
			Log.d(TAG, "Got JSON str:"+jsonStr);
			
			// A top-level JSON array is wrapped into an object under the "data" key
			int indexArrayStart = jsonStr.indexOf("[");
			// The text counts as an array when '[' appears and no '{' comes before it: in
			// '[{"a":1}]' the '[' is at 0 and the '{' at 1, so it is wrapped, while '{"a":[1]}'
			// starts with '{' and is parsed as an object.
			if ((indexArrayStart != -1) && (jsonStr.indexOf("{") == -1 || jsonStr.indexOf("{") >= indexArrayStart)) {
				result = new JSONObject();
				JSONArray jsonArray = new JSONArray(jsonStr);
				result.put("data", jsonArray);
			} else {
				result = new JSONObject(jsonStr);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return result;
	}
	
	/**
	 * Holds the stream from the last 200 response; when parsing is on, createJSONFromStream has
	 * already read it to the end and closed it.
	 */
	public InputStream getData() {
		return _data;
	}
	
	public boolean isParseDataAfterReceive() {
		return _parseDataAfterReceive;
	}
	
	public void setParseDataAfterReceive(boolean aMustParse) {
		_parseDataAfterReceive = aMustParse;
	}
	
	public void setUseAsyncTask(boolean aUseAsyncTask) {
		_useAsyncTask = aUseAsyncTask;
	}
	
	public JSONObject getParsedData() {
		return _parsedData;
	}
	
	/**
	 * Returns the body stream on success. It returns null when the request cannot be built, when
	 * the response is null or cancelled, on any exception, and when isResponseSucceed rejects the
	 * response.
	 */
	private InputStream doRequest() {
		Log.d(TAG, "doRequest -" + _requestParams);
		
		InputStream result = null;
		
		long startRequestTime = System.currentTimeMillis(); 
		
		// The first parameter carries the request URL
		String requestURL = "";
		// Works on a copy, so removing the URL entry leaves the caller's list whole for later
		// loads.
		ArrayList<NameValuePair> paramList = new ArrayList<NameValuePair>(_requestParams);
		if (paramList.size() > 0) {
			requestURL = paramList.remove(0).getValue();
		}
		
		try {
			HttpUriRequest request = prepareRequest(requestURL, paramList, _requestType);
			
			if (request == null) {
				return result;
			}
			
			request.setHeader("User-Agent", "Android:" + android.os.Build.VERSION.SDK_INT + "_" + android.os.Build.MODEL);
			
			HttpParams httpParameters = new BasicHttpParams();
			// Only positive values are applied, so the default of -1 keeps the client's own
			// timeouts.
			if (_connectionTimeout > 0) {
				HttpConnectionParams.setConnectionTimeout(httpParameters, _connectionTimeout);
				HttpConnectionParams.setSoTimeout(httpParameters, _connectionTimeout);
			}
	
			HttpClient client = new DefaultHttpClient(httpParameters);
			HttpResponse response;

			if (_isHttps) {
				response = SIHttpsLoader.secureLoadData(request, _login, _password, _connectionTimeout);
			} else {
				response = client.execute(request);
			}
			
			// A cancelled or missing response leaves result null.
			if ((response != null) && !isCancelled()) {
				result = response.getEntity().getContent();
				
				int statusCode = response.getStatusLine().getStatusCode();
				// Only a 200 stores the stream and parses it; any other status still returns the
				// stream if isResponseSucceed accepts it.
				if (statusCode == 200) {
					_data = result;
					if (_parseDataAfterReceive) { 
						_parsedData = createJSONFromStream(_data);
						client.getConnectionManager().shutdown();
					}
				}

				if (!isResponseSucceed(response, statusCode, _parsedData)) {
					Log.d("IDPUrlConnection", "Http error:"
									+ statusCode + " - "
									+ response.getStatusLine()
											.getReasonPhrase());
					client.getConnectionManager().shutdown();
					throw new Exception();
				}
			}
		} catch (Throwable e) {
			// Catching Throwable turns every failure, including the rejection thrown above, into a
			// null result instead of letting it leave the background thread.
			result = null;
			e.printStackTrace();
			Log.d(getClass().getName(), "Failed to load data from " + requestURL);
		}
		
		long requestTime = System.currentTimeMillis() - startRequestTime;
		// With two requests of 100 and 300 ms the log shows an average of 200.
		totalTime += requestTime;
		numRequests++;
		Log.e(TAG, "Request time:" + requestTime + "_avg:" + totalTime/numRequests);
		
		return result;
	}
	
	/**
	 * A non-null stream means success; null from doRequest leads to failLoading.
	 */
	private void processRequestResult(InputStream aResult) {
		
		if (aResult != null) {
			Log.d(TAG, "Data loaded!");
			finishLoading();
		} 
		else {
			Log.d(TAG, "Got error!");
			failLoading();
		}
	}
	
	/**
	 * Async mode reads the task's cancel flag; synchronous mode reads _cancelled, which cleanup
	 * sets.
	 */
	private boolean isCancelled() {
		return (_useAsyncTask ? _asyncTask.isCancelled() : _cancelled);
	}
	
	/**
	 * Runs doRequest off the main thread, and AsyncTask delivers its result to
	 * processRequestResult on the UI thread.
	 */
	private class DoRequestTask extends AsyncTask<Void, Void, InputStream> {
		@Override
		protected InputStream doInBackground(Void... params) {
			return doRequest();
		}
		
		@Override
		protected void onPostExecute(InputStream result) {
			processRequestResult(result);
		}
	}

}
