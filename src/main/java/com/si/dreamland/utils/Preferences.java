package com.si.dreamland.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.Date;

/**
 * SharedPreference support with Preference Manager
 */
public class Preferences {
	
	/**
	 * These values are stored under CAMERA_MODE. MODE_NOT_CHECKED is also returned when nothing
	 * was saved.
	 */
	public static final int MODE_NOT_CHECKED = 0;
	public static final int MODE_AUTOFOCUS_OK = 1;
	public static final int MODE_AUTOFOCUS_FAIL = 2; 
	
	private static final String TAG = "PreferenceManager";
	
	private final static String LAST_AD_SHOWN = "last_ad_shown";
	private final static String SELECTED_BOOK = "book_selected";
	private final static String CAMERA_MODE = "camera_mode";
	private final static String WARNING_SHOWN = "warning_shown";
	private final static String LANG = "lang";
	
	/**
	 * @return last date when an ad was shown, or the epoch date if it was never saved
	 */
	public static Date getLastAdShown(Context context) {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		// A missing value reads as 0, the epoch, so it is older than any stored date.
		return new Date(sp.getLong(LAST_AD_SHOWN, 0));
	}
	
	/**
	 * Save latest date when an ad was shown to preferences
	 */
	public static void setLastAdShown(Context context, Date date) {
		// A null date is ignored and the stored value stays unchanged.
		if (date != null) {
			SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
			SharedPreferences.Editor prefEditor = sp.edit();
			prefEditor.putLong(LAST_AD_SHOWN, date.getTime());
			// commit() writes synchronously, so the caller waits for the write to finish.
			prefEditor.commit();
		}
	}
	
	/**
	 * Get ID of the selected book
	 */
	public static String getSelectedBook(Context context) {
		// Returns an empty string, never null, when no book was saved.
		return PreferenceManager.getDefaultSharedPreferences(context).getString(SELECTED_BOOK, "");
	}

	/**
	 * Get camera mode: autofocus is supported or not
	 */
	public static int getCameraMode(Context context) {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		return preferences.getInt(CAMERA_MODE, MODE_NOT_CHECKED);
	}

	public static void setCameraMode(Context context, int mode) {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		preferences.edit().putInt(CAMERA_MODE, mode).commit();
	}
	
	public static boolean getIsWarningShown(Context context) {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		return preferences.getBoolean(WARNING_SHOWN, false);
	}
	
	public static void setWarningShown(Context context, boolean isShown) {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor prefEditor = sp.edit();
		prefEditor.putBoolean(WARNING_SHOWN, isShown);
		prefEditor.commit();
	}
	
	/**
	 * Get current language from settings file
	 */
	public static MultiLangOptions.Language getCurrentLanguage(Context context) {
		MultiLangOptions options = AppSettings.getMultiLangOptions();
		// With nothing saved, the id defaults to 0.
		return options.getLanguage(getCurrentLanguageId(context));
	}
	
	public static int getCurrentLanguageId(Context context) {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		return preferences.getInt(LANG, 0);
	}

	/**
	 * Save currently selected language to settings file
	 */
	public static void setCurrentLanguage(Context context, int langId) {
		MultiLangOptions options = AppSettings.getMultiLangOptions();
		// The in-memory options are switched before the id is persisted, so both agree once this
		// returns.
		options.setCurrentLanguage(options.getLanguage(langId));
		
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		preferences.edit().putInt(LANG, langId).commit();
	}
	
	/**
	 * Check are the choosed language files are still installed 
	 * @return true if choosed language files are installed, false otherwise
	 */
	public static boolean isLanguageInstalled(Context context) {
		boolean isInstalled = false;
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		// The -1 default tells an unset language apart from id 0, which getCurrentLanguageId()
		// returns by default.
		int langId = preferences.getInt(LANG, -1);
		if (langId != -1) {
			MultiLangOptions options = AppSettings.getMultiLangOptions();
			if (options.getLanguage(langId) == null) {
				// A stale id is removed, so later reads fall back to id 0.
				preferences.edit().remove(LANG).commit();
			} else {
				isInstalled = true;
			}
		}
		
		return isInstalled;
	}
}
