package com.si.dreamland.dataobjects;

import java.util.Date;

/**
 * Class for describing book from table 'book' in local DB or from server
 */
public class BookDescription {
    private String mName;
    private String mSerial;
    private String mVideoId;
    private int    mBookId;     //actual book id from server or local DB
    private int    mStatsEntries;        //Statistics entries for this book
    /**
     * Both dates start at the epoch, so they are never null unless a setter passes null. A fresh
     * object looks older than any real server update.
     */
    private Date   mLastUpdate = new Date(0); //Register last update time of this book description in local DB
    private Date   mUpdatedOnServer = new Date(0); //When was update of this book on server for comparison with local db
    private String mLanguage;                   //language of this book
    private int    mBookAppType;                //version of the app for which this book was published

    public BookDescription() {
        //Nothing to do here
    }

    /**
     * The serial comes before the name here, unlike the field order. Keep this in mind so the two
     * strings are not swapped.
     */
    public BookDescription(String serial, String name, String videoId, int id) {
        mName = name;
        mSerial = serial;
        mVideoId = videoId;
        mBookId = id;
    }

    public String getName() {
        return mName;
    }

    public void setName(String mName) {
        this.mName = mName;
    }

    public String getSerial() {
        return mSerial;
    }

    public void setSerial(String serial) {
        this.mSerial = serial;
    }

    public String getVideoId() {
        return mVideoId;
    }

    public void setVideoId(String videoId) {
        this.mVideoId = videoId;
    }

    public int getBookId() {
        return mBookId;
    }

    public void setBookId(int id) {
        this.mBookId = id;
    }

    public int getStatsEntries() {
        return mStatsEntries;
    }

    public void setStatsEntries(int mStatsEntries) {
        this.mStatsEntries = mStatsEntries;
    }

    @Override
    public String toString() {
        return String.format("Book {id=%d, serial=%s, name=%s, videoUrl=%s, lastUpdate=%s, updatedOnServer=%s, appType=%d, statsEntries=%d}",
                             mBookId, mSerial, mName, mVideoId, mLastUpdate, mUpdatedOnServer, mBookAppType, mStatsEntries);
    }

    public Date getLastUpdate() {
        return mLastUpdate;
    }

    public void setLastUpdate(Date mLastUpdate) {
        this.mLastUpdate = mLastUpdate;
    }

    public Date getUpdatedOnServer() {
        return mUpdatedOnServer;
    }

    public void setUpdatedOnServer(Date mUpdatedOnServer) {
        this.mUpdatedOnServer = mUpdatedOnServer;
    }

    public String getLanguage() {
        return mLanguage;
    }

    public void setLanguage(String mLanguage) {
        this.mLanguage = mLanguage;
    }

    public int getBookAppType() {
        return mBookAppType;
    }

    public void setBookAppType(int mBookAppType) {
        this.mBookAppType = mBookAppType;
    }


    /**
     * Identity is the id, video id, name and serial only. Dates, language, app type and stats
     * entries are ignored. This object's video id, name and serial must be non-null, because they
     * are dereferenced.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        BookDescription that = (BookDescription) o;

        return mBookId == that.mBookId &&
               mVideoId.equals(that.mVideoId) &&
               mName.equals(that.mName) &&
               mSerial.equals(that.mSerial);
    }

    /**
     * Uses the same four fields as equals, so equal objects hash alike. It carries the same
     * non-null requirement.
     */
    @Override
    public int hashCode() {
        int result;
        result = mVideoId.hashCode();
        result = 31 * result + mName.hashCode();
        result = 31 * result + mSerial.hashCode();
        result = 31 * result + mBookId;
        return result;
    }
}
