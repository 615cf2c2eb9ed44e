/*
 * Runs the same kind of request as its parent, but through OkHttp, and keeps its own copy of the
 * parent's state in shadowing fields. load clears the stored stream and JSON, then runs doRequest
 * on an AsyncTask or directly. doRequest takes the URL from the first parameter and builds the
 * request with prepareRequest. It adds Basic auth when credentials were set, then stores and
 * optionally parses the body. isResponseSucceed stays abstract and receives a null HttpResponse,
 * so subclasses can only judge by the status code and the parsed data.
 */
package com.si.utils;

import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.Credentials;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;
import org.json.JSONArray;
import org.json.JSONObject;

abstract public class SIURLConnectionOk extends SIURLConnection {
	private static final String TAG = SIURLConnectionOk.class.getSimpleName();
	
	/**
	 * Shadow the parent's private fields; the overridden getters and setters below read and write
	 * these copies, and the parent's copies stay unused by this request path.
	 */
	private List<NameValuePair> _requestParams;
	private InputStream _data;
	private JSONObject _parsedData;
	private boolean _parseDataAfterReceive = true;
	private boolean _useAsyncTask = true;
	
	private boolean _cancelled = false;
	
	/**
	 * Milliseconds for both the connect and the read timeout; only positive values are applied.
	 */
	private int _connectionTimeout = -1;
	
	private boolean _isHttps;
	private String _login;
	private String _password;
	
	private DoRequestTask _asyncTask; 
	
	private SIRequestType _requestType; 
	
	private static long totalTime = 0;
	private static int numRequests = 0;
	
	public SIURLConnectionOk(List<NameValuePair> aRequestParams, SIRequestType aRequestType) {
		super(aRequestParams, aRequestType);
		_requestParams = aRequestParams;
		_requestType = aRequestType;
	}
	
	public SIURLConnectionOk(List<NameValuePair> aRequestParams) {
		super(aRequestParams);
		_requestParams = aRequestParams;
		_requestType = SIRequestType.Get;
	}
	
	/**
	 * Only this class's copies are set; doRequest turns them into a Basic Authorization header
	 * rather than going through a separate HTTPS loader.
	 */
	@Override
	public void setToHttps(String aLogin, String aPassword)
	{
		_isHttps = true;
		_login = aLogin;
		_password = aPassword;
	}
	
	/**
	 * Unlike the parent, this never consults super.load() and always returns true. Clearing _data
	 * and _parsedData first means a failed or non-200 request leaves both null.
	 */
	@Override
	public boolean load() {
			_cancelled = false;
			_data = null;
			_parsedData = null;
			if (_useAsyncTask) {
				Log.d(TAG, "load _useAsyncTask");
				_asyncTask = new DoRequestTask();
				_asyncTask.execute();
			} else {
				Log.d(TAG, "load no AsyncTask");
				processRequestResult(doRequest());
			}
			
		
			return true;
	}
	
	/**
	 * Cancels this class's task and clears this class's copies; the parent's fields are untouched.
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
	
	@Override
	public void setTimeout(int aValue) {
		_connectionTimeout = aValue;
	}
	
	/**
	 * Always called with a null HttpResponse, and only for 2xx responses, since others are closed
	 * before reaching it.
	 */
	@Override
	abstract protected boolean isResponseSucceed(HttpResponse aResponse, int aCode, JSONObject aParsedData) throws Exception;
	
	
	private static Request prepareRequest(String aUrl, ArrayList<NameValuePair> aParams, SIRequestType aRequestType) {
		String paramsToUrl;
		Request.Builder reqBuilder = new Request.Builder();		
		// Stays null if the URL or the parameters fail, and doRequest then returns without sending
		// anything.
		Request result = null;
		
		// Post sends its parameters as a form body; the other types send them in the query string
		switch (aRequestType) {
		case Post:
			try {
				FormBody.Builder formBuilder = new FormBody.Builder();
				for (NameValuePair param : aParams)
					formBuilder.add(param.getName(), param.getValue());
				result = reqBuilder.url(aUrl).post(formBuilder.build()).build();
			} catch (Exception e) {
				e.printStackTrace();
			}
			break;
		// Delete falls through to the default branch so that both share the query-string building;
		// only the HTTP method differs.
		case Delete:
		default:
			try {
				paramsToUrl = URLEncodedUtils.format(aParams, "utf-8");
				if (paramsToUrl.length() > 0)
					paramsToUrl = "?" + paramsToUrl;
				
				// url throws for a malformed or empty URL, for example when the parameter list was
				// empty and requestURL stayed "", and result then stays null.
				reqBuilder.url(aUrl + paramsToUrl); 
				if (aRequestType == SIRequestType.Delete)
					reqBuilder.delete();
				result = reqBuilder.build();
			} catch (Exception e) {
				e.printStackTrace();
			}

		}
		return result;
	}
	
