package com.quarevel.bookshelf.fragments;

import com.si.dreamland.dataobjects.TopicPage;
import com.si.dreamland.dataobjects.pageelements.PageElementBase;
import com.si.dreamland.fragments.BalloonFragmentBase;

public class BalloonFragment extends BalloonFragmentBase {
    public static BalloonFragment newInstance(TopicPage page) {
        BalloonFragment lessonFragment = new BalloonFragment();
        lessonFragment.setData(page);
        return lessonFragment;
    }

    @Override
    protected boolean processButtonClicked(PageElementBase data) {
        return false;
    }
}
