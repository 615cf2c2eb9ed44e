/*
 * Keeps the local ad table in step with the ads array of a server response and picks at most one
 * ad to show. parseAndSaveAds parses each entry with parseAdObject. It inserts ads the database
 * list lacks and updates stored ones whose show count, URL or date window changed. Then, if ads
 * are enabled, it calls selectAdToShow. The chosen ad lives in mAdToShow. setAndLoadCurrentAd
 * replaces it from the database, updateCurrentAdInDb writes it back, and adActuallyShown records
 * the time that gates the next selection.
 */
package com.si.dreamland.utils;

import android.content.Context;
import android.text.TextUtils;

import com.si.dreamland.database.AdsService;
import com.si.dreamland.dataobjects.BookAd;
import com.si.dreamland.dataobjects.pageelements.PageElementBase;

import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BookAdsManager {
	/**
	 * 12*60*60*1000 = 43,200,000 ms, the gap that must pass after the last recorded showing before
	 * another ad is selected.
	 */
	private static final long DEFAULT_AD_SHOW_INTERVAL = 12*60*60*1000;	//12 hours
	private BookAd mAdToShow;	//the ad available to show now
	private Context mAppContext;
	
	public BookAdsManager(Context parentContext) {
		// Holds the application context rather than the caller's.
		mAppContext = parentContext.getApplicationContext();
	}

	public void parseAndSaveAds(JSONObject jsonRes) throws JSONException, ParseException {
		List<BookAd> serverAds = new LinkedList<BookAd>();
		// A null response or one without "ads" leaves serverAds empty, but the database pass below
		// still runs.
		if (jsonRes != null && jsonRes.has("ads")) {
			JSONArray adsJsonArr =  jsonRes.getJSONArray("ads");
			for(int adIndex = 0; adIndex < adsJsonArr.length(); adIndex++) {
				JSONObject adJsonObj =  adsJsonArr.getJSONObject(adIndex);
				BookAd newAd = parseAdObject(adJsonObj);
				if (newAd != null) {
					serverAds.add(newAd);
				}
			}
		}
		List<BookAd> adsToShow = null;
		AdsService adsDb = AppSettings.getDatabaseManager().getAdsService();
		try {
			adsDb.open();
			// Server ads are matched against this list by a linear scan on ad id, so an ad counts
			// as stored only if it appears here.
			adsToShow  = adsDb.getActiveAdsByDate();
			Date currTime = new Date();
			for (BookAd ad : serverAds) {
				BookAd localAd = null;
				for (BookAd dbAd : adsToShow) {
					if (dbAd.getAdId() == ad.getAdId()) {
						localAd = dbAd;
						break;
					}
				}
				if (localAd == null)  {
					adsDb.createAd(ad);
					// A new ad becomes a candidate only when the current time lies strictly
					// between its start and end dates.
					if (currTime.after(ad.getStartShowing()) && currTime.before(ad.getEndShowing())) {
						adsToShow.add(ad);
					}
				}
				else {
					boolean needUpdateInDb = false;
					if (localAd.getRequestedShows() != ad.getRequestedShows()) {
						needUpdateInDb = true;
						localAd.setRequestedShows(ad.getRequestedShows());
					}
					if (!TextUtils.equals(localAd.getUrl(), ad.getUrl())) {
						needUpdateInDb = true;
						localAd.setUrl(ad.getUrl());
					}
					// Dates are compared by their millisecond values.
					if (localAd.getStartShowing().getTime() != ad.getStartShowing().getTime() ) {
						needUpdateInDb = true;
						localAd.setStartShowing(ad.getStartShowing());
					}
					if (localAd.getEndShowing().getTime() != ad.getEndShowing().getTime() ) {
						needUpdateInDb = true;
						localAd.setEndShowing(ad.getEndShowing());
					}
					if (needUpdateInDb) {
						adsDb.updateAdInDb(localAd);
					}
				}
			}
		} catch (Exception e){
			e.printStackTrace();
		} finally {
			adsDb.close();
		}
		// Falls back to the unfiltered server ads when the database list could not be read.
		if (adsToShow == null) {
			adsToShow = serverAds;
		}

		
		if (AppSettings.isShowAds()) {
			selectAdToShow(adsToShow);
		}
	}

	public BookAd getAdToShow() {
		return mAdToShow;
	}

	/**
	 * Fields missing from the JSON keep BookAd's defaults. The url is reduced by
	 * PageElementBase.getVideoCodeFromUrl, and both dates use Constants.SERVER_DATE, whose parse
	 * errors propagate.
	 */
	public static BookAd parseAdObject(JSONObject adObject) throws JSONException, ParseException {
		BookAd result = new BookAd();
		if(adObject.has("id")) {
			result.setAdId(adObject.getInt("id"));
		}
		if(adObject.has("num_shows")) {
			result.setRequestedShows(adObject.getInt("num_shows"));
		}
		if(adObject.has("interval")) {
			result.setShowPeriod(adObject.getInt("interval"));
		}
		if(adObject.has("url")) {
			String videoCode = PageElementBase.getVideoCodeFromUrl(adObject.getString("url"));
			result.setUrl(videoCode);
		}
		if(adObject.has("date_from")) {
			Date dateStart = Constants.SERVER_DATE.parse(adObject.getString("date_from"));
			result.setStartShowing(dateStart);
		}
		if(adObject.has("date_to")) {
			Date dateEnd = Constants.SERVER_DATE.parse(adObject.getString("date_to"));
			result.setEndShowing(dateEnd);
		}
		return result;
	}

	/**
	 * The database result replaces mAdToShow whatever it is.
	 */
	public void setAndLoadCurrentAd(int adId) {
		AdsService adsDb = AppSettings.getDatabaseManager().getAdsService();
		adsDb.open();
		mAdToShow = adsDb.getAdById(adId);
		adsDb.close();
	}

	public boolean updateCurrentAdInDb() {
		AdsService adsDb = AppSettings.getDatabaseManager().getAdsService();
		adsDb.open();
		boolean result = adsDb.updateAdInDb(mAdToShow);
		adsDb.close();
		return result;
	}

	public void adActuallyShown() {
		Preferences.setLastAdShown(mAppContext, new Date());
	}
	
	/**
	 * Picks the first ad in list order that is under its requested show count and was last shown
	 * before now minus showPeriod days; a showPeriod of 3 needs a last showing more than three
	 * days ago. When the 12-hour gap has not passed or no ad qualifies, any earlier mAdToShow
	 * stays.
	 */
	private void selectAdToShow(List<BookAd> ads) {
		Date lastAdShown = Preferences.getLastAdShown(mAppContext);
		Date currDate = new Date();
		if (currDate.getTime() - lastAdShown.getTime() > DEFAULT_AD_SHOW_INTERVAL) {
			for(BookAd ad : ads) {
				Calendar calGoBack = Calendar.getInstance();
				calGoBack.add(Calendar.DAY_OF_MONTH, ad.getShowPeriod()*(-1));
				if (ad.getNumShown() < ad.getRequestedShows() && calGoBack.getTime().after(ad.getLastShown())) {
					mAdToShow = ad;
					break;
				}
			}
		}
	}
	
}
