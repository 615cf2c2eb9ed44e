package com.si.dreamland.dataobjects;

import android.text.TextUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Page element box item. This is old version of PageElement API object.
 */
public class PageElementOld implements Serializable {
    /**
     * Types of layouts for page element
     */
    public enum LayoutType {
        COLUMN(1),
        GRID(2);
        private int mId;

        LayoutType(int id) {
            mId = id;
        }

        public int getVal() {
            return mId;
        }

        /**
         * Inverse of getVal. Any unknown id, including 0, falls back to COLUMN, so the result is
         * never null.
         */
        public static LayoutType makeById(int id) {
            switch(id) {
                case 1:
                    return COLUMN;
                case 2:
                    return GRID;
                default:
                    return COLUMN;
            }
        }
    }

    /**
     * Types of the test shown for the given element
     */
    public static enum TestType {
        /**
         * Ids start at 0 here, while LayoutType ids start at 1.
         */
        TEST_SPEED(0),        //Reading speed test
        TEST_WORDS_COUNT(1);  //Words count test

        private int mId;
        TestType(int id) {
            mId = id;
        }

        public int getId() {
            return mId;
        }

        /**
         * Unlike LayoutType.makeById, an unknown id gives null. Callers must check for it.
         */
        public static TestType get(int id) {
            for(TestType type : TestType.values()) {
                if(type.getId() == id) {
                    return type;
                }
            }
            return null;
        }
    }

    public static final int MATCH_WORD       = 1;
    public static final int COMPLETE_SENTENCE= 2;

    private static final String PROMO_MODE_TAG = "promo";
    private static final String TAG = PageElementOld.class.getSimpleName();

    private int      mId          = -1;
    private String   mName        = "";
    private String   mVideoUrl    = "";
    private String   mImageUrl    = "";        // Url of image
    private String[] mSentenceWords;         // word array of the given sentence
    private String[] mTemplateWords;         // word array of the given sentence template
    private String   mWords       = "";
    private String   mSentenceTemplate;         // sentence template

    private int             mAudioOffset           = -1;
    private int             mBookId                = -1;
    /**
     * Fixed at three slots. Only indexes 0 to 2 are valid.
     */
    private int[]           mWordThresholds        = new int[3];
    private List<String[]>  mItems;
    /**
     * Null until set.
     */
    private TestType        mTestType;
    private List<MathematicsAnswer> mAnswers;
    private List<Expression>        mExpressions;

    private LayoutType mLayoutType;
    private int        mPageNumber;
    private int        mTopicNumber;
    private int        mTypeId;

    private String mPageQR;
    private String mInformationUrl;
    private String mInformationName;
    private String mInformationDescr;
    private String mAudioUrl;           // Url of the used audio file
    private int    mInformationFileId;
    private int    mMode;

    /**
     * empty constructor
     */
    public PageElementOld() {
    }

    /**
     * pure constructor
     *
     * @param id       element id
     * @param name     element name
     * @param videoUrl url of the element video
     */
    public PageElementOld(int id, String name, String videoUrl) {
        this();
        mId = id;
        mName = name;
        mVideoUrl = videoUrl;
    }

    /**
     * main constructor
     *
     * @param id       element id
     * @param name     element name
     * @param videoUrl url of the element video
     * @param words    element words
     * @param audioUrl url of the element audio
     */
    public PageElementOld(int id, String name, String videoUrl, String words, String audioUrl) {
        this(id, name, videoUrl);
        mWords = words;
        mAudioUrl = audioUrl;
    }

    public int getId() {
        return mId;
    }

    public void setId(int id) {
        mId = id;
    }

    public String getName() {
        return mName;
    }

    public void setName(String name) {
        mName = name;
    }

    public String getVideoUrl() {
        return mVideoUrl;
    }

    public void setVideoUrl(String videoUrl) {
        mVideoUrl = videoUrl;
    }

    public int getAudioOffset() {
        return mAudioOffset;
    }

    public void setAudioOffset(int audioOffset) {
        mAudioOffset = audioOffset;
    }

