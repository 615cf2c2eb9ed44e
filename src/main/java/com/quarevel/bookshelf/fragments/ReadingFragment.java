/*
 * Reading exercise fragment: newInstance accepts only reading page elements, and setViewIds
 * supplies the timer, button, container, star and tablet background resources.
 */
package com.quarevel.bookshelf.fragments;

import com.quarevel.bookshelf.R;
import com.si.dreamland.dataobjects.pageelements.PageElementBase;
import com.si.dreamland.dataobjects.pageelements.PageElementReading;
import com.si.dreamland.fragments.exercise.ReadingFragmentBase;

public class ReadingFragment extends ReadingFragmentBase {
    public static ReadingFragment newInstance(PageElementBase data){
        // A non-reading element or null returns null instead of a fragment, and the screen
        // manager's createFragment passes that null on unchanged.
        if(!(data instanceof PageElementReading)){
            return null;
        }
        ReadingFragment fragment = new ReadingFragment();
        fragment.setData((PageElementReading) data);
        return fragment;
    }

    /**
     * Gray and filled star drawables are both supplied, along with a separate clock image and
     * background for tablets.
     */
    @Override
    protected void setViewIds() {
        mLayouId = R.layout.fragment_reading;
        mTextViewTimerId = R.id.txt_timer;
        mTextViewTimerHintId = R.id.txt_timer_hint;
        mBtnStartId = R.id.btn_start;
        mBtnSubmitId = R.id.btn_submit;
        mContainerResultsId = R.id.container_results;
        mContainerWordsId = R.id.container_words;
        mContainerDialogId = R.id.container_dialog;
        mEditWordsId = R.id.edt_words;
        mBtnOkId = R.id.btn_ok;
        mTextViewMessageId = R.id.txt_message;
        mImageClockId = R.id.clock_image;
        mDrawableGrittyClockTabletId = R.drawable.gritty_clock_tablet;
        mDrawableGrayStarId = R.drawable.gray_star;
        mDrawableStarId = R.drawable.star;
        mTabletBgId = R.drawable.balloons_bg_tablet;

    }


}
