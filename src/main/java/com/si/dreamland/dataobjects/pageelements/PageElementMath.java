/*
 * Page element holding a layout type and a list of answers, filled from JSON. The layout is stored
 * as the raw int from "layout_type" and turned into the LayoutType enum on every read, so any
 * unknown value shows up as COLUMN. Answers come from "results" as MathematicsAnswer objects.
 * PageElementMathSequence reuses that class for its questions. The element counts as empty when
 * there are no answers.
 */
package com.si.dreamland.dataobjects.pageelements;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class PageElementMath extends PageElementBase {
    /**
     * Maps the JSON layout ids to enum values: 1 to COLUMN and 2 to GRID.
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
         * Any id other than 1 or 2, including the int default 0 when "layout_type" is missing,
         * gives COLUMN.
         */
        public static LayoutType makeById(int id) {
            LayoutType type = COLUMN;
            switch (id) {
                case 1:
                    type = COLUMN;
                    break;
                case 2:
                    type = GRID;
                    break;
            }
            return type;
        }
    }

    public static final int MATCH_WORD = 1;
    public static final int COMPLETE_SENTENCE = 2;

    @JsonProperty("layout_type")
    private int mLayoutType;
    @JsonProperty("results")
    private ArrayList<MathematicsAnswer> mItems;

    public List<MathematicsAnswer> getAnswers() {
        if (mItems == null) {
            mItems = new ArrayList<>();
        }
        return mItems;
    }

    @Override
    public boolean isEmpty() {
        return getAnswers().size() == 0;
    }

    public LayoutType getLayoutType() {
        return LayoutType.makeById(mLayoutType);
    }

    /**
     * Stores the enum's id; a null type throws NullPointerException.
     */
    public void setLayoutType(LayoutType type) {
        mLayoutType = type.getVal();
    }

    /**
     * Implements Serializable so that answer lists can go through Java serialization together with
     * the Serializable element that holds them.
     */
    public static class MathematicsAnswer implements Serializable {
        @JsonProperty("number")
        private String mNumber;
        @JsonProperty("correct")
        private int mCorrect;
        @JsonProperty("test_text")
        private String mText;
        @JsonProperty("link_img")
        private String mImageUrl;

        public MathematicsAnswer() {
            // all fields are filled by JSON Mapper
        }

        /**
         * The parameter order (correct, image, text, number) differs from the field order, so take
         * care with positional calls.
         */
        public MathematicsAnswer(int correct, String imgLink, String text, String number) {
            this.mCorrect = correct;
            this.mImageUrl = imgLink;
            this.mText = text;
            this.mNumber = number;
        }

        /**
         * Only the value 1 counts as correct; 0, 2 or any other value gives false.
         */
        public boolean isCorrect() {
            return mCorrect == 1;
        }

        public String getImageUrl() {
            return mImageUrl;
        }

        public void setImageUrl(String mImageUrl) {
            this.mImageUrl = mImageUrl;
        }

        public String getNumber() {
            return mNumber;
        }

        public void setNumber(String mNumber) {
            this.mNumber = mNumber;
        }

        public String getText() {
            return mText;
        }

        public void setText(String mText) {
            this.mText = mText;
        }
    }
}
