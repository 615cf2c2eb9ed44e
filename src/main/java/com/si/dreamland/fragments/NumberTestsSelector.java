/*
 * Lets the user open a test of a page by typing its name. The editor's Go action, an Enter key
 * press or the open button all call openExercise. That method takes the first page element whose
 * name equals the typed text exactly. On a match it hides the keyboard, puts the element on the
 * edit field as its tag and passes the field to a BalloonClickListener to open it. With no match
 * it shows a toast, selects the text again and reopens the keyboard.
 */
package com.si.dreamland.fragments;

import android.os.Bundle;
import android.text.TextUtils;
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

public class NumberTestsSelector extends BalloonFragmentBase {
    private EditText mExerciseEdt;
    /**
     * openExercise calls this with the edit field as the clicked view, tagged with the element it
     * found.
     */
    private BalloonClickListener mExerciseOpener = new BalloonClickListener();

    public static NumberTestsSelector newInstance(TopicPage page) {
        NumberTestsSelector numberTestsSelector = new NumberTestsSelector();
        numberTestsSelector.setData(page);

        return numberTestsSelector;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView =  super.onCreateView(inflater, container, savedInstanceState);

        mExerciseEdt = (EditText) rootView.findViewById(R.id.exercise_number_edit);
        mExerciseEdt.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Handles the Go action or an Enter key-down; returning true consumes the event,
                // while any other action returns false.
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

    @Override
    protected int getMaxBalloons() {
        return 0;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_number_tests_selection;
    }

    private void openExercise() {
        // The text is compared untrimmed and case-sensitive, so "Test 1" matches neither "test 1"
        // nor "Test 1 "; empty text matches nothing and goes to the error path.
        String exName = mExerciseEdt.getEditableText().toString();
        PageElementBase exercise = null;

        // Elements are checked in list order and the first equal name wins.
        for (PageElementBase element : getPage().getElements()) {
            if (!TextUtils.isEmpty(exName) && exName.contentEquals(element.getName())) {
                exercise = element;
               break;
            }
        }

        if (exercise == null)
            processError(R.string.error_ex_not_found);
        else {
            // The keyboard is hidden before the test opens, so it does not stay over the next
            // screen.
            UiUtils.forceHideKeyboard(getContext(), mExerciseEdt);
            mExerciseEdt.setTag(exercise);
            mExerciseOpener.onClick(mExerciseEdt);
        }
    }

    /**
     * Shows the message, then selects the text and reopens the keyboard so a corrected name can be
     * typed at once.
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
