/*
 * Shows a sentence's words shuffled below a divider and has the user drag or tap them into a zone
 * above it in the correct order. initExerciseViews builds the shuffled words, and
 * launchExerciseLogic wires both zones to DragWordsHelper, whose update callbacks move the divider
 * and call checkIsSuccess. checkingCondition, isSuccess, onFail and onSuccess decide when the
 * order is checked, whether it is right, how the words return on a mistake, and whether to move to
 * the next sentence. For elements with several sentences, mCurrentSentence selects the one being
 * shown.
 */
package com.si.dreamland.fragments.exercise;

import android.graphics.drawable.GradientDrawable;
import android.support.annotation.Nullable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.si.dreamland.R;
import com.si.dreamland.dataobjects.pageelements.PageElementBase;
import com.si.dreamland.dataobjects.pageelements.PageElementSentence;
import com.si.dreamland.utils.DragWordsHelper;
import com.si.utils.UiUtils;

public class SentenceComposingFragment extends DragWordsFragmentBase {
    private int mCurrentSentence = 0;
    private TextView[] mRightOrderOfTextViews;

    /**
     * Returns null when the element is null or is not a PageElementSentence.
     */
    public static SentenceComposingFragment newInstance(PageElementBase pageElement) {
        SentenceComposingFragment f = null;
        if (pageElement != null && (pageElement instanceof PageElementSentence)) {
            f = new SentenceComposingFragment();
            f.init(pageElement);
        }
        return f;
    }

    @Override
    protected void initExerciseViews() {
        if (getActivity() == null)
            return;

        WordUtils wordUtils = new WordUtils(getActivity());
        PageElementSentence pageElementSentence = (PageElementSentence) getPageElement();
        int index = 0;
        String[] sentence;
        // Elements with several sentences show the one at mCurrentSentence, which onSuccess
        // advances.
        if (pageElementSentence.isManySentences()) {
            sentence = pageElementSentence.getSentences().get(mCurrentSentence);
        } else {
            sentence = pageElementSentence.getSentence();
        }
        mTextViewWords = new TextView[sentence.length];
        mRightOrderOfTextViews = new TextView[sentence.length];
        for (String wordText : sentence) {
            TextView word = wordUtils.createWord(wordText);
            mTextViewWords[index] = word;
            // Both arrays hold the same TextView objects. Only mTextViewWords is shuffled, so
            // mRightOrderOfTextViews keeps the sentence order used by isSuccess.
            mRightOrderOfTextViews[index] = word;
            index++;
        }
        WordUtils.shuffle(mTextViewWords);
        int strokeWidth = getResources().getDimensionPixelSize(R.dimen.sentences_stroke_width);
        for (TextView tv : mTextViewWords) {
            // Expects each word's background to be a GradientDrawable, and gives each one the next
            // stroke color.
            GradientDrawable d = (GradientDrawable) tv.getBackground();
            d.setStroke(strokeWidth, wordUtils.nextColor());
        }

        displayTextViews(mTextViewWords);
    }

    @Override
    protected void launchExerciseLogic() {
        mSourceZone = new DragWordsHelper.LinearZone(mContainer, 0, UiUtils.getScreenWidth(getActivity()), DragWordsHelper.LinearZone.GROW_DOWN);
        mDestinationZone = new DragWordsHelper.LinearZone(mContainer, 0, UiUtils.getScreenWidth(getActivity()), DragWordsHelper.LinearZone.GROW_UP);

        // Every word starts in the source zone.
        for (View view : mTextViewWords)
            mSourceZone.getElements().add(view);

        mDragWordsHelper.addZone(mSourceZone);
        mDragWordsHelper.addZone(mDestinationZone);
        mDragWordsHelper.setListener(new DragWordsHelper.IListener() {
            @Override
            public DragWordsHelper.DragZone onMove(View view) {
                // Compares the vertical middle of the dragged word with the divider's top margin:
                // a word below the divider belongs to the source zone, and one above it to the
                // destination.
                int dividerYPos = ((FrameLayout.LayoutParams) mDivider.getLayoutParams()).topMargin;
                int viewYPos = ((FrameLayout.LayoutParams) view.getLayoutParams()).topMargin + (getTextHeight() / 2);
                return (viewYPos > dividerYPos) ? mSourceZone : mDestinationZone;
            }

            @Override
            public DragWordsHelper.DragZone onClick(View view) {
                // A tap moves a word to whichever zone it is not in.
                return (mDragWordsHelper.getSourceZone(view) == mSourceZone) ? mDestinationZone : mSourceZone;
            }

            @Override
            public void onUpdate(View element) {
                if (element != null) {
                    checkIsSuccess();
                }
            }

            @Override
            public void beforeUpdate(@Nullable View element) {
                // The divider moves with the number of lines in the source zone, and both zones
                // take its y position as their base.
                setupDividerPosition(mSourceZone.getLines().size());
                int dividerY = ((ViewGroup.MarginLayoutParams) mDivider.getLayoutParams()).topMargin;
                mSourceZone.setYBase(dividerY);
                mDestinationZone.setYBase(dividerY);
            }
        });
        mDragWordsHelper.update();
    }

    @Override
    protected boolean checkingCondition() {
        return mDestinationZone.getElements().size() == mTextViewWords.length;
    }

    @Override
    protected void onFail() {
        // Moves every placed word back to the source zone, starting from the last one, then
        // empties and resets the destination.
        for (int i = mDestinationZone.getElements().size() - 1; i >= 0; i--) {
            View element = mDestinationZone.getElements().get(i);
            mSourceZone.addElement(element);
        }
        mDestinationZone.getElements().clear();
        mDestinationZone.reset();
    }

    @Override
    protected boolean onSuccess() {
        PageElementSentence pageElementSentence = (PageElementSentence)getPageElement();
        if (pageElementSentence.isManySentences()) {
            // With 3 sentences, the first success sets the index to 1, which is less than 3, so
            // the next sentence loads after 1500 ms and false is returned. After the third, the
            // index is 3 and true is returned.
            mCurrentSentence++;
            if (mCurrentSentence < pageElementSentence.getSentences().size()) {
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        hideResultContainer();
                        clearAndStartExercise(true);
                    }
                }, 1500);
                return false;
            }
        }
        return true;
    }

    @Override
    protected boolean isSuccess() {
        // Compares the text position by position rather than the view objects, so repeated words
        // in a sentence match in either order. The destination is indexed up to the word count,
        // which needs every word placed, as checkingCondition tests.
        for (int i = 0; i < mTextViewWords.length; i++) {
            String rightWord = mRightOrderOfTextViews[i].getText().toString();
            String droppedWord = ((TextView) mDestinationZone.getElements().get(i)).getText().toString();
            if (!rightWord.equals(droppedWord)) {
                return false;
            }
        }
        return true;
    }
}
