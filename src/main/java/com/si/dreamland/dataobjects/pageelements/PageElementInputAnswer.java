/*
 * Page element holding a question and an answer, mapped from the "question" and "answer" JSON keys
 * or set through setters. It counts as empty unless both are present.
 */
package com.si.dreamland.dataobjects.pageelements;

import android.text.TextUtils;

import com.fasterxml.jackson.annotation.JsonProperty;

public class PageElementInputAnswer extends PageElementBase {
    @JsonProperty("question")
    private String mQuestion;
    @JsonProperty("answer")
    private String mAnswer;

    @Override
    public boolean isEmpty() {
        // Null and "" are treated alike; either field missing makes the element empty.
        return TextUtils.isEmpty(mAnswer) || TextUtils.isEmpty(mQuestion);
    }

    public String getQuestion() {
        return mQuestion;
    }

    public String getAnswer() {
        return mAnswer;
    }

    public void setQuestion(String mQuestion) {
        this.mQuestion = mQuestion;
    }

    public void setAnswer(String mAnswer) {
        this.mAnswer = mAnswer;
    }
}