    /**
     * False for both a null and an empty video url.
     */
    public boolean hasVideo() {
        return !TextUtils.isEmpty(mVideoUrl);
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

    public void setTopicNumber(int topicNumber) {
        this.mTopicNumber = topicNumber;
    }

    public String getImageUrl() {
        return mImageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.mImageUrl = imageUrl;
    }

    public String getWords() {
        return mWords;
    }

    public void setWords(String words) {
        this.mWords = words;
    }

    public int getTypeId() {
        return mTypeId;
    }

    public void setTypeId(int typeId) {
        this.mTypeId = typeId;
    }

    public int getBookId() {
        return mBookId;
    }

    public void setBookId(int bookId) {
        this.mBookId = bookId;
    }

    @Override
    public String toString() {
        return "PageElement{" +
                "Name=" + mName +
                ", VideoUrl='" + mVideoUrl + '\'' +
                ", AudioOffset='"   + mAudioOffset + '\'' +
                ", Id=" + mId +
                '}';
    }

    /**
     * gets youtube video url code
     *
     * @param url youtube url
     * @return youtube url code or the same url for youku
     */
    public static String getVideoCodeFromUrl(String url) {
        // The url must be non-null, because contains() runs before any empty check. Urls with
        // "youku.com" are returned whole.
        return url.contains("youku.com") ? getYoukuCode(url) : getYoutubeCode(url);
    }

    /**
     * gets the code of the youtube url
     * @param url url
     * @return youtube url code
     */
    private static String getYoutubeCode(String url) {

        String res = "";

        if (!TextUtils.isEmpty(url)) {
            // The last "?v=" wins. pos + 3 skips those three characters, and pos + 9 skips
            // "youtu.be/". Everything after the marker is kept, so "watch?v=abc" gives "abc". If
            // neither marker is found, or the url is empty, the result is "".
            int pos = url.lastIndexOf("?v=");

            if (pos != -1) {
                res = url.substring(pos + 3);
            } else {
                pos = url.lastIndexOf("youtu.be/");

                if (pos != -1) {
                    res = url.substring(pos + 9);
                }
            }
        }

        return res;
    }


    /**
     * just returns the same youku url
     * @param url the youku url
     * @return the same youku url
     */
    private static String getYoukuCode(String url) {
        return url;
    }

    /**
     * gets the identifier comprised of the page QR code and the name of this PageElement.
     *
     * @return The page element's identifier
     */
    public String getIdentifier() {
        // Plain concatenation with no separator. QR "Q7" and name "box" give "Q7box". If no QR
        // code was set, Java string concatenation puts "null" at the front.
        return mPageQR + mName;
    }

    public void setPageQRCode(String qrCode) {
        mPageQR = qrCode;
    }

    public String getInformationUrl() {
        return mInformationUrl;
    }

    public void setInformationUrl(String informationUrl) {
        this.mInformationUrl = informationUrl;
    }

    public String getInformationName() {
        return mInformationName;
    }

    public void setInformationName(String informationName) {
        this.mInformationName = informationName;
    }

    public String getInformationDescription() {
        return mInformationDescr;
    }

    public void setInformationDescription(String informationDescription) {
        this.mInformationDescr = informationDescription;
    }

    public int getInformationFileId() {
        return mInformationFileId;
    }

    public void setInformationFileId(int informationId) {
        this.mInformationFileId = informationId;
    }

    public LayoutType getLayoutType() {
        return mLayoutType;
    }

    public void setLayoutType(LayoutType layoutType) {
        mLayoutType = layoutType;
    }

    public List<MathematicsAnswer> getAnswers() {
        return mAnswers;
    }

    public void setAnswers(List<MathematicsAnswer> answers) {
        mAnswers = answers;
    }

    public String getAudioUrl() {
        return mAudioUrl;
    }

    public void setAudioUrl(String audioUrl) {
        this.mAudioUrl = audioUrl;
    }

    /**
     * An index outside 0 to 2 throws ArrayIndexOutOfBoundsException. The same holds for
     * getWordThreshold.
     */
    public void setWordThreshold(int index, int threshold) {
        mWordThresholds[index] = threshold;
    }

    public int getWordThreshold(int index) {
        return mWordThresholds[index];
    }

    public void setTestType(TestType testType) {
        mTestType = testType;
    }

    public TestType getTestType() {
        return mTestType;
    }

    public String[] getSentenceWords() {
        return mSentenceWords;
    }
    public void setSentenceWords(String[] sentence) {
        this.mSentenceWords = sentence;
    }

    public String getSentence() {
        // Joins with "~", the same separator setSentence splits on, so the two round-trip. The
        // exception is that String.split drops trailing empty words: "a~b~" becomes ["a","b"].
        return mSentenceWords == null ? null : TextUtils.join("~", mSentenceWords);
    }
    /**
     * A null sentence is ignored and the previous words are kept.
     */
    public void setSentence(String sentence) {
        if (sentence != null) {
            this.mSentenceWords = sentence.split("~");
        }
    }

    public String getSentenceTemplate() {
        return mSentenceTemplate;
    }

    public void setSentenceTemplate(String sentenceTemplate) {
        this.mSentenceTemplate = sentenceTemplate;
    }

    public void setTemplateWords(String[] mTemplateWords) {
        this.mTemplateWords = mTemplateWords;
    }

    public String[] getTemplateWords() {
        return mTemplateWords;
    }

    public List<String[]> getItems() {
        // Created on first use, so the result is never null. The list is live, and items are added
        // through it.
        if (mItems == null) {
            mItems = new ArrayList<String[]>();
        }
        return mItems;
    }

    public int getMode() {
        return mMode;
    }

    public void setMode(int mode) {
        this.mMode = mode;
    }

    /**
     * Same lazy creation as getItems. Parsed expressions are appended to this live list.
     */
    public List<Expression> getExpressions() {
        if (mExpressions == null) {
            mExpressions = new ArrayList<Expression>();
        }

        return mExpressions;
    }

    /**
     * Checks if this page element is part of the special element created for sales promo pages
     *
     * @return {@code true} if this page element is part of the special element created for sales
     *         promo pages; {@code false} - otherwise
     */
    public boolean isSalesPromoElement() {
        // Promo mode is stored in the image url field. Setting any other image url clears it. The
        // isEmpty guard is needed because String.contentEquals(null) throws NullPointerException.
        return (!TextUtils.isEmpty(mImageUrl)
        && PROMO_MODE_TAG.contentEquals(mImageUrl));
    }

    /**
     * Marks this page element as special element created for sales promo pages.
     */
    public void setSalesPromoMode() {
        // This overwrites any real image url.
        mImageUrl = PROMO_MODE_TAG;
    }

    /**
     * class to store expression of mathematics test
     *
     */
    public static class Expression implements Serializable {
        public boolean mIsCorrect;

        public String mText;

        static public String expressionsToString(PageElementOld pageElement)
        {
            String result = "";

            if (pageElement != null) {
                for (Expression expression : pageElement.getExpressions())
                {
                    result += expression.mText + "\u01c0";

                    result += expression.mIsCorrect ? "T" : "F";
                    result += "\u01c0";

                    result += "\u01c1";
                }
            }

            return result;
        }
        static public void parseExpressionsFromString(PageElementOld pageElement, String dbItems)
        {
            if (!TextUtils.isEmpty(dbItems) && (pageElement != null))
            {
                String[] expressions = dbItems.split("\u01c1");
                String[] serializedExpression;
                Expression newExpression;

                for (String s : expressions)
                {
                    serializedExpression = s.split("\u01c0");

                    if (serializedExpression.length == 2)
                    {
                        newExpression = new Expression();

                        newExpression.mText = serializedExpression[0];

                        // Anything other than exactly "T" leaves the expression marked false.
                        if (TextUtils.equals("T", serializedExpression[1]))
                        {
                            newExpression.mIsCorrect = true;
                        }

                        pageElement.getExpressions().add(newExpression);
                    }
                }
            }
        }
    }
}
