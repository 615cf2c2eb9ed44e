/*
 * Page element for a sentence template, read from "text", and a word list, read from "words". The
 * template marks the blank with "()". isEmpty accepts the element only when every word is
 * non-empty and the template holds exactly one marker.
 */
package com.si.dreamland.dataobjects.pageelements;

import android.text.TextUtils;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Page element for inserting word in the phrase.
 */
public class PageElementInsertWord extends PageElementBase {
    public static final String EMPTY_MARKER = "()";
    @JsonProperty("text")
    private String mSentenceTemplate;
    @JsonProperty("words")
    private String[] mTemplateWords;

    public String getSentenceTemplate() {
        return mSentenceTemplate;
    }

    public String[] getTemplateWords() {
        return mTemplateWords;
    }

    @Override
    public boolean isEmpty() {
        // Starts as true so that each early return reports the element as empty.
        boolean result = true;
        if (getTemplateWords() == null || getTemplateWords().length == 0) {
            return result;
        }
        for (String word : getTemplateWords()) {
            if (TextUtils.isEmpty(word)) return result;
        }
        if (TextUtils.isEmpty(getSentenceTemplate()) || !getSentenceTemplate().contains(EMPTY_MARKER)) {
            result = true; // no template
        } else {
            String sentence = getSentenceTemplate().replace(EMPTY_MARKER, "");
            int markersCount = 1;
            // Removing every marker shortens the template by 2 per marker, and more than one
            // marker counts as empty. For example, "I () home" shortens by 2, which is not > 2, so
            // it is not empty; "() and ()" shortens by 4, which is > 2, so it is empty.
            result = ((getSentenceTemplate().length() - sentence.length()) > markersCount * EMPTY_MARKER.length());
        }
        return result;
    }

}