	/**
	 * Same reading as the parent's copy: UTF-8 lines joined with no separator, and whatever was
	 * read so far on an error.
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
	 * Same array-wrapping rule as the parent's copy; returns null when the text parses neither as
	 * an object nor as an array.
	 */
	public static JSONObject createJSONFromStream(InputStream aInputStream) {
		JSONObject result = null;
		try {
			String jsonStr = InputStreamToString(aInputStream);
			Log.d(TAG, "Got JSON str:"+jsonStr);
			
			// A top-level JSON array is wrapped into an object under the "data" key
			int indexArrayStart = jsonStr.indexOf("[");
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
	
	@Override
	public InputStream getData() {
		return _data;
	}
	
	@Override
	public boolean isParseDataAfterReceive() {
		return _parseDataAfterReceive;
	}
	
	@Override
	public void setParseDataAfterReceive(boolean aMustParse) {
		_parseDataAfterReceive = aMustParse;
	}
	
	@Override
	public void setUseAsyncTask(boolean aUseAsyncTask) {
		_useAsyncTask = aUseAsyncTask;
	}
	
	@Override
	public JSONObject getParsedData() {
		return _parsedData;
	}
	
	/**
	 * Returns the body stream on success. It returns null for an unbuildable request, a non-2xx
	 * status, cancellation or an exception, and when isResponseSucceed rejects the response.
	 */
	private InputStream doRequest() {
		Log.d(TAG, "doRequest -" + _requestParams);
		
		InputStream result = null;
		
		long startRequestTime = System.currentTimeMillis(); 
		
		// The first parameter carries the request URL
		String requestURL = "";
		ArrayList<NameValuePair> paramList = new ArrayList<NameValuePair>(_requestParams);
		if (paramList.size() > 0) {
			requestURL = paramList.remove(0).getValue();
		}
		
		// A new client is built for each call; newBuilder derives a copy carrying the timeouts.
		OkHttpClient client = new OkHttpClient();
		if (_connectionTimeout > 0)
			client = client.newBuilder().connectTimeout(_connectionTimeout, TimeUnit.MILLISECONDS).readTimeout(_connectionTimeout, TimeUnit.MILLISECONDS).build();
		Request request = prepareRequest(requestURL, paramList, _requestType);
		
		if (request == null) {
			// Returning here skips the timing code, so requests that cannot be built are not
			// counted in the average.
			return result;
		}
		// A null login sends no credentials, as in the base class's HTTPS path.
		if (_isHttps && _login != null)
			request = request.newBuilder().header("Authorization", Credentials.basic(_login, _password)).build();
		
		


		Response response;
		try {
			response = client.newCall(request).execute();
			// Non-2xx responses skip this block and are closed below, so result stays null and the
			// load fails.
			if (response != null && response.isSuccessful() && !isCancelled()) {
				// When parsing is off, the body stays open for whoever reads getData; when it is
				// on, createJSONFromStream reads and closes it.
				result = response.body().byteStream();
				
				int statusCode = response.code();
				// A 2xx other than 200, such as 204, is returned without being stored or parsed,
				// so isResponseSucceed gets the null that load left in _parsedData.
				if (statusCode == 200) {
					_data = result;
					if (_parseDataAfterReceive) { 
						_parsedData = createJSONFromStream(_data);
					}
				}

				// A rejection closes the response and throws so the catch below sets the result to
				// null.
				if (!isResponseSucceed(null, statusCode, _parsedData)) {
					Log.d("IDPUrlConnection", "Http error:"	+ statusCode + " - "
							+ response.code());
					response.close();
					throw new Exception();
				}
			} else if (response != null) {
				response.close();
			}
			
		} catch (Exception e) {
			result = null;
			e.printStackTrace();
			Log.d(getClass().getName(), "Failed to load data from " + requestURL);
		}
		
		long requestTime = System.currentTimeMillis() - startRequestTime;
		// These statics are separate from the parent's, so this class logs its own running
		// average.
		totalTime += requestTime;
		numRequests++;
		Log.e(TAG, "Request time:" + requestTime + "_avg:" + totalTime/numRequests);
		
		return result;
	}
	
	
	private void processRequestResult(InputStream aResult) {
		
		if (aResult != null) {
			Log.d(TAG, "Data loaded!");
			finishLoading();
		} else {
			Log.d(TAG, "Got error!");
			failLoading();
		}
	}
	
	/**
	 * Async mode reads the task's cancel flag; synchronous mode reads _cancelled.
	 */
	private boolean isCancelled() {
		return (_useAsyncTask ? _asyncTask.isCancelled() : _cancelled);
	}
	
	/**
	 * Runs doRequest in the background and hands the stream to processRequestResult on the UI
	 * thread.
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
