/*
 * Asks the server to email a book's file to an address. Everything travels in the GET path:
 * server/book/<bookId>/file/<fileId>/email/<encoded email>/hash/<md5>, built by getUrl. Unlike the
 * other loaders here, it sets the connection to use an async task. The response is not parsed, and
 * dataLoaded always reports success.
 */
package com.si.dreamland.network;

import android.util.Log;

import com.si.dreamland.utils.AppSettings;
import com.si.utils.DebugUtils;
import com.si.utils.SINetworkContext;
import com.si.utils.SIURLConnection;

import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class EmailSender extends SINetworkContext {

	private String mEmail;
	private String mBookId;
	private int mInformFileId;

	private static final String TAG = EmailSender.class.getSimpleName();
	private static final String CODE = "YOUR_HASH_CODE";

	public EmailSender(String aBookId, int aInformFileId, String aEmail) {
		mEmail = aEmail;
		mBookId = aBookId;
		mInformFileId = aInformFileId;

		mConnection = new DURLConnection(getRequestParams(), SIURLConnection.SIRequestType.Get);
		mConnection.setUseAsyncTask(true);
		mConnection.setParseDataAfterReceive(false);
	}

	@Override
	public boolean dataLoaded() {
		return true;
	}

	@Override
	public boolean updateInAsyncTask() {
		return false;
	}

	@Override
	public String getBackendPath() {
		if (DebugUtils.isEmulator()) {
			Log.d(TAG, getUrl());
			return getUrl();
		}
		return getUrl();
	}

	/**
	 * Returns the lowercase hex of the MD5 digest, or an empty string if MD5 is unavailable. The
	 * input is hashed in the platform default charset.
	 */
	private String md5(final String aStr) {
		MessageDigest mdEnc;
		String md5 = "";
		try {
			mdEnc = MessageDigest.getInstance("MD5");
		} catch (NoSuchAlgorithmException e) {
			Log.d(TAG, "Exception while encrypting to md5", e);
			return md5;
		}
		byte[] bytes = aStr.getBytes();
		mdEnc.update(bytes, 0, bytes.length);
		md5 = new BigInteger(1, mdEnc.digest()).toString(16);
		// BigInteger drops leading zero digits, so the hex is left-padded to 32 characters; a
		// digest starting with byte 0x0a would otherwise print as 31 characters.
		while (md5.length() < 32) {
			md5 = "0" + md5;
		}
		return md5;
	}

	private String getUrl() {
		String urlFormat = "%sbook/%s/file/%s/email/%s/hash/%s";

		String result = "";
		try {
			// The hash input is CODE reversed with the raw, unencoded email appended. If UTF-8
			// encoding fails, the method returns an empty string.
			result = String.format(urlFormat, AppSettings.getServerUrl(), mBookId,
					String.valueOf(mInformFileId), URLEncoder.encode(mEmail, "UTF-8"),
					md5(new StringBuilder().append(CODE).reverse().append(mEmail).toString()));
		} catch (UnsupportedEncodingException e) {
			Log.d(TAG, "Failed to encode URL.", e);
		}
		return result;
	}

}
