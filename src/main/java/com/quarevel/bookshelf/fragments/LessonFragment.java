/*
 * Lesson fragment created from a topic page, with setViewIds supplying its layout and its listen
 * and stop drawables.
 */
package com.quarevel.bookshelf.fragments;

import com.quarevel.bookshelf.R;
import com.si.dreamland.dataobjects.TopicPage;
import com.si.dreamland.fragments.LessonFragmentBase;

public class LessonFragment extends LessonFragmentBase {
    public static LessonFragment newInstance(TopicPage page){
        LessonFragment lessonFragment = new LessonFragment();
        // Topic, page and element list all come from the same page, so a null page throws a
        // NullPointerException here.
        lessonFragment.setData(page.getTopic(), page, page.getElements());
        return lessonFragment;
    }

    @Override
    protected void setViewIds() {
        mLayouId = R.layout.fragment_lesson;
        mDrawableListenTopicId = R.drawable.listen_theme_selector;
        mDrawableListenPageId = R.drawable.listen_page_selector;
        mDrawableStopId = R.drawable.stop_normal;
    }
}
