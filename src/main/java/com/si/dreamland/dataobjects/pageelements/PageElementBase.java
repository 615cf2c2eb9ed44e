/*
 * Serializable base for the elements placed on a page. It holds the fields every element shares
 * (ids, name, media URLs, page and topic numbers, QR code) with plain accessors. Subclasses add
 * their own JSON-mapped payload and override isEmpty, which always returns false here. The
 * annotation tells Jackson to skip JSON properties that match no field here. A static helper turns
 * a video URL into a short code.
 */
package com.si.dreamland.dataobjects.pageelements;

import android.text.TextUtils;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;

@JsonIgnoreProperties(ignoreUnknown = true)
public class PageElementBase implements Serializable {
    private final static String TAG = PageElementBase.class.getSimpleName();
    /**
     * Id and book id start at -1; a constructor, setter or copyValues replaces them.
     */
    private int mId = -1;
    private int mBookId = -1;
    /**
     * Name, video and image URLs start as empty strings. Audio URL, QR code, extension JSON and
     * words start as null, which shows up as "null" when toString or getIdentifier concatenates
     * them.
     */
    private String mName = "";
    private String mVideoUrl = "";
    private String mImageUrl = "";
    private String mAudioUrl;
    private int mPageNumber;
    private int mTypeId;
    private int mTopicNumber;
    private String mPageQR;
    private String mExtensionJson;
    private String mWords;
    private boolean mIsSalesPromo;

    public PageElementBase() {
    }

    public PageElementBase(int id, String name, String url) {
        mId = id;
        mName = name;
        mVideoUrl = url;
    }

    /**
     * Chains to the three-argument constructor, then sets the audio URL.
     */
    public PageElementBase(int id, String name, String url, String words, String audioUrl) {
        this(id, name, url);
        mAudioUrl = audioUrl;
    }

    public int getId() {
        return mId;
    }

    public void setId(int id) {
        this.mId = id;
    }

    public String getName() {
        return mName;
    }

    public void setName(String name) {
        this.mName = name;
    }

    public String getVideoUrl() {
        return mVideoUrl;
    }

    public void setVideoUrl(String videoUrl) {
        this.mVideoUrl = videoUrl;
    }

    /**
     * True only for a non-null, non-empty URL; the multi-language subclass overrides this to check
     * its per-language map.
     */
    public boolean hasVideo() {
        return !TextUtils.isEmpty(mVideoUrl);
    }

    public int getPageNumber() {
        return mPageNumber;
    }

    public void setPageNumber(int pageNumber) {
        mPageNumber = pageNumber;
    }

    public int getTopicNumber() {
        return mTopicNumber;
    }

    public void setTopicNumber(int topicNumber) {
        mTopicNumber = topicNumber;
    }

    public String getImageUrl() {
        return mImageUrl;
    }

    public void setImageUrl(String mImageUrl) {
        this.mImageUrl = mImageUrl;
    }

    public int getTypeId() {
        return mTypeId;
    }

    public void setTypeId(int typeId) {
        mTypeId = typeId;
    }

    public int getBookId() {
        return mBookId;
    }

    public void setBookId(int bookId) {
        this.mBookId = bookId;
    }

    public String getExtensionJson() {
        return mExtensionJson;
    }

    public void setExtensionJson(String json) {
        this.mExtensionJson = json;
    }

    public String getWords() {
        return mWords;
    }

    public void setWords(String mWords) {
        this.mWords = mWords;
    }

    /**
     * Reads the argument's fields directly, so subclass overrides of the URL getters are not
     * consulted. Only the listed fields are copied: extension JSON, words and the sales-promo flag
     * stay as they were, and a null argument throws NullPointerException.
     */
    public void copyValues(PageElementBase element) {
        mId = element.mId;
        mName = element.mName;
        mVideoUrl = element.mVideoUrl;
        mImageUrl = element.mImageUrl;
        mAudioUrl = element.mAudioUrl;
        mPageNumber = element.mPageNumber;
        mTopicNumber = element.mTopicNumber;
        mPageQR = element.mPageQR;
        mBookId = element.mBookId;
        mTypeId = element.mTypeId;
    }

    @Override
    public String toString() {
        return "PageElement{" +
                "Name=" + mName +
                ", VideoUrl='" + mVideoUrl + '\'' +
                ", AudioUrl='" + mAudioUrl + '\'' +
                ", Type='" + mTypeId + '\'' +
                ", PageQr='" + mPageQR + '\'' +
                ", Id=" + mId +
                '}';
    }

    /**
     * Extracts video code from the video url.
     *
     * @return video code
     */
    public static String getVideoCodeFromUrl(String url) {
        // for empty url video code will be empty too
        if (!TextUtils.isEmpty(url)) {
            // extract code from youku url
            if (url.contains("youku.com")) {
                // getYoukuCode returns its input unchanged, so a URL containing that domain comes
                // back whole.
                url = getYoukuCode(url);
            } else {
                // extract code from youtube url
                url = getYoutubeCode(url);
            }
        }
        // A null or empty url is returned as it came in.
        return url;
    }

    private static String getYoutubeCode(String youTubeUrl) {
        String videoId = "";
        // A null or whitespace-only URL yields "", and so does a URL with neither marker below.
        if (youTubeUrl != null && youTubeUrl.trim().length() > 0) {
            // ?v=
            int pos = youTubeUrl.lastIndexOf("?v=");
            if (pos != -1) {
                videoId = youTubeUrl.substring(pos + 3);
            } else {
                // http://youtu.be/
                pos = youTubeUrl.lastIndexOf("youtu.be/");
                if (pos != -1) {
                    videoId = youTubeUrl.substring(pos + 9);
                }
            }
        }
        return videoId;
    }

    private static String getYoukuCode(String youkuUrl) {

        return youkuUrl;
    }

    public void setPageQRCode(String qrCode) {
        this.mPageQR = qrCode;
    }

    /**
     * The base element never reports itself empty; subclasses override this to report a missing
     * payload.
     */
    public boolean isEmpty() {
        return false;
    }

    public String getIdentifier() {
        // Concatenates the QR code and name, for example "A1" and "cat" give "A1cat"; an unset QR
        // code gives "nullcat".
        return mPageQR + mName;
    }

    public String getAudioUrl() {
        return mAudioUrl;
    }

    public void setAudioUrl(String mAudioUrl) {
        this.mAudioUrl = mAudioUrl;
    }

    public String getPageQR() {
        return mPageQR;
    }

    public boolean isSalesPromoElement() {
        return mIsSalesPromo;
    }

    /**
     * The flag can only be set to true; nothing shown here clears it.
     */
    public void setSalesPromoMode() {
        mIsSalesPromo = true;
    }
}
