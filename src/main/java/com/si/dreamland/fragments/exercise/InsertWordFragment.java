/*
 * Runs a fill-the-gap exercise. The page element's words are shown shuffled in a source zone, and
 * the sentence template is laid out in a destination zone with its "()" marker replaced by an
 * empty slot. initExerciseViews builds the word and sentence views and adds them to the container;
 * launchExerciseLogic uses those views, so it has to run afterwards, and it registers both zones
 * with DragWordsHelper and installs the drag listener. Dragging or tapping moves a word between
 * zones, and a word landing in the slot triggers checkIsSuccess against the first template word.
 */
package com.si.dreamland.fragments.exercise;

import android.graphics.drawable.GradientDrawable;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.doffman.dragarea.DragArea;
import com.si.dreamland.R;
import com.si.dreamland.dataobjects.pageelements.PageElementBase;
import com.si.dreamland.dataobjects.pageelements.PageElementInsertWord;
import com.si.dreamland.utils.DragWordsHelper;
import com.si.utils.UiUtils;

import java.util.ArrayList;
import java.util.List;

public class InsertWordFragment extends DragWordsFragmentBase {

    private TextView mCorrectWord;
    private View mMovedView;
    private TextView[] mRealParts;
    private View mSpace;

    /**
     * Returns null for any element that is not a PageElementInsertWord.
     */
    public static InsertWordFragment newInstance(PageElementBase element) {
        InsertWordFragment fragment = null;

        if (element instanceof PageElementInsertWord) {
            fragment = new InsertWordFragment();
            fragment.init(element);
        }

        return fragment;
    }

    @Override
    protected void initExerciseViews() {
        WordUtils wordUtils = new WordUtils(getActivity());
        String[] templateWords = ((PageElementInsertWord) getPageElement()).getTemplateWords();

        mTextViewWords = new TextView[templateWords.length];
        int i = 0;
        for (String word: templateWords) {
            TextView textView = wordUtils.createWord(word);
            mTextViewWords[i] = textView;
            // The first template word is the correct answer; it is remembered before the shuffle,
            // so its shown position does not matter.
            if (i == 0) {
                mCorrectWord = textView;
            }
            i++;
        }

        WordUtils.shuffle(mTextViewWords);

        int strokeWidth = getResources().getDimensionPixelSize(R.dimen.sentences_stroke_width);
        for (TextView wordsView: mTextViewWords) {
            GradientDrawable backgroundShape = (GradientDrawable) wordsView.getBackground();
            // Each word gets its own stroke color from nextColor. The cast requires the word
            // layout to use a GradientDrawable shape as its background.
            backgroundShape.setStroke(strokeWidth, wordUtils.nextColor());
        }

        prepareTemplates();

        displayTextViews(mTextViewWords);
    }

    @Override
    protected void launchExerciseLogic() {
        // Both zones span the screen width; the source grows downward and the destination upward,
        // and beforeUpdate sets both base lines to the divider.
        mSourceZone = new DragWordsHelper.LinearZone(mContainer, 0, UiUtils.getScreenWidth(getActivity()), DragWordsHelper.LinearZone.GROW_DOWN);
        InsertWordZone destinationZone = new InsertWordZone(mContainer, 0, UiUtils.getScreenWidth(getActivity()), DragWordsHelper.LinearZone.GROW_UP);
        mDestinationZone = destinationZone;

        for (TextView wordView: mTextViewWords) {
            mSourceZone.getElements().add(wordView);
        }

        mDragWordsHelper.addZone(mSourceZone);
        mDragWordsHelper.addZone(mDestinationZone);

        // The "()" part is hidden, and the space view takes its place in the zone before it is
        // made the template, so setTemplate finds its index. Every other sentence part is disabled
        // so it cannot be dragged.
        for (TextView view: mRealParts) {
            String text = view.getText().toString();
            if (text.equals("()")) {
                view.setVisibility(View.GONE);
                destinationZone.getElements().add(mSpace);
                destinationZone.setTemplate(mSpace);
            } else {
                destinationZone.getElements().add(view);
                mDragWordsHelper.disableElement(view);
            }
        }

        mDestinationZone.reset();
        mDragWordsHelper.setListener(mDragListener);
        mDragWordsHelper.update();
    }

    @Override
    protected boolean checkingCondition() {
        return true;
    }

    @Override
    protected void onFail() {
        // A wrong word is re-enabled and sent back to the source; removeElement on the destination
        // restores the slot and re-enables every word.
        mDragWordsHelper.enableElement(mMovedView);
        mSourceZone.addElement(mMovedView);
        mDestinationZone.removeElement(mMovedView);
    }

    @Override
    protected boolean onSuccess() {
        mDragWordsHelper.disableElement(mMovedView);
        return true;
    }

    @Override
    protected void doFail() {
        super.doFail();
        mDragWordsHelper.disableElement(mMovedView);
    }

    @Override
    protected boolean isSuccess() {
        // Success means the remembered correct word now belongs to the destination zone, wherever
        // the other words are.
        return mDragWordsHelper.getSourceZone(mCorrectWord) == mDestinationZone;
    }

