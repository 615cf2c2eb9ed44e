/*
 * Shows one question of a tests sequence with a text field and reports whether the typed answer is
 * correct. newInstance builds the fragment only for a PageElementTestsSequence paired with a
 * SingleTest subtest, and setCallback supplies the ISequenceCallback that receives each verdict. A
 * tap on the submit area or the keyboard's done or enter key runs checkAnswer. checkAnswer rejects
 * empty input, hides the keyboard, asks the subtest whether the text is correct and passes that
 * boolean up. The speech listener methods put recognized phrases into the same field and check
 * them after a short delay, but the strategy installed here is DisabledVoiceStrategy, so the
 * recognizer lifecycle calls do nothing.
 */
package com.si.dreamland.fragments.exercise;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.speech.SpeechRecognizer;
import android.support.annotation.NonNull;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.si.dreamland.R;
import com.si.dreamland.dataobjects.pageelements.PageElementBase;
import com.si.dreamland.dataobjects.pageelements.PageElementTestsSequence;
import com.si.dreamland.fragments.NavigationFragment;
import com.si.dreamland.fragments.exercise.sequences.ISequenceCallback;
import com.si.dreamland.utils.AppSettings;
import com.si.dreamland.utils.BooksManager;
import com.si.dreamland.utils.DialogUtils;
import com.si.dreamland.utils.speech.SpeechRecognizingUtils;
import com.si.dreamland.view.FixedScrollView;
import com.si.utils.UiUtils;

import java.util.List;
import java.util.Timer;

public class InputAnswerFragment extends NavigationFragment implements ISequenceCallback, SpeechRecognizingUtils.ISpeechListener {
    private static final String TAG = InputAnswerFragment.class.getSimpleName();

    public static final boolean ENABLE_VOICE = false;
    public static final String SPEECH_RECOGNITION_LANG = "ru-RU";

    /**
     * Used both as the length of the hint fade-out and as the wait before opening the keyboard or
     * checking a voice answer, so the keyboard opens once the fade has finished.
     */
    private static final long KEYBOARD_ANIM_DELAY = 350;
    private static final long DIALOG_AUTOCLOSE_TIMEOUT = 1500;
    /**
     * Upper bound on the choices offered in the voice-result dialog; for example, five candidates
     * are cut to the first two.
     */
    private static final int MAX_VOICE_RESULTS = 2;

    private ViewGroup mRootView;
    /**
     * Receives every verdict through processAnswer, which calls it without a null check, so
     * setCallback has to run before the user can submit.
     */
    private ISequenceCallback mSequenceCallback;
    private PageElementTestsSequence mElement;
    private PageElementTestsSequence.IMetaTestInfo mCurrentSubtest;

    // Views
    private TextView mTextTitle;
    private EditText mAnswerEdit;
    private TextView mProgressText;
    private View mHintContainer;
    private View mInputExerciseView;
    private View mAudioHint;
    private View mSpeechButton;

    // Helpers
    private DefaultVoiceStrategy mVoiceRecognitionStrategy;

    private Timer mDialogTimer;
    private Dialog mMessageDialog;
    private Dialog mPossibleAnswersDialog;
    private boolean mReturnFromError;
    /**
     * Set once a matching partial result has already been submitted, so the final onResults for
     * the same utterance is ignored; onSpeechStart clears it for each new utterance.
     */
    private boolean mGotResultFromPartial = false;

    /**
     * Returns null unless element is a PageElementTestsSequence and subtest is a SingleTest, so
     * callers must handle a null result.
     */
    public static InputAnswerFragment newInstance(PageElementBase element, PageElementTestsSequence.IMetaTestInfo subtest) {
        InputAnswerFragment answerFragment = null;

        if (element != null && element instanceof PageElementTestsSequence &&
                subtest != null && subtest instanceof PageElementTestsSequence.SingleTest)
        {
            answerFragment = new InputAnswerFragment();
            answerFragment.mCurrentSubtest = subtest;
            answerFragment.mElement = (PageElementTestsSequence)element;
        }

        return answerFragment;
    }

