/*
 * Balloon screen fragment that is built from a topic page through newInstance and adds no
 * button-click handling of its own.
 */
package com.quarevel.bookshelf.fragments;

import com.si.dreamland.dataobjects.TopicPage;
import com.si.dreamland.dataobjects.pageelements.PageElementBase;
import com.si.dreamland.fragments.BalloonFragmentBase;

public class BalloonFragment extends BalloonFragmentBase {
    public static BalloonFragment newInstance(TopicPage page) {
        BalloonFragment fragment = new BalloonFragment();
        fragment.setData(page);
        return fragment;
    }

    /**
     * Returns false for every page element, whatever its type.
     */
    @Override
    protected boolean processButtonClicked(PageElementBase data) {
        return false;
    }
}
