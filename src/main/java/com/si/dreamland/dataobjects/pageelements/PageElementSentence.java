/*
 * Sentence element with two JSON inputs: a single sentence from "sentence", given as word objects,
 * and an optional list of sentences from "sentences", each a string array. getSentence flattens
 * the single sentence into a cached array. isEmpty looks only at the single sentence, while
 * isManySentences looks only at the list.
 */
package com.si.dreamland.dataobjects.pageelements;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * for Say sentence type.
 */
public class PageElementSentence extends PageElementBase {
    @JsonProperty("sentence")
    private ArrayList<Word> mSentence;
    @JsonProperty("sentences")
    private ArrayList<String[]> mSentences;
    private String[] mSentenceWords;
    private String[] mSentenceArray;

    public PageElementSentence() {
    }

    public PageElementSentence(int id, String name, String url) {
        super(id, name, url);
    }

    public List<String[]> getSentences() {
        if (mSentences == null) {
            mSentences = new ArrayList<>();
        }
        return mSentences;
    }

    /**
     * The array is built on the first call and then reused. Later changes to the word list are not
     * reflected, and edits made by callers to the returned array persist.
     */
    public String[] getSentence() {
        if (mSentenceArray == null) {
            // A missing "sentence" key gives a zero-length array rather than null.
            int count = mSentence == null ? 0 : mSentence.size();
            mSentenceArray = new String[count];
            for (int i = 0; i < count; i++) {
                mSentenceArray[i] = mSentence.get(i).mWord;
            }
        }
        return mSentenceArray;
    }

    public boolean isManySentences() {
        return getSentences().size() != 0;
    }

    @Override
    public boolean isEmpty() {
        // A non-empty "sentences" list alone does not make the element non-empty.
        return mSentence == null || mSentence.size() == 0;
    }

    private static class Word implements Serializable {
        @JsonProperty("word")
        public String mWord;
    }

    public void setSentenceWords(String[] mSentenceWords) {
        this.mSentenceWords = mSentenceWords;
    }
}
