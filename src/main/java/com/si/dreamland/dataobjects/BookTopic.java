/*
 * Holds one book topic: its number, owning book id, start and end page, name, audio name and audio
 * URL, plus the TopicPage objects that belong to it. Integer fields start at -1 and strings at
 * empty, so an unset value can be told apart from a real one. Pages are only collected through
 * addPage, which skips entries already present, and getPages hands out the same list for reading.
 */
package com.si.dreamland.dataobjects;

import java.util.LinkedList;
import java.util.List;

/**
 * Book topic API object
 */
public class BookTopic  {
    /**
     * -1 means the number has not been set; the full constructor or setTopicNumber replaces it.
     */
    private int                  mTopicNumber = -1;
    private int                  mBookId      = -1;         //Id of book that topic assigned to
    private int                  mStartPage   = -1;         //Start page of this book topic
    private int                  mEndPage     = -1;         //ending page of this book topic
    private String               mTopicName = "";
    private String               mAudioName = "";          //Name of the topic audio on server
    private String               mAudioUrl  = "";          //Url of the topic audio
    private List<TopicPage> mPages;

    public BookTopic() {
        mPages = new LinkedList<>();
    }

    /**
     * Calls this() first so the page list exists before any field is set; book id and audio URL
     * keep their defaults.
     */
    public BookTopic(String name, int number, int start, int end, String audioName) {
        this();
        mTopicName = name;
        mTopicNumber = number;
        mStartPage = start;
        mEndPage = end;
        mAudioName = audioName;
    }

    public int getTopicNumber() {
        return mTopicNumber;
    }

    public void setTopicNumber(int number) {
        this.mTopicNumber = number;
    }

    public String getTopicName() {
        return mTopicName;
    }

    public void setTopicName(String name) {
        this.mTopicName = name;
    }

    public int getStartPage() {
        return mStartPage;
    }

    public void setStartPage(int start) {
        this.mStartPage = start;
    }

    public int getEndPage() {
        return mEndPage;
    }

    public void setEndPage(int end) {
        this.mEndPage = end;
    }

    public String getAudioName() {
        return mAudioName;
    }

    public void setAudioName(String name) {
        this.mAudioName = name;
    }

    /**
     * contains relies on TopicPage.equals, which TopicPage does not override, so only the same
     * instance counts as a duplicate; the check scans the whole linked list.
     */
    public void addPage(TopicPage page) {
        if(!mPages.contains(page)) {
            mPages.add(page);
        }
    }

    public int getBookId() {
        return mBookId;
    }

    public void setBookId(int bookId) {
        this.mBookId = bookId;
    }

    /**
     * Returns the live list, so pages a caller adds or removes change this topic too.
     */
    public List<TopicPage> getPages() {
        return mPages;
    }


    public String getAudioUrl() {
        return mAudioUrl;
    }

    public void setAudioUrl(String mAudioUrl) {
        this.mAudioUrl = mAudioUrl;
    }


    /**
     * Pages are left out on purpose here, because TopicPage.toString prints its topic and listing
     * pages would recurse without end.
     */
    @Override
    public String toString() {
        return "BookTopic{" +
               "Name='" + mTopicName + '\'' +
               ", Number=" + mTopicNumber +
               ", StartPage=" + mStartPage +
               ", EndPage=" + mEndPage +
               ", BookId=" + mBookId +
               ", mAudioUrl='" + mAudioUrl +
               ", AudioName='" + mAudioName + '\'' +
               '}';
    }
}