    private DragWordsHelper.IListener mDragListener = new DragWordsHelper.IListener() {
        @Override
        public DragWordsHelper.DragZone onMove(View element) {
            // Compares the dragged view's vertical center (top margin plus half the text height)
            // with the divider's top margin: below the divider goes to the source, at or above it
            // to the destination. For example, divider 400, top margin 380 and text height 60 give
            // 410, so the word goes to the source.
            int dividerY = ((FrameLayout.LayoutParams) mDivider.getLayoutParams()).topMargin;
            int elementY = ((FrameLayout.LayoutParams) element.getLayoutParams()).topMargin + getTextHeight() / 2;
            boolean fromDestinationToSource = elementY > dividerY;

            DragWordsHelper.DragZone zone;
            if (fromDestinationToSource) {
                zone = mSourceZone;
            } else {
                zone = mDestinationZone;
            }

            return zone;
        }

        @Override
        public DragWordsHelper.DragZone onClick(View element) {
            DragWordsHelper.DragZone zone;

            // A tap toggles the word between the two zones.
            if (mDragWordsHelper.getSourceZone(element) == mSourceZone) {
                zone = mDestinationZone;
            } else {
                zone = mSourceZone;
            }

            return zone;
        }

        @Override
        public void onUpdate(View element) {
            if (element != null) {
                // Only a move into the destination records the view and runs the check.
                if (mDragWordsHelper.getSourceZone(element) == mDestinationZone) {
                    mMovedView = element;
                    checkIsSuccess();
                }
            }
        }

        @Override
        public void beforeUpdate(@Nullable View element) {
            // The divider is placed from the source zone's current row count, and then both zones
            // use its top margin as their base line, growing away from it in opposite directions.
            int rows = mSourceZone.getLines().size();
            setupDividerPosition(rows);

            ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) mDivider.getLayoutParams();
            int y = layoutParams.topMargin;
            mDestinationZone.setYBase(y);
            mSourceZone.setYBase(y);
        }
    };

    @Override
    protected void displayTextViews(TextView[] textViews) {
        super.displayTextViews(textViews);

        // Each "()" part is swapped for a newly inflated slot view 80 dp wide; the other parts are
        // added with the default layout params.
        FrameLayout.LayoutParams spaceParams = new FrameLayout.LayoutParams(
                (int) UiUtils.dp2pix(getActivity(), 80),
                FrameLayout.LayoutParams.WRAP_CONTENT);

        for (TextView textView: mRealParts) {
            String text = textView.getText().toString();
            if (text.equals("()")) {
                mSpace = View.inflate(getActivity(), R.layout.item_insert_word_space, null);
                mContainer.addView(mSpace, spaceParams);
                mSpace.setLayoutParams(spaceParams);
            } else  {
                mContainer.addView(textView, getDefaultLayoutParams());
            }
        }

    }

    private void prepareTemplates() {
        PageElementInsertWord element = (PageElementInsertWord) getPageElement();
        String sentence = element.getSentenceTemplate();
        sentence = sentence.trim();
        String[] parts = parseSentenceTemplate(sentence);
        mRealParts = new TextView[parts.length];
        int i = 0;
        for (String part: parts) {
            TextView view = (TextView) View.inflate(getActivity(), R.layout.item_insert_word, null);
            part = part.trim();
            view.setText(part);
            mRealParts[i] = view;
            i++;
        }
    }

    private String[] parseSentenceTemplate(String sentence) {
        sentence = sentence.replace("()", " () ");
        String[] parts = sentence.split(" ");

        List<String> results = new ArrayList<>();

        for (String s: parts) {
            if (!TextUtils.isEmpty(s.trim())) {
                results.add(s);
            }
        }

        return results.toArray(new String[results.size()]);
    }

    /**
     * Destination zone that keeps the slot's index, so an inserted word takes exactly the slot's
     * place in the sentence.
     */
    private class InsertWordZone extends DragWordsHelper.LinearZone {
        private View mTemplate;
        private int mPos;

        public InsertWordZone(DragArea area, int yBase, int width, int growingMethod) {
            super(area, yBase, width, growingMethod);
        }

        /**
         * The template has to be in the element list already; otherwise indexOf gives -1.
         */
        public void setTemplate(View view) {
            mTemplate = view;
            List<View> elements = getElements();
            mPos = elements.indexOf(view);
        }

        /**
         * Swaps the slot for the word, makes the slot invisible and disables every other word, so
         * at most one word fills the gap at a time.
         */
        @Override
        public void addElement(View element) {
            List<View> elements = getElements();
            elements.remove(mTemplate);
            mTemplate.setVisibility(View.INVISIBLE);
            elements.add(mPos, element);

            for (TextView wordView: mTextViewWords) {
                if (wordView != element) {
                    mDragWordsHelper.disableElement(wordView);
                }
            }

            reset();
        }

        /**
         * Undoes addElement: the slot returns, visible, at the same index, and all words become
         * draggable again.
         */
        @Override
        public void removeElement(View element) {
            mTemplate.setVisibility(View.VISIBLE);
            getElements().remove(element);
            getElements().add(mPos, mTemplate);

            for (TextView wordView: mTextViewWords) {
                mDragWordsHelper.enableElement(wordView);
            }

            reset();
        }
    }
}
