/*
 * Dictionary exercise fragment: newInstance stores the topic page, and setViewIds binds the base
 * class's view, layout, drawable and color id fields to this app's resources.
 */
package com.quarevel.bookshelf.fragments;

import com.quarevel.bookshelf.R;
import com.si.dreamland.dataobjects.TopicPage;
import com.si.dreamland.fragments.exercise.DictionaryFragmentBase;

public class DictionaryFragment extends DictionaryFragmentBase {
    public static DictionaryFragment newInstance(TopicPage page){
        DictionaryFragment fragment = new DictionaryFragment();
        // The page is written straight into the inherited field rather than through a setter, and
        // a null page is stored as is.
        fragment.mPage = page;
        return fragment;
    }

    /**
     * Each call reassigns all the id fields from this app's R class. Word groups and single words
     * each get their own item layout, and recording uses separate selectors for the idle and
     * active states.
     */
    @Override
    protected void setViewIds() {
        mExerciseHeaderId = R.id.exercise_header2;
        mLayoutId = R.layout.fragment_exercise;
        mBtnListenId = R.id.exercise_audio;
        mBtnListenImageId = R.id.exercise_audio_image_id;
        mTextViewTopicId = R.id.exercise_theme;
        mTextViewCheckYourselfId = R.id.exercise_btn_listen_caption;
        mImgCheckYourselfId = R.id.exercise_btn_listen_page;
        mElementHeaderContainerId = R.id.page_element;
        mBtnShowVideoId = R.id.btGoToYouTube;
        mImgElementIconId = R.id.ivElementIcon;
        mTextViewElementNameId = R.id.tvText;
        mElementIconContainerId = R.id.ivElementIconContainer;
        mElementContentContainerId  = R.id.exercise_content;
        mWordGroupContentLayoutId = R.layout.item_word_group;
        mTextViewWordEnId = R.id.tvWordEn;
        mTextViewTrancriptionId = R.id.tvTranscription;
        mTextViewWordRuId = R.id.tvWordRu;
        mWordSingleContentLayoutId = R.layout.item_word_single;
        mStubHeaderId = R.id.stubHeader;
        mTextViewWordSingleId = R.id.tvWordSingle;
        mDrawableStopSelectorId = R.drawable.stop_normal;
        mDrawableRecordSelectorId = R.drawable.record_selector;
        mDrawableRecordActiveSelectorId = R.drawable.record_selector_inverted;
        mDrawableAudioSelectorId = R.drawable.listen_page_selector;
        mColorDividerId = R.color.divider_green;
    }
}
