/*
 * Reading test element: Jackson fills a test type id and three star thresholds from the timer_*
 * keys. getTestType maps the id to an enum, and getWordThreshold picks one threshold by a
 * zero-based star index.
 */
package com.si.dreamland.dataobjects.pageelements;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Reading test element with word thresholds per star.
 */
public class PageElementReading extends PageElementBase {

    public enum TestType {
        TEST_SPEED(0), TEST_WORDS_COUNT(1);

        private int mId;

        TestType(int id) {
            this.mId = id;
        }

        /**
         * Searches the values in order and returns null for an id that matches none, such as 5.
         * Callers of getTestType must therefore handle null.
         */
        public static TestType get(int id) {
            for (TestType type : TestType.values()) {
                if (type.getId() == id) {
                    return type;
                }
            }
            return null;
        }

        public int getId() {
            return mId;
        }
    }

    @JsonProperty("timer_type")
    private int mType;
    @JsonProperty("timer_1star")
    private int mTimer1Star;
    @JsonProperty("timer_2star")
    private int mTimer2Star;
    @JsonProperty("timer_3star")
    private int mTimer3Star;

    public TestType getTestType() {
        return TestType.get(mType);
    }

    /**
     * The star index is zero-based: 0 returns timer_1star, 1 returns timer_2star and 2 returns
     * timer_3star. Any other index, such as 3 or -1, returns 0.
     */
    public int getWordThreshold(int stars) {
        int value = 0;
        switch (stars) {
            case 0:
                value = mTimer1Star;
                break;
            case 1:
                value = mTimer2Star;
                break;
            case 2:
                value = mTimer3Star;
                break;
        }
        return value;
    }
}
