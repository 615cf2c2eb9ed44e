/*
 * Page element that holds a Jackson-filled list of expressions read from the "expr" key. Each
 * expression has text and a correctness flag. The element counts as empty when the list has no
 * entries.
 */
package com.si.dreamland.dataobjects.pageelements;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;

/**
 * Page element expression.
 */
public class PageElementExpression extends PageElementBase {
    @JsonProperty("expr")
    private ArrayList<Expression> mExpressions;

    public List<Expression> getExpressions() {
        // Jackson leaves the field null when "expr" is missing, so the getter creates the list on
        // demand. The returned list is the live field, so changes made by callers change the
        // element.
        if (mExpressions == null) {
            mExpressions = new ArrayList<>();
        }
        return mExpressions;
    }

    @Override
    public boolean isEmpty() {
        return getExpressions().size() == 0;
    }

    public static class Expression {
        @JsonProperty("text")
        public String mText;
        @JsonProperty("is_correct")
        public boolean mIsCorrect;
    }
}
