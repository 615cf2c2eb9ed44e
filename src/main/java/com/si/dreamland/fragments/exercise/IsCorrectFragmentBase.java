/*
 * A landscape yes/no quiz screen that shows a page element's expressions one at a time and asks
 * whether each one is correct. The correct button for the current expression is marked with a tag,
 * and the click listener checks that tag to decide between a "fine" and a "repeat" result dialog.
 * The dialog's hide callback loads the next expression. After the last expression, the answered
 * flag makes onResume show the final result again instead of reloading a question.
 */
package com.si.dreamland.fragments.exercise;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.si.dreamland.R;
import com.si.dreamland.dataobjects.pageelements.PageElementBase;
import com.si.dreamland.dataobjects.pageelements.PageElementExpression;
import com.si.dreamland.fragments.NavigationFragment;
import com.si.dreamland.utils.BooksManager;
import com.si.dreamland.view.ExerciseResultDialog;

public class IsCorrectFragmentBase extends NavigationFragment {

    private PageElementExpression mPageElement;
    private VerifyClickListener mClickListener = new VerifyClickListener();
    private View mBtnYes;
    private View mBtnNo;
    private TextView mQuestionText;
    private ExerciseResultDialog mResultDialog = new ExerciseResultDialog();
    private boolean mAnswered;
    private int mCurrentExpression;

    /**
     * Returns null unless the element is a PageElementExpression. The element is kept only in a
     * field, so a fragment built with the public constructor has none, and onCreateView then
     * leaves the buttons unset.
     */
    public static IsCorrectFragmentBase newInstance(PageElementBase pageElement) {
        IsCorrectFragmentBase fragment = null;
        if (pageElement != null && pageElement instanceof PageElementExpression) {
            fragment = new IsCorrectFragmentBase();
            fragment.mPageElement = (PageElementExpression) pageElement;
        }
        return fragment;
    }

    public IsCorrectFragmentBase() {
        setOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
    }
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        BooksManager.getInstance().setAppLocaleToCurrentBook(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_is_correct_exercise,container,false);
        if (mPageElement != null) {
            setBgForTablet(view, R.drawable.quarevel_bg_landscape_tablet);
            initExercise(inflater, view);
        }
        return view;
    }
    @Override
    public void onPause() {
        // Pauses the result dialog before the fragment itself pauses.
        mResultDialog.onPause();
        super.onPause();

    }
    @Override
    public void onResume() {
        super.onResume();
        // Once every expression has been answered, resuming shows the completed result again.
        // Otherwise it reapplies the current expression's text and button tags.
        if (mAnswered) {
            mResultDialog.showResult(getActivity(), BooksManager.getInstance().getLocalizedStr(getContext(), R.string.fine), true);
        } else {
            initCurrentExpression();
        }

    }

    private void initExercise(LayoutInflater inflater, View view) {
        mBtnYes = view.findViewById(R.id.button_yes);
        GradientDrawable backgroundGradient = (GradientDrawable)mBtnYes.getBackground();
        int strokeWidth = getResources().getDimensionPixelSize(R.dimen.sentences_stroke_width);
        backgroundGradient.setStroke(strokeWidth, getActivity().getResources().getColor(R.color.green_light_overlay));
        mBtnYes.setOnClickListener(mClickListener);

        mBtnNo = view.findViewById(R.id.button_no);
        backgroundGradient = (GradientDrawable)mBtnNo.getBackground();
        backgroundGradient.setStroke(strokeWidth, getActivity().getResources().getColor(R.color.red_overlay));
        mBtnNo.setOnClickListener(mClickListener);

        mQuestionText = (TextView)view.findViewById(R.id.txt_question);
        backgroundGradient = (GradientDrawable)mQuestionText.getBackground();
        backgroundGradient.setStroke(strokeWidth, getActivity().getResources().getColor(R.color.orange_overlay));

        // Starts again from the first expression each time the view is created.
        mCurrentExpression = 0;
        initCurrentExpression();
        // Reloads the current expression only when the dialog reports part as false on hiding.
        // Because the index was already advanced on a correct click, this shows the next question.
        mResultDialog.setListener(new ExerciseResultDialog.IResultDialogListener() {
            @Override
            public void onDialogHide(boolean part) {
                if (!part) {
                    initCurrentExpression();
                }
            }
        });
    }

    private void initCurrentExpression() {
        if (mPageElement != null && mCurrentExpression < mPageElement.getExpressions().size()) {
            // Exactly one button gets a non-null tag, the one matching the right answer. For an
            // expression marked incorrect, No is tagged TRUE and Yes is cleared, so a click on Yes
            // counts as wrong.
            if (mPageElement.getExpressions().get(mCurrentExpression).mIsCorrect) {
                mBtnYes.setTag(Boolean.TRUE);
                mBtnNo.setTag(null);
            } else {
                mBtnNo.setTag(Boolean.TRUE);
                mBtnYes.setTag(null);
            }
            mQuestionText.setText(mPageElement.getExpressions().get(mCurrentExpression).mText);
        } else {
            // Reached when there is no page element or the index has passed the end of the list.
            // The screen is left unchanged.
            Log.e("Error","Error in logic");
        }
    }

    private class VerifyClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // A non-null tag means the tapped button matches the current expression's answer.
            if (v.getTag() != null) {
                // The index is advanced before the comparison. With three expressions, a correct
                // third click makes it 3, which equals the size, so the completed branch runs.
                mCurrentExpression++;
                if (mCurrentExpression < mPageElement.getExpressions().size()) {
                    //not completed
                    mResultDialog.showResult(getActivity(), BooksManager.getInstance().getLocalizedStr(getContext(), R.string.fine), false);
                } else {
                    //completed
                    mAnswered = true;
                    mResultDialog.showResult(getActivity(), BooksManager.getInstance().getLocalizedStr(getContext(), R.string.fine), true);
                }
            } else {
                // A wrong answer keeps the index, so the same expression stays on screen to be
                // tried again.
                mResultDialog.showResult(getActivity(), BooksManager.getInstance().getLocalizedStr(getContext(), R.string.repeat), false);
            }
        }
    }
}
