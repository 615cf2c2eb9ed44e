/*
 * Runs a timed reading exercise. The start button begins a five-second preparation countdown with
 * a blinking hint; then a beep starts the main countdown, and when it ends the timer text blinks
 * before the result appears. Stars come either from the seconds left when the user stops or from a
 * word count the user types in. Subclasses fill the id fields in setViewIds and must pass data to
 * setData before the view is created. The four timers are chained only through their listeners,
 * and view changes from those callbacks are posted with runOnUiThread.
 */
package com.si.dreamland.fragments.exercise;

import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.si.dreamland.R;
import com.si.dreamland.database.StatService;
import com.si.dreamland.dataobjects.Stat;
import com.si.dreamland.dataobjects.pageelements.PageElementReading;
import com.si.dreamland.fragments.NavigationFragment;
import com.si.dreamland.utils.AppSettings;
import com.si.dreamland.utils.AudioPlayer;
import com.si.dreamland.utils.Timer;
import com.si.utils.DebugUtils;
import com.si.utils.UiUtils;

public abstract class ReadingFragmentBase extends NavigationFragment {

    private static final String TAG = ReadingFragmentBase.class.getSimpleName();
    /**
     * Seconds-left thresholds for the speed test, in ascending order, one per star: 7 seconds left
     * gives 2 stars and 12 gives 3.
     */
    private static final int[] STARS_THRESHOLD = new int[]{1,5,10};
    public static final int MAX_STARS = STARS_THRESHOLD.length;
    /**
     * Both sentinels are negative so that updateTexts can tell them apart from any countdown
     * value.
     */
    private static final int DONT_CHANGE = -1;
    private static final int NOTHING = -2;
    private final int PREPARE_TIME = 5;
    /**
     * Sixty seconds on a device and five on an emulator.
     */
    private final int TIME = (!DebugUtils.isEmulator() ? 60 : 5);
    private final int BLINK_PERIOD = 1000;
    /**
     * The blinking timer spans BLINK_COUNT * BLINK_PERIOD = 3000 ms with a count of 6, and its
     * tick parity toggles the timer text.
     */
    private final int BLINK_COUNT = 3;

    //Timers
    private Timer mPreparedTimer; // it is five sec timer before test
    private Timer mMainTimer; // it is sixty sec test timer
    private Timer mBlinkingTimer;
    private Timer mBlinkingHintTimer;
    /**
     * One word count per star, copied from the page element in setData and scanned like
     * STARS_THRESHOLD.
     */
    protected int[] mWordsThreshold;
    private enum TestPass {PASSED_FAIL, PASSED_SUCCESS}
    private enum TextSize {LARGE, SMALL}
    private ViewGroup mContainerResult;
    private ViewGroup mSubmitContainer;
    private ViewGroup mContainerDialog;
    private EditText mEdtWordsCount;

    //Ids for control
    protected int mLayouId;
    protected int mDrawableStarId;
    protected int mDrawableGrayStarId;
    protected int mDrawableGrittyClockTabletId;
    protected int mTabletBgId;
    protected int mContainerResultsId;
    protected int mContainerDialogId;
    protected int mContainerWordsId;
    protected int mImageClockId;
    protected int mEditWordsId;
    protected int mBtnOkId;
    protected int mBtnStartId;
    protected int mBtnSubmitId;
    protected int mTextViewTimerHintId;
    protected int mTextViewTimerId;
    protected int mTextViewMessageId;

    // Views
    private TextView mTextTimer;
    private TextView mTextMessage;
    private TextView mTextHint;
    private Button mButtonStartStop;
    private Button mSubmit;
    private Button mBtnOk;

    private View mRootView;

    //Data and condition
    protected PageElementReading mPageElement;
    private AudioPlayer mAudioPlayer;
    private int condition;

    @Override
    public void onPause() {
        // Views and timers are not created when there is no page element
        if (mPreparedTimer == null) {
            super.onPause();
            return;
        }

        // Unlike the start button handler, no endTest call follows cancelling the main timer here,
        // so pausing mid-test shows no result and the screen returns to its idle texts.
        if (mPreparedTimer.isRunning()) {
            mPreparedTimer.cancel();
            condition = 1;
        }

        if (mMainTimer.isRunning()) {
            mMainTimer.cancel();
            condition = 3;
        }

        if (mBlinkingTimer.isRunning()) {
            mBlinkingTimer.cancel();
        }

        if ((mBlinkingHintTimer.isRunning())) {
            mBlinkingHintTimer.cancel();
            if (condition==0){
            }
        }

        // Stops the beep if it is still sounding or paused, so that it does not continue after
        // leaving.
        if (mAudioPlayer.getState() == AudioPlayer.PlayState.PAUSED ||
                mAudioPlayer.getState() == AudioPlayer.PlayState.PLAYING)
            mAudioPlayer.stop();

        mButtonStartStop.setText(getString(R.string.begin));
        mTextTimer.setText(getString(R.string.timer_nothing));

        super.onPause();
    }

