/*
 * Page element holding a mode number and a list of match items, both filled from JSON by Jackson.
 * The two constants name mode values 1 and 2, but the int field accepts any value. The element
 * counts as empty when the item list has no entries.
 */
package com.si.dreamland.dataobjects.pageelements;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;

public class PageElementMatchPair extends PageElementBase {
    public static final int MATCH_WORD = 1;
    public static final int COMPLETE_SENTENCE = 2;

    @JsonProperty("mode")
    private int mMode;
    /**
     * Read from "items"; getItems creates an empty list when the key was missing and returns the
     * live list.
     */
    @JsonProperty("items")
    private ArrayList<MatchItem> mItems;

    public List<MatchItem> getItems() {
        if (mItems == null) {
            mItems = new ArrayList<>();
        }
        return mItems;
    }

    @Override
    public boolean isEmpty() {
        return getItems().size() == 0;
    }

    public int getMode() {
        return mMode;
    }

    public void setMode(int mode) {
        mMode = mode;
    }

    /**
     * Its public fields are filled by Jackson from the "word", "word1", "word2" and "img" keys;
     * any of them can be null.
     */
    public static class MatchItem {
        @JsonProperty("word")
        public String mWord;
        @JsonProperty("word1")
        public String mWord1;
        @JsonProperty("word2")
        public String mWord2;
        @JsonProperty("img")
        public String mImage;
    }
}
