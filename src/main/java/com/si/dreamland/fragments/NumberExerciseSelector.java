/*
 * Lets the user open an exercise of a page by typing its number. The editor's Go action, an Enter
 * key press or the open button all call openExercise. That method parses the text as an integer
 * and takes the first page element whose id equals it. On a match it hides the keyboard, puts the
 * element on the edit field as its tag and passes the field to a BalloonClickListener, which does
 * the opening. On bad input or no match it shows a toast, selects the text again and reopens the
 * keyboard.
 */
package com.si.dreamland.fragments;

import android.os.Bundle;
import android.text.Editable;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.si.dreamland.R;
import com.si.dreamland.dataobjects.TopicPage;
import com.si.dreamland.dataobjects.pageelements.PageElementBase;
import com.si.utils.UiUtils;

public class NumberExerciseSelector extends BalloonFragmentBase {
    private EditText mExerciseEdt;
    /**
     * openExercise calls this with the edit field as the clicked view, tagged with the element it
     * found.
     */
    private BalloonClickListener mExerciseOpener = new BalloonClickListener();

    public static NumberExerciseSelector newInstance(TopicPage page) {
        NumberExerciseSelector numberExerciseSelector = new NumberExerciseSelector();
        numberExerciseSelector.setData(page);
        return numberExerciseSelector;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView =  super.onCreateView(inflater, container, savedInstanceState);

        mExerciseEdt = (EditText) rootView.findViewById(R.id.exercise_number_edit);
        mExerciseEdt.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Handles the Go action or an Enter key-down; returning true consumes the event,
                // while any other action returns false and is left to the system.
                if(actionId == EditorInfo.IME_ACTION_GO ||
                        (event != null && event.getAction() == KeyEvent.ACTION_DOWN && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
                    openExercise();
                    return true;
                }
                return false;
            }
        });
        rootView.findViewById(R.id.exercise_open_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openExercise();
            }
        });

        // The text is selected and the keyboard shown as soon as the view is created.
        showKeyboardAndSelectText();
        return rootView;
    }

    @Override
    protected boolean processButtonClicked(PageElementBase buttonData) {
        return false;
    }

    /**
     * Together with getMaxBalloons returning 0, no balloons are created on this screen.
     */
    @Override
    protected void initBalloons() {
        //no balloons
    }

    @Override
    protected int getMaxBalloons() {
        return 0;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_number_exercise_selection;
    }

    private void openExercise() {
        Editable exNumber;
        int exerciseNum;

        try {
            exNumber = mExerciseEdt.getEditableText();
            // Any parse failure goes to the error path: "" and "a" fail, and so does " 12" because
            // parseInt rejects whitespace, while "007" parses to 7.
            exerciseNum = Integer.parseInt(exNumber.toString());
        } catch (Exception ex) {
            ex.printStackTrace();
            processError(R.string.error_incorrect_ex_number);
            return;
        }

        PageElementBase exercise = null;
        // Ids are compared in list order and the first match wins, so a later element with a
        // duplicate id is never opened.
        for (PageElementBase element : getPage().getElements()) {
            if (element.getId() == exerciseNum) {
                exercise = element;
               break;
            }
        }

        if (exercise == null)
            processError(R.string.error_ex_not_found);
        else {
            // The keyboard is hidden before the exercise opens, so it does not stay over the next
            // screen.
            UiUtils.forceHideKeyboard(getContext(), mExerciseEdt);
            mExerciseEdt.setTag(exercise);
            mExerciseOpener.onClick(mExerciseEdt);
        }
    }

    /**
     * Shows the message, then selects the text and reopens the keyboard so the user can type a new
     * entry at once.
     */
    private void processError(int errorMsgId) {
        Toast.makeText(getContext(), getText(errorMsgId), Toast.LENGTH_SHORT).show();
        showKeyboardAndSelectText();
    }

    private void showKeyboardAndSelectText() {
        //select all text
        mExerciseEdt.setSelection(0, mExerciseEdt.getEditableText().toString().length());

        UiUtils.forceShowKeyboard(getContext(), mExerciseEdt);
    }
}
