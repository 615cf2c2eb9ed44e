/*
 * Describes one printed page inside a book topic: page number, QR code, the start and stop offsets
 * of its audio, and the page elements shown on it. It keeps a reference back to its BookTopic,
 * while BookTopic keeps these pages in its own list. Book id and video URL are not set by either
 * constructor and must be assigned through setters. parseAudioPos turns the API's fixed-width time
 * strings into milliseconds for the audio start and stop fields.
 */
package com.si.dreamland.dataobjects;

import com.si.dreamland.dataobjects.pageelements.PageElementBase;

import java.util.ArrayList;
import java.util.List;

/**
 * Book topic page API object
 */
public class TopicPage {
    /**
     * Back reference to the owning topic; toString prints it, which only terminates because
     * BookTopic.toString leaves its pages out.
     */
    private BookTopic mTopic;
    private List<PageElementBase> mElements;
    private int       mBookId         = -1;//Id of book that topic page assigned to
    private int       mTopicNumber    = -1;
    private String    mQrCode         = "";
    /**
     * mSelectedElement starts at 0, not -1 like the other three ints on this declaration.
     */
    private int       mPageNumber     = -1,
                      mSelectedElement,
                      mAudioStart= -1,
                      mAudioStop = -1;
    private String    mVideoUrl;       // Not provided by the api, set after initialization

    public TopicPage() {
        mElements = new ArrayList<PageElementBase>();
    }

    /**
     * The elements argument replaces the empty list made by this() and is stored as given; if it
     * is null, addElement and getElements callers hit a NullPointerException.
     */
    public TopicPage(BookTopic topic, int topicNumber, int pageNumber, String qrCode,
                     int audioStart, int audioStop, List<PageElementBase> elements) {
        this();
        mTopic = topic;
        mTopicNumber = topicNumber;
        mPageNumber = pageNumber;
        mQrCode = qrCode;
        mAudioStart = audioStart;
        mAudioStop = audioStop;
        mElements = elements;
    }

    public int getPageNumber() {
        return mPageNumber;
    }

    public void setPageNumber(int pageNumber) {
        this.mPageNumber = pageNumber;
    }

    public int getTopicNumber() {
        return mTopicNumber;
    }

    public void setTopicNumber(int number) {
        this.mTopicNumber = number;
    }

    public String getQrCode() {
        return mQrCode;
    }

    public void setQrCode(String code) {
        this.mQrCode = code;
    }

    public int getAudioStart() {
        return mAudioStart;
    }

    public void setAudioStart(int start) {
        this.mAudioStart = start;
    }

    public int getAudioStop() {
        return mAudioStop;
    }

    public void setAudioStop(int stop) {
        this.mAudioStop = stop;
    }

    public BookTopic getTopic() {
        return mTopic;
    }

    public void setTopic(BookTopic topic) {
        this.mTopic = topic;
    }

    /**
     * Returns the live list, so changes made by callers show up in this page.
     */
    public List<PageElementBase> getElements() {
        return mElements;
    }

    /**
     * Accepts only an ArrayList even though the field is typed as List.
     */
    public void setElements(ArrayList<PageElementBase> elements) {
        this.mElements = elements;
    }

    /**
     * Skips the element when contains finds an equal one; equality comes from PageElementBase, and
     * the check scans the whole list.
     */
    public void addElement(PageElementBase element) {
        if(!mElements.contains(element)) {
            mElements.add(element);
        }
    }

    public int getSelectedElement() {
        return mSelectedElement;
    }

    public void setSelectedElement(int selectedElement) {
        this.mSelectedElement = selectedElement;
    }

    public String getVideoUrl() {
        return mVideoUrl;
    }

    public void setVideoUrl(String mVideoUrl) {
        this.mVideoUrl = mVideoUrl;
    }

    public int getBookId() {
        return mBookId;
    }

    public void setBookId(int bookId) {
        this.mBookId = bookId;
    }

    /**
     * Prints each element and the full topic, so the output grows with the element count.
     */
    @Override
    public String toString() {
        return "TopicPage{" +
               "PageNumber=" + mPageNumber +
               ", QR='" + mQrCode + '\'' +
               ", AudioStart=" + mAudioStart +
               ", AudioStop=" + mAudioStop +
               ", Elements=" + mElements +
               ", Topic=" + mTopic +
               ", TopicNumber=" + mTopicNumber +
               '}';
    }

    /**
     * Parses audio position strings from API to msec
     * @param audioPos - audio time offset in any of possible two following format:
     *                   hhmmssmsec - with milliseconds
     *                   hhmmss - without milliseconds
     * @return - time offset in msec
     */
    public static int parseAudioPos(String audioPos) {
        // Hours come from the first two characters; strings shorter than 6 characters throw
        // StringIndexOutOfBoundsException and non-digits throw NumberFormatException.
        int result = Integer.parseInt(audioPos.substring(0, 2)) * 3600;
        result += Integer.parseInt(audioPos.substring(2, 4)) * 60;
        // Seconds are added before the multiply so hours, minutes and seconds become milliseconds
        // together: "010203" gives (3600 + 120 + 3) * 1000 = 3723000. Even "99" hours is
        // 356400000, well inside int range.
        result = (result + Integer.parseInt(audioPos.substring(4, 6))) * 1000;

        // Milliseconds are read only when at least 9 characters exist, so "010203456" gives
        // 3723456, while 7 or 8 characters count as no milliseconds and anything past the ninth is
        // ignored.
        if(audioPos.length() >= 9) {
            result += Integer.parseInt(audioPos.substring(6, 9));
        }
        return result;
    }
}
