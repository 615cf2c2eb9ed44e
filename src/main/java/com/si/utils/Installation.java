/*
 * Gives each install one id. The first call writes a random UUID to a file in the app's files dir
 * if none exists, reads it back and caches the text for the rest of the process. The synchronized
 * method makes concurrent first calls share one result.
 */
package com.si.utils;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.UUID;

/**
 * An id made once per install and kept in the app's files.
 */
public class Installation {

	private static final String INSTALLATION = "INSTALLATION";

	private static String sId;

	public static synchronized String getId(Context context) {
		if (sId == null) {
			File file = new File(context.getFilesDir(), INSTALLATION);
			try {
				if (!file.exists()) {
					FileOutputStream out = new FileOutputStream(file);
					out.write(UUID.randomUUID().toString().getBytes("UTF-8"));
					out.close();
				}
				FileInputStream in = new FileInputStream(file);
				byte[] bytes = new byte[(int) file.length()];
				int read = in.read(bytes);
				in.close();
				// A read of -1 is clamped to 0, so it gives an empty id instead of an exception.
				sId = new String(bytes, 0, Math.max(read, 0), "UTF-8");
			} catch (IOException e) {
				// File errors become unchecked, so callers handle no IOException.
				throw new RuntimeException(e);
			}
		}
		return sId;
	}
}
