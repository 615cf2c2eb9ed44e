/*
 * Runs a multiple-choice quiz over the tests of a PageElementMathSequence, reusing the math
 * exercise views of MathematicsFragmentBase with a tap on an answer in place of drag and drop.
 * setTestObject turns the current test into a PageElementMath with shuffled answers, onChoice
 * scores the tap, and launchNextStep moves on or, at the end, shows a summary dialog whose
 * dismissal goes back. In random mode tests are drawn without repeats up to the sequence depth,
 * each answer shows a smiley dialog that closes itself after 1500 ms, and wrong tests are listed
 * at the end with their right answers and videos. In strict mode tests follow their display
 * positions and a wrong answer opens the parent's message dialog, whose click leaves the quiz and
 * plays the test's video.
 */
package com.si.dreamland.fragments.exercise;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;
import android.widget.Toast;

import com.si.dreamland.R;
import com.si.dreamland.activity.YoutubeVideoActivity;
import com.si.dreamland.dataobjects.pageelements.PageElementBase;
import com.si.dreamland.dataobjects.pageelements.PageElementMath;
import com.si.dreamland.dataobjects.pageelements.PageElementMathSequence;
import com.si.dreamland.utils.BooksManager;
import com.si.dreamland.utils.DialogUtils;
import com.si.utils.UiUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

public class TestsSequenceFragment extends MathematicsFragmentBase {
    private static final String TAG = TestsSequenceFragment.class.getSimpleName();
    private static final int VIDEO_SHOW_REQUEST_CODE = 101;

    /**
     * Returns null for any element that is not a PageElementMathSequence; otherwise the first test
     * is set as the page element here, before the view is created.
     */
    @Nullable
    public static TestsSequenceFragment newInstance(PageElementBase element) {
        TestsSequenceFragment fragment;
        if (!(element instanceof PageElementMathSequence)) {
            fragment = null;
        } else {
            fragment = new TestsSequenceFragment();
            fragment.mPageElementSequence = (PageElementMathSequence) element;
            fragment.setCallback(null);
            fragment.setColumnItemId(R.layout.item_column_test);
            fragment.setTestObject();
        }
        return fragment;
    }