    public InputAnswerFragment setCallback(ISequenceCallback callback) {
        mSequenceCallback = callback;
        return this;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        BooksManager.getInstance().setAppLocaleToCurrentBook(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View res;

        // Without initialized settings or a subtest, an empty frame is returned and neither the
        // view fields nor the voice strategy are set, which is why onResume and onPause check the
        // strategy for null.
        if (AppSettings.isInitialized() && mCurrentSubtest != null) {

            mRootView = (ViewGroup) inflater.inflate(R.layout.fragment_input_answer_layout, container, false);
            mInputExerciseView = mRootView.findViewById(R.id.input_exercise_container);

            MathematicsFragmentBase.adjustTitle(getActivity(),
                    (FixedScrollView) mRootView.findViewById(R.id.title_container), 700, 46, 500);
            // shiftTitle reads views from mRootView, so it can only run after the inflate above.
            shiftTitle();

            mTextTitle = (TextView) mRootView.findViewById(R.id.txt_title);

            mProgressText = (TextView) mRootView.findViewById(R.id.txt_progress);
            mProgressText.setVisibility(View.VISIBLE);

            mHintContainer = mRootView.findViewById(R.id.hint_container);
            // Tapping the hint fades it out and opens the keyboard after the same delay as the
            // fade.
            mHintContainer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    UiUtils.hideViewAnimated(mHintContainer, KEYBOARD_ANIM_DELAY);
                    showKeyboardDelayed(KEYBOARD_ANIM_DELAY);
                }
            });

