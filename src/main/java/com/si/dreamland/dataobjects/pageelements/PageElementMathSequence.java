/*
 * Page element holding a list of single tests from the "tests" key and an int read from
 * "ask_tests". Each test has a display position, a question, an optional video and its own
 * answers, which reuse PageElementMath.MathematicsAnswer. Random display is decided from the
 * inherited type id rather than from JSON. The element counts as empty when there are no tests.
 */
package com.si.dreamland.dataobjects.pageelements;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;

/**
 * class for sequence of mathematics questions.
 */
public class PageElementMathSequence extends PageElementBase {

    @JsonProperty("tests")
    private ArrayList<SingleTest> mItems;

    @JsonProperty("ask_tests")
    private int mSequenceDepth;

    public List<SingleTest> getTests() {
        // Created on demand when "tests" is missing; the getter returns the live list.
        if (mItems == null) {
            mItems = new ArrayList<>();
        }
        return mItems;
    }

    @Override
    public boolean isEmpty() {
        return getTests().size() == 0;
    }

    public int getSequenceDepth() {
        return mSequenceDepth;
    }

    public void setSequenceDepth(int sequenceDepth) {
        this.mSequenceDepth = sequenceDepth;
    }

    /**
     * Of the two type ids the factory maps to this class, only 18 returns true; 20, or the default
     * 0 when no type id was set, returns false.
     */
    public boolean isShowRandomly() {
        return getTypeId() == 18;
    }

    public static class SingleTest {
        @JsonProperty("position")
        private int mDisplayPosition;

        @JsonProperty("question")
        private String mQuestion;

        @JsonProperty("answers")
        private ArrayList<PageElementMath.MathematicsAnswer> mItems;

        @JsonProperty("video")
        private String mVideo;

        /**
         * Created on demand like the outer list, so a test with no "answers" key yields an empty
         * list rather than null.
         */
        public List<PageElementMath.MathematicsAnswer> getAnswers() {
            if (mItems == null) {
                mItems = new ArrayList<>();
            }
            return mItems;
        }

        public String getQuestion() {
            return mQuestion;
        }

        public void setQuestion(String mQuestion) {
            this.mQuestion = mQuestion;
        }

        public int getDisplayPosition() {
            return mDisplayPosition;
        }

        public void setDisplayPosition(int mDisplayPosition) {
            this.mDisplayPosition = mDisplayPosition;
        }

        public String getVideo() {
            return mVideo;
        }
    }
}
