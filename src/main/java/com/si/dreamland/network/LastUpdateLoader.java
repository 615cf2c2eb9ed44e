/*
 * Asks the server when a book was last updated and, from the same response, which ad to show. The
 * constructor prepares a GET to book/<serial>/lastUpdate. dataLoaded parses the "update" date,
 * then passes the whole response to a BookAdsManager. That manager stores the ads and picks the
 * one getAdToShow returns.
 */
package com.si.dreamland.network;

import android.content.Context;
import android.util.Log;

import com.si.dreamland.dataobjects.BookAd;
import com.si.dreamland.dataobjects.BookDescription;
import com.si.dreamland.utils.AppSettings;
import com.si.dreamland.utils.BookAdsManager;
import com.si.dreamland.utils.Constants;
import com.si.utils.SINetworkContext;
import com.si.utils.SIURLConnection;

import java.util.Date;

import org.json.JSONObject;

/**
 * Makes request for book last update. Also it parses data about book Ad,
 * registers in ad manager and makes decisions is ad should be shown. Which ad
 * should be shown is also calculated here.
 * 
 * @see BookAdsManager
 */
public class LastUpdateLoader extends SINetworkContext {
  private static final String TAG = "LastUpdateLoader";
  private BookAd mAdToShow;
  private BookAdsManager mAdsManager;
  private Date mLastUpdate;
  private BookDescription mBook;

  private String mBookId;

  @Override
  public String getBackendPath() {
    return AppSettings.getServerUrl() + "book/" + mBookId + "/lastUpdate";
  }

  public LastUpdateLoader(BookDescription aBook, Context aCtx) {
    mBook = aBook;
    // A null book gives an empty id and the path book//lastUpdate.
    mBookId = mBook == null ? "" : mBook.getSerial();
    mAdsManager = new BookAdsManager(aCtx);

    mConnection = new DURLConnection(getRequestParams(), SIURLConnection.SIRequestType.Get);

    mConnection.setUseAsyncTask(false);
  }

  public Date getLastUpdate() {
    return mLastUpdate;
  }

  public BookAd getAdToShow() {
    return mAdToShow;
  }

  public String getBookId() {
    return mBookId;
  }

  public BookDescription getBook() {
    return mBook;
  }

  @Override
  public boolean dataLoaded() {
    boolean result = true;

    try {
      JSONObject answer = mConnection.getParsedData();
      String update = answer.getString("update");
      // A missing or unparsable update date throws before ads are handled, so the ad data is
      // ignored and the load fails.
      mLastUpdate = Constants.SERVER_DATE_TIME.parse(update);

      // Date parsing comes first, so if ad parsing then fails, mLastUpdate is already set even
      // though dataLoaded returns false.
      mAdsManager.parseAndSaveAds(answer);
      mAdToShow = mAdsManager.getAdToShow();

      if (mAdToShow != null) {
        Log.d(TAG, "Test adsMgr, active ad:" + mAdToShow.getUrl());
      }
    } catch (Exception ex) {
      ex.printStackTrace();
      result = false;
    }

    return result;
  }

  @Override
  public boolean updateInAsyncTask() {
    return false;
  }
}