            mRootView.findViewById(R.id.drop_container).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    checkAnswer();
                }
            });

            mAnswerEdit = (EditText) mRootView.findViewById(R.id.edt_answer);
            mAnswerEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    // Accepts either the IME done action or a raw Enter key-down event; returning
                    // true consumes the event so the field does not also handle it.
                    if (actionId == EditorInfo.IME_ACTION_DONE ||
                            (event != null && event.getAction() == KeyEvent.ACTION_DOWN && event.getKeyCode() == KeyEvent.KEYCODE_ENTER))
                    {
                        checkAnswer();
                        return true;
                    }
                    return false;
                }
            });

            // Type id 24 gets the tests_ukr_bg background, falling back to the non-tablet drawable
            // when setBgForTablet returns false, and switches the field to plain text input; other
            // types only try the tablet background.
            if (mElement.getTypeId() == 24)
            {
                if (!setBgForTablet(mRootView, R.drawable.tests_ukr_bg_tablet)) {
                    mRootView.setBackgroundResource(R.drawable.tests_ukr_bg);
                }
                mAnswerEdit.setInputType(InputType.TYPE_CLASS_TEXT);
            } else {
                setBgForTablet(mRootView, R.drawable.input_exercise_bg);
            }

            TextView hint = (TextView) mRootView.findViewById(R.id.txt_hint);
            hint.setText(R.string.write_correct_answer);

            mInputExerciseView.setVisibility(View.VISIBLE);
            mTextTitle.setText(mCurrentSubtest.getQuestion());

            // The field starts empty, and the keyboard opens and selects text once
            // KEYBOARD_ANIM_DELAY has passed.
            mAnswerEdit.getText().clear();
            showKeyboardDelayed(KEYBOARD_ANIM_DELAY);

            // voice recognition is disabled
            mSpeechButton = mRootView.findViewById(R.id.btn_test_speech);
            mSpeechButton.setVisibility(View.GONE);
            // The no-op strategy lets lifecycle and result callbacks be forwarded without a
            // recognizer behind them.
            mVoiceRecognitionStrategy = new DisabledVoiceStrategy();

            res = mRootView;

        } else {
            Log.e(TAG, "mCurrentSubtest can't be NULL!!!!!");
            res = inflater.inflate(R.layout.activity_empty_frame, container, false);
        }

        return res;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        mVoiceRecognitionStrategy.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        mVoiceRecognitionStrategy.onRequestPermissions(requestCode, permissions, grantResults);
    }

    // ISpeechListener
    @Override
    public void onSpeechInitError(SpeechRecognizingUtils.InitError error) {
    }

    @Override
    public void onSpeechInitSuccess() {
        // Reveals the speech button that onCreateView set to GONE.
        mSpeechButton.setVisibility(View.VISIBLE);
    }

    @Override
    public void onSpeechError(int errorCode) {
        String message;

        // ERROR_CLIENT is dropped with no message, and any code not listed gets the generic voice
        // error.
        switch (errorCode) {
            case SpeechRecognizer.ERROR_RECOGNIZER_BUSY:
                message = getString(R.string.err_voice_busy);
                break;
            case SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS:
                message = getString(R.string.err_voice_permissions);
                break;
            case SpeechRecognizer.ERROR_CLIENT:
                return;
            case SpeechRecognizer.ERROR_SPEECH_TIMEOUT:
                message = getString(R.string.err_no_voice);
                break;
            case SpeechRecognizer.ERROR_AUDIO:
                message = getString(R.string.err_voice_no_audio);
                break;
            default:
                message = getString(R.string.err_voice);
        }

        Toast.makeText(getContext(), message, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onResults(String bestResult, List<String> resultList) {
        // Order of choice: a best result that is already correct is submitted directly, and a lone
        // candidate is submitted even when wrong, so the check reports it as wrong. Otherwise up
        // to MAX_VOICE_RESULTS candidates are offered in a dialog; for example, four candidates
        // with a wrong best result show a dialog with the first two.
        if (!mGotResultFromPartial) {
            if (mCurrentSubtest.isCorrectAnswer(bestResult)) {
                placeAndCheckAnswer(bestResult);
            } else if (resultList != null && resultList.size() == 1) {
                placeAndCheckAnswer(bestResult);
            } else {
                if (resultList.size() > MAX_VOICE_RESULTS) {
                    resultList = resultList.subList(0, MAX_VOICE_RESULTS);
                }

                final String[] results = resultList.toArray(new String[resultList.size()]);

                mPossibleAnswersDialog = DialogUtils.createDialog(getContext(), getString(R.string.choose_answer), getString(R.string.variants), results,
                        new AdapterView.OnItemClickListener() {
                            @Override
                            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                // The picked text goes through the same placeAndCheckAnswer path
                                // as a direct result, and then the dialog is closed.
                                placeAndCheckAnswer(results[position]);
                                mPossibleAnswersDialog.dismiss();
                            }
                        });
            }
        }
    }

    @Override
    public void onPartialResults(String result) {
        // Only the first matching partial counts. It stops listening, calls onSpeechFinish itself
        // to re-enable the button, and submits the text.
        if (mCurrentSubtest.isCorrectAnswer(result) && !mGotResultFromPartial) {
            mGotResultFromPartial = true;
            mVoiceRecognitionStrategy.stopListening();
            onSpeechFinish();
            placeAndCheckAnswer(result);
        }
    }

    @Override
    public void onSpeechStart() {
        // The button stays disabled while recognition runs, so a second recognition cannot be
        // started; onSpeechFinish re-enables it.
        mSpeechButton.setEnabled(false);
        mGotResultFromPartial = false;
    }

    @Override
    public void onSpeechFinish() {
        mSpeechButton.setEnabled(true);
    }

    /**
     * Forwards fragment lifecycle calls, permission results and activity results to
     * SpeechRecognizingUtils.
     */
    private static class DefaultVoiceStrategy {
        private SpeechRecognizingUtils mSpeechRecognizingUtils;

        DefaultVoiceStrategy(SpeechRecognizingUtils speechRecognizingUtils) {
            this.mSpeechRecognizingUtils = speechRecognizingUtils;
        }

        void onResume() {
            mSpeechRecognizingUtils.onResume();
        }

        void onPause() {
            mSpeechRecognizingUtils.onPause();
        }

        void onRequestPermissions(int requestCode, String[] permissions, int[] grantResults) {
            mSpeechRecognizingUtils.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        void onActivityResult(int requestCode, int resultCode, Intent data) {
            mSpeechRecognizingUtils.onActivityResult(requestCode, resultCode, data);
        }

        void stopListening() {
            mSpeechRecognizingUtils.stopListening();
        }
    }

    /**
     * Passes null to the parent and overrides all five forwarding methods with empty bodies, so
     * the null helper is never dereferenced.
     */
    private static class DisabledVoiceStrategy extends DefaultVoiceStrategy {
        DisabledVoiceStrategy() {
            super(null);
        }

        @Override
        void onResume() {
        }

        @Override
        void onPause() {
        }

        @Override
        void onRequestPermissions(int requestCode, String[] permissions, int[] grantResults) {
        }

        @Override
        void onActivityResult(int requestCode, int resultCode, Intent data) {
        }

        @Override
        void stopListening() {
        }
    }

    /**
     * Writes the recognized text into the field before the delayed check, so the evaluated answer
     * is what the field shows.
     */
    private void placeAndCheckAnswer(String bestResult) {
        mAnswerEdit.setText(bestResult);
        checkAnswerWithDelay();
    }

    private Runnable mCheckAnswerRunnable = new Runnable() {
        @Override
        public void run() {
            checkAnswer();
        }
    };

    /**
     * Defers checkAnswer by KEYBOARD_ANIM_DELAY. The no-argument Handler binds to the calling
     * thread's looper, so this has to be called on a thread that has one, such as the main thread.
     */
    private void checkAnswerWithDelay() {
        Handler handler = new Handler();
        handler.postDelayed(mCheckAnswerRunnable, KEYBOARD_ANIM_DELAY);
    }

    @Override
    public void onAnswer(boolean isOk) {
        processAnswer(isOk);
    }

    /**
     * On displays shorter than 1000 px, sets the title container's top margin to 25 dp; taller
     * displays keep the margin from the layout.
     */
    private void shiftTitle(){
        Display display = getActivity().getWindowManager().getDefaultDisplay();
        int height = display.getHeight();

        if (height < 1000 ){
            ViewGroup.MarginLayoutParams p = (ViewGroup.MarginLayoutParams) mRootView.findViewById(R.id.title_container).getLayoutParams();
            p.topMargin = (int) UiUtils.dp2pix(getContext() , 25);
            mRootView.findViewById(R.id.title_container).setLayoutParams(p);
            mRootView.requestLayout();
        }
    }

    // to pause a voice reg when Fragment goes off from the screen
    @Override
    public void onResume() {
        super.onResume();

        if (mVoiceRecognitionStrategy != null) {
            mVoiceRecognitionStrategy.onResume();
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        if (mVoiceRecognitionStrategy != null) {
            mVoiceRecognitionStrategy.onPause();
        }
    }

    /**
     * Empty input shows a toast and reselects the field instead of reporting a verdict, so no
     * callback fires. Any exception, including one from the subtest's check, is printed and not
     * rethrown.
     */
    private void checkAnswer() {
        try {
            String enteredAnswer = mAnswerEdit.getText().toString();
            boolean isOK = false;

            if (TextUtils.isEmpty(enteredAnswer)) {
                Toast.makeText(getContext(), R.string.error_answer_empty, Toast.LENGTH_SHORT).show();
                showKeyboardAndSelectText();
            } else {
                UiUtils.forceHideKeyboard(getContext(), mAnswerEdit);
                isOK = mCurrentSubtest.isCorrectAnswer(enteredAnswer);
                processAnswer(isOK);
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void processAnswer(boolean isOK){
        mSequenceCallback.onAnswer(isOK);
    }

    private void showKeyboardAndSelectText() {
        // Selecting the whole text means the next keystroke replaces the previous answer.
        mAnswerEdit.setSelection(0, mAnswerEdit.getEditableText().toString().length());
        UiUtils.forceShowKeyboard(getContext(), mAnswerEdit);
    }

    /**
     * Each call creates a Handler on the calling thread's looper and posts a new Runnable.
     */
    private void showKeyboardDelayed(long delay) {
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // The screen may have been left before the delay ran out.
                if (isAdded())
                    showKeyboardAndSelectText();
            }
        }, delay);
    }
}