    private PageElementMathSequence mPageElementSequence;
    /**
     * Number of tests finished so far, which is also the 0-based order of the test on screen;
     * strict mode looks for display position mCurrentTestNumber + 1.
     */
    private int mCurrentTestNumber = 0;
    /**
     * Index into getTests() of the test on screen, or -1 when none was found.
     */
    private int mCurrentTestPos = 0;
    private int mSucceed = 0;
    /**
     * Test indexes already drawn in random mode, so findUniquePos never repeats a test.
     */
    private List<Integer> mShownTests = new ArrayList<Integer>();
    private TextView mProgressText;
    private Dialog mResultDialog;
    private Dialog mStepResultDialog;
    /**
     * Filled only in random mode, since in strict mode a wrong answer ends the quiz through the
     * message dialog.
     */
    private List<PageElementMathSequence.SingleTest> mFailedTests = new ArrayList<PageElementMathSequence.SingleTest>();
    private Timer mDialogTimer;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        if (view != null && mPageElementSequence != null) {
            mProgressText = (TextView) view.findViewById(R.id.txt_progress);
            mProgressText.setVisibility(View.VISIBLE);
            mHintContainer.setVisibility(View.GONE);
            // Strict mode shows every test: raising the depth to the test count means
            // launchNextStep stops only when the tests run out.
            if (!mPageElementSequence.isShowRandomly()) {
                mPageElementSequence.setSequenceDepth(mPageElementSequence.getTests().size());
            }
            int bgRes = R.drawable.balloons_bg;
            if (UiUtils.isTabletDevice(getActivity()))
                bgRes = R.drawable.balloons_bg_tablet;
            // Any Throwable, including errors from loading the drawable, is caught so the screen
            // still opens without the background.
            try {
                view.setBackgroundResource(bgRes);
            } catch (Throwable t) {
                t.printStackTrace();
            }
        }
        return view;
    }

    @Override
    protected void setupDragNDrop() {
        // Each view placed by the placer passes its answer data to onChoice when tapped.
        for (View view : getPlacer().getAllViews()) {
            view.setClickable(true);
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onChoice(getPlacer().getData(view));
                }
            });
        }
        // Shows the score of finished tests, for example 2/3 after three tests with two right.
        printProgress();
    }

    @Override
    protected void onChoice(PageElementMath.MathematicsAnswer data) {
        int stringId;
        if (data.isCorrect()) {
            stringId = R.string.math_success_text;
            mSucceed++;
        } else {
            // In strict mode a wrong answer neither counts nor advances; the quiz goes on only
            // through StrictTestsDialogListener.
            if (!mPageElementSequence.isShowRandomly()) {
                showMessageDialog(false, new StrictTestsDialogListener());
                return;
            }
            stringId = R.string.math_fail_short;
            PageElementMathSequence.SingleTest failedTest = mPageElementSequence.getTests().get(mCurrentTestPos);
            // Stores on the shared SingleTest the 1-based order in which it was shown, e.g. 3 for
            // the third test, for use in the summary list.
            failedTest.setDisplayPosition(mCurrentTestNumber + 1);
            mFailedTests.add(failedTest);
        }
        // Random mode advances once the step dialog closes; strict mode advances at once after a
        // toast.
        if (mPageElementSequence.isShowRandomly()) {
            showStepResultDialog(data.isCorrect());
        } else {
            Toast.makeText(getContext(), getText(stringId), Toast.LENGTH_SHORT).show();
            launchNextStep();
        }
    }

    private void launchNextStep() {
        mCurrentTestNumber++;
        clearViews();
        // Both limits apply: with 10 tests and a depth of 5, five tests are shown and then the
        // summary.
        if (mCurrentTestNumber < mPageElementSequence.getTests().size() && mCurrentTestNumber < mPageElementSequence.getSequenceDepth()) {
            setTestObject();
            initTestViews();
        } else {
            printProgress();
            // One row per failed test plus a final exit row, so a click at index
            // mFailedTests.size() means exit.
            String[] failedList = new String[mFailedTests.size() + 1];
            for (int i = 0; i < mFailedTests.size(); i++) {
                String rightAnswer = "";
                // Takes the text of the first correct answer, or leaves it empty if the test has
                // none.
                for (int k = 0; k < mFailedTests.get(i).getAnswers().size(); k++) {
                    if (mFailedTests.get(i).getAnswers().get(k).isCorrect()) {
                        rightAnswer = mFailedTests.get(i).getAnswers().get(k).getText();
                        break;
                    }
                }
                // A row reads like "4. 12" for a test failed as the fourth shown.
                failedList[i] = mFailedTests.get(i).getDisplayPosition() + ". " + rightAnswer;
            }
            failedList[mFailedTests.size()] = BooksManager.getInstance().getLocalizedStr(getContext(), R.string.audio_exit);
            String message = "";
            if (mFailedTests.size() > 0) {
                message += BooksManager.getInstance().getLocalizedStr(getContext(), R.string.fail_dialog_msg);
            } else {
                message += BooksManager.getInstance().getLocalizedStr(getContext(), R.string.fine);
            }
            // The title is the localized result label followed by right/total, e.g. 3/5.
            mResultDialog = DialogUtils.createDialog(getContext(), BooksManager.getInstance().getLocalizedStr(getContext(), R.string.your_result) + mSucceed + "/" + mCurrentTestNumber + "\n",
                    message,
                    failedList,
                    new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                            if (i == mFailedTests.size()) {
                                mResultDialog.dismiss();
                            } else if (!TextUtils.isEmpty(mFailedTests.get(i).getVideo())) {
                                YoutubeVideoActivity.launchVideoActivity(getActivity(), PageElementBase.getVideoCodeFromUrl(mFailedTests.get(i).getVideo()));
                            }
                        }
                    });
            // Any dismissal, by the exit row or otherwise, leaves the quiz.
            mResultDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialogInterface) {
                    getActivity().onBackPressed();
                }
            });
        }
    }

    private void setTestObject() {
        if (mPageElementSequence.isShowRandomly()) {
            // A result of -1 skips the block below and leaves the previous page element in place.
            mCurrentTestPos = findUniquePos(mShownTests, mPageElementSequence.getTests().size());
        } else {
            mCurrentTestPos = findNextTestPos();
        }
        if (mCurrentTestPos != -1) {
            PageElementMathSequence.SingleTest currentTest = mPageElementSequence.getTests().get(mCurrentTestPos);
            List<PageElementMath.MathematicsAnswer> answers = currentTest.getAnswers();
            PageElementMath pageElement = new PageElementMath();
            pageElement.setName(currentTest.getQuestion());
            // At most MAX_COUNT answers are shown, fewer if the test has fewer.
            int ansCount = MAX_COUNT;
            if (answers.size() < MAX_COUNT) ansCount = answers.size();
            PageElementMath.MathematicsAnswer rightAnswer = null;
            Random generator = new Random();
            int rightPos = -1;
            List<Integer> shownPos = new ArrayList<Integer>();
            // Every correct answer is marked used so none appears as a distractor; if several are
            // correct, the last one is shown, in a random slot from 0 to ansCount - 1.
            for (int i = 0; i < answers.size(); i++) {
                if (answers.get(i).isCorrect()) {
                    rightAnswer = answers.get(i);
                    shownPos.add(i);
                    rightPos = generator.nextInt(ansCount);
                }
            }
            // With 5 answers where index 2 is right and ansCount 3, the right answer takes a
            // random slot and the other two get distinct indexes from 0, 1, 3, 4; when unused
            // answers run out a slot is skipped, and with no correct answer rightPos stays -1 so
            // every slot is a distractor.
            for (int i = 0; i < ansCount; i++) {
                int curPos;
                if (i == rightPos) {
                    pageElement.getAnswers().add(rightAnswer);
                } else {
                    curPos = findUniquePos(shownPos, answers.size());
                    if (curPos != -1) {
                        pageElement.getAnswers().add(answers.get(curPos));
                    }
                }
            }
            if (mPageElementSequence.isShowRandomly()) {
                pageElement.setLayoutType(PageElementMath.LayoutType.COLUMN);
            } else {
                pageElement.setLayoutType(PageElementMath.LayoutType.GRID);
            }
            setPageElement(pageElement);
        }
    }

    /**
     * Draws random indexes in 0..maxPos-1 until one is absent from the list, adds it to the list
     * and returns it, or returns -1 once the list holds maxPos entries; entries must be distinct
     * and in range, since the size check is what ensures a free index exists.
     */
    private int findUniquePos(List<Integer> shownPosArray, int maxPos) {
        int result = -1;
        if (shownPosArray.size() < maxPos) {
            int pos;
            do {
                pos = new Random().nextInt(maxPos);
            } while (shownPosArray.contains(pos));
            shownPosArray.add(pos);
            result = pos;
        }
        return result;
    }

    private void printProgress() {
        if (mProgressText != null) {
            mProgressText.setText(Integer.toString(mSucceed) + "/" + mCurrentTestNumber);
        }
    }

    private int findNextTestPos() {
        int foundedPos = -1;
        for (int i = 0; i < mPageElementSequence.getTests().size(); i++) {
            // Returns the first test whose display position matches, or -1 if no test has it.
            if (mPageElementSequence.getTests().get(i).getDisplayPosition() == (mCurrentTestNumber + 1)) {
                foundedPos = i;
                break;
            }
        }
        return foundedPos;
    }

    protected void showStepResultDialog(boolean success) {
        int img_res;

        if (success)
            img_res = R.drawable.smile_success;
        else {
            img_res = R.drawable.smile_failed;
        }

        // Cancelling the dialog, e.g. with the back key, stops the timer and leaves the quiz.
        mStepResultDialog = DialogUtils.showImageDialog(getActivity(), img_res, null);
        mStepResultDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                closeMessageDialog();
                getActivity().onBackPressed();
            }
        });
        mStepResultDialog.show();
        mDialogTimer = new Timer();
        // auto-close the step result dialog and move on to the next test
        mDialogTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                // The TimerTask runs on the timer's own thread, so the dialog and view work is
                // posted to the main thread.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    public void run() {
                        closeMessageDialog();
                        launchNextStep();
                    }
                });
            }
        }, 1500);
    }

    @Override
    protected void closeMessageDialog() {
        // Cancelling the timer keeps a scheduled auto-advance from running after the dialog was
        // closed some other way.
        if (mDialogTimer != null) {
            mDialogTimer.cancel();
            mDialogTimer = null;
        }
        if (mStepResultDialog != null) {
            mStepResultDialog.dismiss();
            mStepResultDialog = null;
        }
    }

    private class StrictTestsDialogListener implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
            // The fail dialog is the parent's: the override above closes only the step dialog.
            TestsSequenceFragment.super.closeMessageDialog();
            // The video of the test answered wrongly is looked up first; the activity then goes
            // back to leave the quiz and launches the video from there.
            String videoCode = PageElementBase.getVideoCodeFromUrl(mPageElementSequence.getTests().get(mCurrentTestPos).getVideo());
            getActivity().onBackPressed();
            YoutubeVideoActivity.launchVideoActivity(getActivity(), videoCode);
        }
    }
}