    @Override
    public void onDestroyView() {
        // Undoes the keep-screen-on flag set in onCreateView, so the screen stays on only while
        // this view exists.
        getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        super.onDestroyView();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Must run first, because mLayouId and every view id below are read from the fields it
        // sets.
        setViewIds();
        if (mPageElement != null) {
            mRootView = inflater.inflate(mLayouId, container, false);
        } else {
            Log.e(TAG, "PageElementBase can't be NULL!!!!!");
            return inflater.inflate(R.layout.activity_empty_frame, container, false);
        }

        setBgForTablet(mRootView, mTabletBgId);
        mTextTimer = (TextView)mRootView.findViewById(mTextViewTimerId);
        mTextHint = (TextView)mRootView.findViewById(mTextViewTimerHintId);
        mButtonStartStop = (Button) mRootView.findViewById(mBtnStartId);
        mSubmit = (Button) mRootView.findViewById(mBtnSubmitId);
        mContainerResult = (ViewGroup) mRootView.findViewById(mContainerResultsId);
        mSubmitContainer = (ViewGroup) mRootView.findViewById(mContainerWordsId);
        mContainerDialog = (ViewGroup) mRootView.findViewById(mContainerDialogId);
        mEdtWordsCount = (EditText) mRootView.findViewById(mEditWordsId);
        mBtnOk = (Button) mRootView.findViewById(mBtnOkId);
        mTextMessage = (TextView) mRootView.findViewById(mTextViewMessageId);

        mTextTimer.setText(getString(R.string.timer_nothing));

        mPreparedTimer = new Timer(getActivity(), PREPARE_TIME * 1000, PREPARE_TIME);
        // Spans the same time as the preparation timer but with a doubled count, so its tick
        // parity can blink the hint during preparation.
        mBlinkingHintTimer = new Timer(getActivity(), PREPARE_TIME * 1000, PREPARE_TIME *2);
        mMainTimer = new Timer(getActivity(), TIME * 1000, TIME);
        mBlinkingTimer = new Timer(getActivity(), BLINK_COUNT * BLINK_PERIOD, BLINK_COUNT * 2);
        mAudioPlayer = new AudioPlayer(getActivity(), AudioPlayer.PlayMode.AUDIO_FROM_RAW, "beep");

        if(UiUtils.isTabletDevice(getActivity())) {
            ImageView ivClock = (ImageView) mRootView.findViewById(mImageClockId);
            ivClock.setImageResource(mDrawableGrittyClockTabletId);
        }

        // One button serves as start and stop, and the timer that is running decides the action.
        // The label is reset to "begin" first and is overwritten with "finish" only when a new run
        // starts.
        mButtonStartStop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mButtonStartStop.setText(getString(R.string.begin));
                if (mPreparedTimer.isRunning()) {
                    mPreparedTimer.cancel();
                    mBlinkingHintTimer.cancel();
                    mTextTimer.setText(R.string.timer_nothing);
                } else if (mMainTimer.isRunning()) {
                    mMainTimer.cancel();
                    // The last tick is the seconds left: a speed test stopped with 7 left earns 2
                    // stars, and a word-count test stopped early gets MAX_STARS.
                    endTest(mMainTimer.getLastTick());
                } else if (mBlinkingTimer.isRunning()) {
                    // The blinking timer's cancel listener calls endTest(0), so stopping during
                    // the blink still shows a result.
                    mBlinkingTimer.cancel();
                } else {
                    mPreparedTimer.startOnce();
                    mBlinkingHintTimer.startOnce();
                    mButtonStartStop.setText(getString(R.string.finish));
                    mContainerDialog.setVisibility(View.INVISIBLE);
                }
            }
        });

        mPreparedTimer.setEventListener(new Timer.ITimerEventListener() {
            @Override
            public void onTimerTick(int tick) {
                updateTexts(tick, getString(R.string.prepare_text));
            }
            @Override
            public void onTimerPeriod() {
                // The end of preparation starts the main countdown and beeps. The timer text is
                // cleared until the main timer's onTimerStart writes TIME.
                mMainTimer.startOnce();
                updateTexts(NOTHING,"");
                mAudioPlayer.play();
            }
            @Override
            public void onTimerStart() {
                updateTexts(PREPARE_TIME, getString(R.string.prepare_text));
            }
            @Override
            public void onTimerCancel(int lastTick) {
                updateTexts(NOTHING, "");
            }
        });

        mBlinkingHintTimer.setEventListener(new Timer.ITimerEventListener() {
            @Override
            public void onTimerTick(int tick) {
                // Even ticks show the view and odd ticks hide it.
                boolean visible = (tick % 2) == 0;
                setVisibility(visible, mTextHint);
            }
            @Override
            public void onTimerPeriod() {

            }
            @Override
            public void onTimerStart() {

            }
            @Override
            public void onTimerCancel(int lastTick) {

            }
        });

        mMainTimer.setEventListener(new Timer.ITimerEventListener() {
            @Override
            public void onTimerTick(int tick) {
                updateTexts(tick, null);
            }

            @Override
            public void onTimerPeriod() {
                // The natural end of the test beeps and blinks the timer before endTest(0) runs
                // from the blinking timer's listener.
                mBlinkingTimer.startOnce();
                mAudioPlayer.play();
            }

            @Override
            public void onTimerStart() {
                // Hides the hint so the test runs without it, whatever visibility the blinking
                // left it in.
                setVisibility(false, mTextHint);
                updateTexts(TIME, null);
            }

            @Override
            public void onTimerCancel(int lastTick) {
            }
        });

        mBlinkingTimer.setEventListener(new Timer.ITimerEventListener() {
            @Override
            public void onTimerTick(int tick) {
                boolean visible = (tick % 2) == 0;
                setVisibility(visible, mTextTimer);
            }
            @Override
            public void onTimerPeriod() {
                // A natural end passes tick 0, so a speed test fails and a word-count test asks
                // for the number read.
                endTest(0);
            }
            @Override
            public void onTimerStart() {
            }
            @Override
            public void onTimerCancel(int lastTick) {
                endTest(0);
            }
        });

        mBtnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Leaves the exercise after a successful result by triggering the activity's back
                // handling.
                getActivity().onBackPressed();
            }
        });
        return mRootView;
    }

    /**
     * NOTHING shows the empty-timer text, DONT_CHANGE leaves the timer text as is, and any other
     * value is shown as a number. A null text leaves the hint untouched.
     */
    private void updateTexts(final int timer, final String text){
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (timer == NOTHING) mTextTimer.setText(getString(R.string.timer_nothing));
                else if (timer != DONT_CHANGE) mTextTimer.setText(String.valueOf(timer));
                if (text != null) mTextHint.setText(text);
            }
        });
    }

    protected abstract void setViewIds();

    /**
     * Must be called before onCreateView. Without it the fragment shows an empty frame, and
     * mWordsThreshold would stay null for the word-count scoring.
     */
    protected void setData(PageElementReading pageElement) {
        mPageElement = pageElement;
        mWordsThreshold = new int[MAX_STARS];
        for (int i = 0; i < MAX_STARS; i++) {
            mWordsThreshold[i] = pageElement.getWordThreshold(i);
        }
    }

    private void setVisibility(final boolean visible, final View view){
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                view.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
            }
        });
    }

    private int calculateStarCountByTime(int tick) {
        return calculateStarCount(tick, STARS_THRESHOLD);
    }

    private int calculateStarCountByWords(int words) {
        return calculateStarCount(words, mWordsThreshold);
    }

    /**
     * Scans from the highest threshold down and returns index + 1 at the first one reached, so it
     * needs ascending thresholds. With {1,5,10}, a value of 7 fails at 10 and passes at 5, giving
     * 2. A value of 0 passes none and gives 0.
     */
    private int calculateStarCount(int value, int[] thresholdArray) {
        int countStars = 0;
        for(int i = thresholdArray.length - 1; i >= 0; i--){
            if (value >= thresholdArray[i]){
                countStars = i + 1;
                break;
            }
        }
        return countStars;
    }

    private void prepareResultDialog(int stars){
        final int size = (int) getActivity().getResources().getDimension(R.dimen.star_size);
        int margin = (int) getActivity().getResources().getDimension(R.dimen.star_margin);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(size, size);
        params.setMargins(margin, 0, margin, 0);
        // Removes the stars from any earlier attempt before building the row again. The row always
        // has STARS_THRESHOLD.length images, and the first `stars` of them are filled.
        mContainerResult.removeAllViews();
        for (int i = 0; i < (STARS_THRESHOLD.length); i++) {
            ImageView imageView = new ImageView(getActivity());
            imageView.setLayoutParams(params);
            if (i < stars) imageView.setImageResource(mDrawableStarId);
            else imageView.setImageResource(mDrawableGrayStarId);
            mContainerResult.addView(imageView);
        }
    }

    private void showResults(int starCount, TestPass passed){
        prepareResultDialog(starCount);
        String message = null;
        // A failed result brings back the start button for another try and hides OK. A success
        // hides the start button and offers only OK.
        if (passed==TestPass.PASSED_FAIL) {
            message = getString(R.string.repeat);
            mButtonStartStop.setVisibility(View.VISIBLE);
            mBtnOk.setVisibility(View.GONE);
        } else if(passed==TestPass.PASSED_SUCCESS)  {
            message = getString(R.string.fine);
            mButtonStartStop.setVisibility(View.INVISIBLE);
            mBtnOk.setVisibility(View.VISIBLE);
        }
        mContainerDialog.setVisibility(View.VISIBLE);
        mTextMessage.setText(message);
        mButtonStartStop.setText(getString(R.string.begin));
    }

    private void saveStat(final Stat stat){
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                StatService statService = AppSettings.getDatabaseManager().getStatService();
                try {
                    statService.open();
                    statService.createStatRecord(stat);
                } catch (Exception e) {
                    Log.e(TAG, "Error when Stat was saving.", e);
                    Toast.makeText(getActivity(), getString(R.string.error_stat_save), Toast.LENGTH_SHORT).show();
                } finally {
                    try {
                        statService.close();
                    } catch (Exception e) {
                    }
                }
            }
        });
        thread.start();
    }

    private void endTest(final int tick){
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The blinking timer may have left the timer text hidden, so it is made visible
                // before the result is shown.
                mTextTimer.setVisibility(View.VISIBLE);
                switch (mPageElement.getTestType()) {
                    case TEST_SPEED:
                        // Any time left counts as success scored by time. Zero means the countdown
                        // ran out, which fails with no stars.
                        if (tick != 0) showResults(calculateStarCountByTime(tick), TestPass.PASSED_SUCCESS);
                        else showResults(0, TestPass.PASSED_FAIL);
                        break;
                    case TEST_WORDS_COUNT:
                        // When the countdown runs out the user enters the words read. If the user
                        // stopped early, the test gets full marks without asking.
                        if (tick==0) showSubmit();
                        else showResults(MAX_STARS, TestPass.PASSED_SUCCESS);
                        break;
                }
            }
        });
    }

    private void showSubmit(){
        mSubmitContainer.setVisibility(View.VISIBLE);
        // The prefilled 0 is selected so that the first keystroke replaces it.
        mEdtWordsCount.setText(String.valueOf(0));
        mEdtWordsCount.setSelection(0, mEdtWordsCount.getText().length());
        mButtonStartStop.setVisibility(View.INVISIBLE);
        UiUtils.forceShowKeyboard(getActivity(), mEdtWordsCount);
        // The listener is set again on each call, so only the latest one is active.
        mSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int wordCount = 0;
                if (!TextUtils.isEmpty(mEdtWordsCount.getText().toString())){
                    try {
                        // Empty or non-numeric input leaves wordCount at 0, which the branch below
                        // rejects as if 0 had been typed.
                        wordCount = Integer.valueOf(mEdtWordsCount.getText().toString());
                    } catch (Exception ex){
                        ex.printStackTrace();
                    }
                }
                if (wordCount == 0){
                    Toast.makeText(getActivity(), getString(R.string.error_bad_word_count), Toast.LENGTH_SHORT).show();
                    mEdtWordsCount.setText(String.valueOf(0));
                    mEdtWordsCount.setSelection(0, mEdtWordsCount.getText().length());
                } else {
                    mSubmitContainer.setVisibility(View.INVISIBLE);
                    int stars = calculateStarCountByWords(wordCount);
                    // A count below the lowest word threshold gives 0 stars and so counts as a
                    // failure that can be retried.
                    showResults(stars, (stars == 0) ? TestPass.PASSED_FAIL : TestPass.PASSED_SUCCESS);
                    UiUtils.forceHideKeyboard(getActivity(), mEdtWordsCount);
                }
            }
        });
    }
}
