/*
 * Models a video-quest page element whose JSON "hints" array lists words, each with "from" and
 * "to" values and its own video URL; the element counts as empty when it has no hints or when the
 * inherited video URL is empty.
 */
package com.si.dreamland.dataobjects.pageelements;

import android.text.TextUtils;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;

public class PageElementVideoQuest extends PageElementBase{

    @JsonProperty("hints")
    private ArrayList<QuestHint> mItems;
    public List<QuestHint> getItems(){
        if(mItems==null)
            mItems = new ArrayList<QuestHint>();
        return mItems;
    }

    @Override
    public boolean isEmpty() {
        return getItems().size()==0 || TextUtils.isEmpty(getVideoUrl());
    }

    public static class QuestHint{

        @JsonProperty("from")
        public int mShowTime;
        @JsonProperty("to")
        public int mHideTime;

        @JsonProperty("word")
        public String mWord;

        @JsonProperty("video")
        public String mVideoUrl;
    }

}
