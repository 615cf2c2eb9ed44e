/*
 * Wraps the platform SpeechRecognizer behind two chained ConditionCall gates, so that recognition
 * starts only once every prerequisite holds and stops when one is restored. The first gate waits
 * for a supported language, a resumed host and the record-audio permission, and then satisfies
 * CONDITION_INIT on the second gate, which also waits for startListening. The host fragment must
 * forward onResume, onPause, onRequestPermissionsResult and onActivityResult, and must call init,
 * which stores the language and listener and supplies two of the first gate's conditions. When the
 * in-process recognizer cannot start, a recognition activity is launched instead.
 */
package com.si.dreamland.utils.speech;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.widget.Toast;

import com.si.dreamland.R;

import java.util.ArrayList;
import java.util.List;

public class SpeechRecognizingUtils implements RecognitionListener {
    public static final int MAX_DURATION = 5000;
    public static final String TAG = SpeechRecognizingUtils.class.getSimpleName();
    /**
     * Ids 1 to 3 belong to mInitServiceCall and 4 and 5 to mStartSpeechCall; they only need to be
     * distinct within each gate.
     */
    private static final int CONDITION_HAS_LANG = 1;
    private static final int CONDITION_RESUMED = 2;
    private static final int CONDITION_PERMISSIONS = 3;
    private static final int CONDITION_INIT = 4;
    private static final int CONDITION_START_CALLED = 5;
    private static final String VENDING_PACKAGE = "com.android.vending";
    private static final int RQ_GOOGLE_SPEECH = 33;
    private static final int RQ_PERMISSION_CODE = 26;
    /**
     * Completing mInitServiceCall satisfies CONDITION_INIT on mStartSpeechCall, and reopening it
     * restores that condition, so the recognizer runs only while both gates are complete.
     */
    private ConditionCall mInitServiceCall, mStartSpeechCall;
    private ISpeechListener mListener;
    private Fragment mFragment;
    private SpeechRecognizer mSpeechRecognizer;
    /**
     * Timeout in milliseconds for one recognition session, passed straight to postDelayed.
     */
    private int mMaxDuration;
    private Context mContext;
    private String mChosenLanguage;
    private Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * Most recent partial results whose first entry was non-blank, read by the timeout.
     */
    private List<String> mLastPartialResults;

    public SpeechRecognizingUtils(Fragment fragment, int maxDuration) {
        mFragment = fragment;
        mContext = fragment.getContext();
        mMaxDuration = maxDuration;

        mInitServiceCall = new ConditionCall(new IConditionListener() {
            @Override
            public void onAllConditionSatisfied() {
                mStartSpeechCall.satisfyCondition(CONDITION_INIT);
            }

            @Override
            public void onConditionsRestores() {
                mStartSpeechCall.restoreCondition(CONDITION_INIT);
            }
        }, CONDITION_HAS_LANG, CONDITION_RESUMED, CONDITION_PERMISSIONS);

        mStartSpeechCall = new ConditionCall(new IConditionListener() {
            @Override
            public void onAllConditionSatisfied() {
                // Cleared before each start so that the timeout never reports partial results from
                // an earlier session.
                mLastPartialResults = null;
                doInitSpeechRecognizer();
                doStartListening();
            }

            @Override
            public void onConditionsRestores() {
                // Runs whenever the second gate reopens after being complete, for example after
                // stopListening, onPause, an error or the timeout.
                doStopListening();
                doDestroySpeechRecognizer();
            }
        }, CONDITION_INIT, CONDITION_START_CALLED);
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only the low 8 bits of the request code are compared, so higher bits added to the code
        // are ignored; for example 282 & 255 is 26. A denial leaves CONDITION_PERMISSIONS
        // outstanding, so recognition never starts.
        if (RQ_PERMISSION_CODE == (requestCode & 255) &&
                permissions.length > 0 && Manifest.permission.RECORD_AUDIO.equals(permissions[0]) &&
                grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            mInitServiceCall.satisfyCondition(CONDITION_PERMISSIONS);
        }
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Handles the fallback activity launched by promptSpeechInput; onSpeechFinish is sent even
        // when the user cancels or no match comes back.
        if (requestCode == RQ_GOOGLE_SPEECH) {
            if (resultCode == Activity.RESULT_OK) {
                ArrayList<String> matches = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
                if (matches != null && matches.size() > 0) {
                    mListener.onResults(matches.get(0), matches);
                }
            }

            mListener.onSpeechFinish();
        }
    }

