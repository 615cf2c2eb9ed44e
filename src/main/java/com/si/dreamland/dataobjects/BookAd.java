package com.si.dreamland.dataobjects;

import java.util.Date;

/**
 * Definition of Book advertise object. Used for promotion.
 */
public class BookAd {
    private int     mAdId;
    private int     mRequestedShows;
    private int     mNumShown;
    /**
     * Kept as given. Nothing here checks it against the start or end dates.
     */
    private int     mShowPeriod;     //Period to display this ad
    private Date    mStartShowing;  //Will be shown starting from date
    private Date    mEndShowing;    //Will be shown up to the end date
    private boolean mStatsSent;     //Statistics of this ad was sent to the server
    private String  mUrl;           //Url to dynamically load the image
    private Date    mLastShown;     //Date last time when this ad had been shown

    public int getRequestedShows() {
        return mRequestedShows;
    }

    public void setRequestedShows(int mRequestedShows) {
        this.mRequestedShows = mRequestedShows;
    }

    public int getNumShown() {
        return mNumShown;
    }

    public void setNumShown(int mNumShown) {
        this.mNumShown = mNumShown;
    }

    public int getAdId() {
        return mAdId;
    }

    public void setAdId(int mAdId) {
        this.mAdId = mAdId;
    }

    public Date getStartShowing() {
        return mStartShowing;
    }

    public void setStartShowing(Date mStartShowing) {
        this.mStartShowing = mStartShowing;
    }

    public Date getEndShowing() {
        return mEndShowing;
    }

    public void setEndShowing(Date mEndShowing) {
        this.mEndShowing = mEndShowing;
    }

    public boolean isStatsSent() {
        return mStatsSent;
    }

    public void setStatsSent(boolean mStatsSent) {
        this.mStatsSent = mStatsSent;
    }

    /**
     * Never returns null. An unset last-shown time becomes the epoch (Date(0)), so any comparison
     * treats it as earlier than every real show time.
     */
    public Date getLastShown() {
        //Init with default date if was not defined
        if(mLastShown == null) {
            // The default is written back to the field. After setLastShown(null), the next read
            // returns the epoch, not null.
            mLastShown = new Date(0);
        }
        return mLastShown;
    }

    public void setLastShown(Date mLastShown) {
        this.mLastShown = mLastShown;
    }

    public String getUrl() {
        return mUrl;
    }

    public void setUrl(String mUrl) {
        this.mUrl = mUrl;
    }

    public int getShowPeriod() {
        return mShowPeriod;
    }

    public void setShowPeriod(int mShowPeriod) {
        this.mShowPeriod = mShowPeriod;
    }
}
