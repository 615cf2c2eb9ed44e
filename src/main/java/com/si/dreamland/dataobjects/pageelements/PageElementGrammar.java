/*
 * Page element holding grammar entries from the "gramm" JSON key. Each entry has a class name and
 * two video URLs, read from "video_wot" and "video_wt". Unlike the other list elements, this one
 * counts as filled only when it holds exactly four entries.
 */
package com.si.dreamland.dataobjects.pageelements;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;

public class PageElementGrammar extends PageElementBase {
    @JsonProperty("gramm")
    private ArrayList<Grammar> mGrammars;

    public List<Grammar> getGrammars() {
        if (mGrammars == null) {
            mGrammars = new ArrayList<>();
        }
        return mGrammars;
    }

    @Override
    public boolean isEmpty() {
        // Any count other than four, such as 3 or 5, makes the element empty.
        return getGrammars().size() != 4;
    }

    public static class Grammar {
        @JsonProperty("class_name")
        public String mClassName;
        @JsonProperty("video_wot")
        public String mVideoNoTeacher;
        @JsonProperty("video_wt")
        public String mVideoWithTeacher;

        /**
         * Jackson needs this no-argument constructor to create entries, because the three-argument
         * one carries no creator annotation.
         */
        public Grammar() {
        }

        public Grammar(String className, String videoNoTeacher, String videoWithTeacher) {
            this.mClassName = className;
            this.mVideoNoTeacher = videoNoTeacher;
            this.mVideoWithTeacher = videoWithTeacher;
        }
    }
}