    public void init(String language, ISpeechListener listener) {
        if (!isInstalled()) {
            listener.onSpeechInitError(InitError.NOT_INSTALLED);
        } else {
            mChosenLanguage = language;
            mListener = listener;
            Intent intent = new Intent(RecognizerIntent.ACTION_GET_LANGUAGE_DETAILS);
            intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, language);
            // mLanguageDetailsReceiver gets the final result of this ordered broadcast and decides
            // CONDITION_HAS_LANG.
            mContext.sendOrderedBroadcast(intent, null, mLanguageDetailsReceiver, null, Activity.RESULT_OK, null, null);

            // When the permission is missing, CONDITION_PERMISSIONS is satisfied later in
            // onRequestPermissionsResult.
            if (ContextCompat.checkSelfPermission(mContext, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                mFragment.requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO}, RQ_PERMISSION_CODE);
            } else {
                mInitServiceCall.satisfyCondition(CONDITION_PERMISSIONS);
            }
        }
    }

    public boolean isInstalled() {
        // Only tests that the package named by VENDING_PACKAGE exists.
        return isServiceInstalled(VENDING_PACKAGE);
    }

    public void onResume() {
        mInitServiceCall.satisfyCondition(CONDITION_RESUMED);
    }

    public void onPause() {
        mInitServiceCall.restoreCondition(CONDITION_RESUMED);
    }

    public void startListening() {
        mStartSpeechCall.satisfyCondition(CONDITION_START_CALLED);
    }

    public void stopListening() {
        // While recognition runs, this tears down the recognizer; when it is already stopped, it
        // only marks the condition outstanding again.
        mStartSpeechCall.restoreCondition(CONDITION_START_CALLED);
    }

    @Override
    public void onReadyForSpeech(Bundle bundle) {
        Log.i(TAG, "onReadyForSpeech");
    }

    @Override
    public void onBeginningOfSpeech() {
        Log.i(TAG, "onBeginningOfSpeech");
    }

    @Override
    public void onRmsChanged(float rmsdB) {
        Log.i(TAG, "onRmsChanged: " + rmsdB);
    }

    @Override
    public void onBufferReceived(byte[] bytes) {
        Log.i(TAG, "onBufferReceived: " + bytes);
    }

    @Override
    public void onEndOfSpeech() {
        Log.i(TAG, "onEndOfSpeech");
    }

    @Override
    public void onError(int error) {
        Log.i(TAG, "onError: " + error);
        // Reopening the gate first cancels and destroys the recognizer and drops the timer, before
        // the listener hears of the error.
        mStartSpeechCall.restoreCondition(CONDITION_START_CALLED);
        mListener.onSpeechError(error);
        mListener.onSpeechFinish();
    }

    @Override
    public void onResults(Bundle bundle) {
        ArrayList<String> matches = bundle.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
        // An empty match list yields an empty guess.
        String guess = "";
        if (matches.size() > 0) {
            guess = matches.get(0);
        }

        mStartSpeechCall.restoreCondition(CONDITION_START_CALLED);
        mListener.onResults(guess, matches);
        mListener.onSpeechFinish();
    }

    @Override
    public void onPartialResults(Bundle bundle) {
        Log.i(TAG, "onPartialResults");
        ArrayList<String> matches = bundle
                .getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
        String log = "";
        // Every alternative is forwarded separately, so one callback may call onPartialResults
        // several times.
        for (String res : matches) {
            log += res + "\n";
            mListener.onPartialResults(res);
        }
        if (matches.size() > 0 && matches.get(0).trim().length() > 0) {
            // Keep only non-empty partial results for the timeout
            mLastPartialResults = matches;
        }
        Log.i(TAG, "Partial results:\n" + log);
    }

    @Override
    public void onEvent(int eventType, Bundle bundle) {
        Log.i(TAG, "onEvent, type = " + eventType);
    }

    private boolean isServiceInstalled(String name) {
        boolean result = false;
        PackageManager pm = mContext.getPackageManager();
        try {
            // A missing package throws NameNotFoundException, so existence alone decides the
            // result.
            pm.getPackageInfo(name, PackageManager.GET_SERVICES);
            result = true;
        } catch (NameNotFoundException ignore) {
        }
        return result;
    }

    private void doInitSpeechRecognizer() {
        // The null check keeps one recognizer and one pending timer; onSpeechInitSuccess fires for
        // each newly created recognizer, which means at every start.
        if (mSpeechRecognizer == null) {
            mSpeechRecognizer = SpeechRecognizer.createSpeechRecognizer(mContext);
            mSpeechRecognizer.setRecognitionListener(this);
            mListener.onSpeechInitSuccess();

            mHandler.postDelayed(mTimerRunnable, mMaxDuration);
        }
    }
    
    private void doDestroySpeechRecognizer() {
        if (mSpeechRecognizer != null) {
            try {
                mSpeechRecognizer.cancel();
                mSpeechRecognizer.destroy();
            } catch (Exception e) {
                Log.e(TAG, "Something happens", e);
            }
            mSpeechRecognizer = null;
        }

        // Runs even when no recognizer exists, so the timer does not outlive a teardown.
        mHandler.removeCallbacks(mTimerRunnable);
    }

    private void doStartListening() {
        Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);

        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, mChosenLanguage);
        intent.putExtra(RecognizerIntent.EXTRA_CALLING_PACKAGE,
                mContext.getPackageName());
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL,
                RecognizerIntent.LANGUAGE_MODEL_WEB_SEARCH);
        // Partial results feed mLastPartialResults, which the timeout reports.
        intent.putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, true);
        intent.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 1);

        try {
            mSpeechRecognizer.startListening(intent);
            mListener.onSpeechStart();
        } catch (Exception e) {
            // Restoring START_CALLED tears down the failed recognizer before falling back to the
            // activity, whose result arrives through onActivityResult.
            mStartSpeechCall.restoreCondition(CONDITION_START_CALLED);
            Log.e(TAG, "Error occurs", e);
            promptSpeechInput();
        }

    }
    
    private void doStopListening() {
        // cancel and stopListening are guarded separately, so a failure in one still lets the
        // other run.
        try {
            mSpeechRecognizer.cancel();
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            mSpeechRecognizer.stopListening();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void promptSpeechInput() {
        //Building voice recognize intent
        Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL,
                RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, mChosenLanguage);
        intent.putExtra(RecognizerIntent.EXTRA_PROMPT, mContext.getString(R.string.tell_answer));
        try {
            mFragment.startActivityForResult(intent, RQ_GOOGLE_SPEECH);
            mListener.onSpeechStart();
        } catch (Exception e) {
            Toast.makeText(mContext, R.string.err_voice_permissions, Toast.LENGTH_SHORT).show();
            // onPause then onResume reopens and completes the first gate again; START_CALLED is
            // still outstanding here, so recognition waits for another startListening.
            restartSpeechService();
            Log.e(TAG, "Err!", e);
        }
    }

    private void restartSpeechService() {
        onPause();
        onResume();
    }

    private BroadcastReceiver mLanguageDetailsReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Passing true yields an empty bundle when none was set, so the lookups below do not
            // meet null.
            Bundle extra = getResultExtras(true);

            String prefLanguage = null;
            if (extra.containsKey(RecognizerIntent.EXTRA_LANGUAGE_PREFERENCE)) {
                prefLanguage = extra.getString(RecognizerIntent.EXTRA_LANGUAGE_PREFERENCE);
            }

            List<String> supportedLanguages = null;
            if (extra.containsKey(RecognizerIntent.EXTRA_SUPPORTED_LANGUAGES)) {
                supportedLanguages = extra.getStringArrayList(RecognizerIntent.EXTRA_SUPPORTED_LANGUAGES);
            }

            // Matching is exact string equality, so a language found neither as the preference nor
            // in the list, even one differing only in case, reports LANG_NOT_SUPPORTED and leaves
            // CONDITION_HAS_LANG outstanding.
            if (prefLanguage != null && prefLanguage.equals(mChosenLanguage)) {
                mInitServiceCall.satisfyCondition(CONDITION_HAS_LANG);
            } else if (supportedLanguages != null) {
                for (String s : supportedLanguages) {
                    if (s.equals(mChosenLanguage)) {
                        mInitServiceCall.satisfyCondition(CONDITION_HAS_LANG);
                        return;
                    }
                }

                mListener.onSpeechInitError(InitError.LANG_NOT_SUPPORTED);
            } else {
                mListener.onSpeechInitError(InitError.LANG_NOT_SUPPORTED);
            }
        }
    };

    /**
     * Results, errors and the timeout each end with onSpeechFinish.
     */
    public interface ISpeechListener {
        void onSpeechInitSuccess();
        void onSpeechInitError(InitError e);
        void onSpeechStart();
        void onPartialResults(String result);
        void onResults(String guess, List<String> matches);
        void onSpeechError(int errorCode);
        void onSpeechFinish();
    }

    public enum InitError {
        NOT_INSTALLED,
        LANG_NOT_SUPPORTED,
    }

    /**
     * Posted for each new recognizer and removed at teardown, so it fires only if recognition is
     * still running after mMaxDuration.
     */
    private Runnable mTimerRunnable = new Runnable() {
        @Override
        public void run() {
            // Tears down the recognizer first. Then the last non-empty partial result, if any, is
            // reported as the final result, and the session finishes.
            stopListening();

            // For example, partials ["hello"] and then the timeout give onResults("hello",
            // ["hello"]) and then onSpeechFinish; with no usable partial, only onSpeechFinish is
            // sent.
            if (mLastPartialResults != null && mLastPartialResults.size() > 0 && mListener != null) {
                mListener.onResults(mLastPartialResults.get(0), mLastPartialResults);
            }
            if (mListener != null) {
                mListener.onSpeechFinish();
            }
        }
    };
}
