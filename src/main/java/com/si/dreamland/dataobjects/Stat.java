/*
 * Records the outcome of one test together with the book, topic, page and element it came from.
 * The three-argument constructor copies the element's id, page number, topic number and book id
 * out of a PageElementBase. Every other field, such as the QR code, name, extra text and local
 * database id, is filled in afterwards through setters. The element id is exposed as getElementId
 * and setElementId even though the field is named mPageElementId.
 */
package com.si.dreamland.dataobjects;

import com.si.dreamland.dataobjects.pageelements.PageElementBase;

import java.util.Date;

/**
 * A statistics data object
 */
public class Stat {
    private Date    mDate;              //Date when test was performed
    private int     mResult;            //Result of the test
    private int     mLocalDbId;         //Id in the local database
    private int     mBookId;
    private int     mPageElementId;     //The library page Id used in the test.
    private int     mPageNumber;        //printed book page number
    private int     mTopicNumber;       //book topic number
    private String  mPageQr;            //QR ID
    private String  mName;
    private String  mExtra;
    private int     mInsidePageElementId; //The inside page element Id used in the test.

    /**
     * Every field stays null or 0 until a setter fills it.
     */
    public Stat() {
        //Statistics is incomplete so nothing to do here
    }

    /**
     * pageElement must not be null or the first getter call throws NullPointerException. Values
     * are copied, so later changes to the element do not reach this Stat; pageQr, name, extra,
     * inside id and local id stay null or 0.
     */
    public Stat(Date date, int result, PageElementBase pageElement) {
        mDate            = date;
        mResult          = result;
        mPageElementId   = pageElement.getId();
        mPageNumber      = pageElement.getPageNumber();
        mTopicNumber     = pageElement.getTopicNumber();
        mBookId          = pageElement.getBookId();
    }

    public Date getDate() {
        return mDate;
    }

    public int getResult() {
        return mResult;
    }

    public int getBookId() {
        return mBookId;
    }

    /**
     * Returns mPageElementId, the same value the constructor took from pageElement.getId().
     */
    public int getElementId() {
        return mPageElementId;
    }

    public int getPageNumber() { return mPageNumber; }

    public int getTopicNumber() {return mTopicNumber;}

    public void setDate(Date mDate) {
        this.mDate = mDate;
    }

    public void setResult(int mResult) {
        this.mResult = mResult;
    }

    public void setBookId(int mBookId) {
        this.mBookId = mBookId;
    }

    public void setElementId(int mPageElementId) {
        this.mPageElementId = mPageElementId;
    }

    public void setPageNumber(int mPageNumber) {
        this.mPageNumber = mPageNumber;
    }

    public void setTopicNumber(int mTopicNumber) {
        this.mTopicNumber = mTopicNumber;
    }

    public String getPageQr() {
        return mPageQr;
    }

    public void setPageQr(String mPageQr) {
        this.mPageQr = mPageQr;
    }

    public int getInsidePageElementId() {
        return mInsidePageElementId;
    }

    public void setInsidePageElementId(int insidePageElementId) {
        this.mInsidePageElementId = insidePageElementId;
    }

    public String getName() {
        return mName;
    }

    public void setName(String mName) {
        this.mName = mName;
    }

    public String getExtra() {
        return mExtra;
    }

    public void setExtra(String extra) {
        this.mExtra = extra;
    }

    /**
     * 0 until setLocalDbId is called; no constructor assigns it.
     */
    public int getLocalDbId() {
        return mLocalDbId;
    }

    public void setLocalDbId(int mLocalDbId) {
        this.mLocalDbId = mLocalDbId;
    }
}
