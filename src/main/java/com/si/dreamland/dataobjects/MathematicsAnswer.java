package com.si.dreamland.dataobjects;

import java.io.Serializable;

/**
 * Single answer object for table mathematicsanswer in local db
 * Loaded single object should be added to the corresponding container list.
 */
public class MathematicsAnswer implements Serializable {
    private String   mText;
    private String   mImageUrl;                 // Url of image
    private String   mElementIdentifier;        // Identifier of the page element the answer belongs to

    private int      mNumber;                   // number of the answer
    /**
     * -1 until a book is assigned. The empty constructor leaves the other fields null, 0 or false.
     */
    private int      mBookId         = -1;
    private boolean  mCorrect;                  // the flag denoting whether the answer is correct


    /**
     * empty constructor
     */
    public MathematicsAnswer() {
    }

    /**
     * @param correct    whether the answer is correct
     * @param identifier identifier of the page element
     * @param imageUrl   url of the answer image
     * @param number     number of the answer
     */
    public MathematicsAnswer(boolean correct, String identifier, String imageUrl, int number) {
        // An answer built this way has no text. mText stays null.
        init(correct, identifier, imageUrl, null, number);
    }

    /**
     * @param correct    whether the answer is correct
     * @param identifier identifier of the page element
     * @param imageUrl   url of the answer image
     * @param text       text of the answer
     * @param number     number of the answer
     */
    public MathematicsAnswer(boolean correct, String identifier, String imageUrl, String text, int number) {
        init(correct, identifier, imageUrl, text, number);
    }

    /**
     * Shared by both constructors so the assignments live in one place. mBookId is left untouched
     * and stays -1.
     */
    private void init(boolean correct, String identifier, String imageUrl, String text, int number) {
        mCorrect           = correct;
        mElementIdentifier = identifier;
        mImageUrl           = imageUrl;
        mNumber            = number;
        mText              = text;
    }

    public boolean isCorrect() {
        return mCorrect;
    }

    public void setCorrect(boolean correct) {
        mCorrect = correct;
    }

    public String getImageUrl() {
        return mImageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.mImageUrl = imageUrl;
    }

    public int getNumber() {
        return mNumber;
    }

    public void setNumber(int number) {
        this.mNumber = number;
    }

    public String getElementIdentifier() {
        return mElementIdentifier;
    }

    public void setElementIdentifier(String identifier) {
        this.mElementIdentifier = identifier;
    }

    public String getText() {
        return mText;
    }

    public void setText(String mText) {
        this.mText = mText;
    }

    public int getBookId() {
        return mBookId;
    }

    public void setBookId(int mBookId) {
        this.mBookId = mBookId;
    }
}
