package com.si.dreamland.fragments.exercise.sequences;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.si.dreamland.R;
import com.si.dreamland.activity.YoutubeVideoActivity;
import com.si.dreamland.database.StatService;
import com.si.dreamland.dataobjects.Stat;
import com.si.dreamland.dataobjects.pageelements.PageElementBase;
import com.si.dreamland.fragments.exercise.SequencesFragment;
import com.si.dreamland.utils.AppSettings;
import com.si.dreamland.utils.BooksManager;
import com.si.dreamland.utils.DialogUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Drives the step flow, counts results, shows the per-step and final dialogs and saves stats on a
 * background thread.
 */
public abstract class SequenceHandlerBase
{
    /**
     * Milliseconds the step result dialog stays up before the flow continues.
     */
    public static final long DIALOG_AUTOCLOSE_TIMEOUT = 1500;
    /**
     * Milliseconds before leaving the screen when no step can follow a returned video.
     */
    private static final long EXIT_DELAY = 350;
    private static final String TAG = SequenceHandlerBase.class.getSimpleName();

    //Helper structure that packs all information about current exercise result
    public static class StepResult
    {
        //true = success
        public boolean mSuccess;
        //ONLY IF mSuccess == false. Name which should be displayed on list of failed answers inside the resulting dialog.
        public String mFailListName;
        //ONLY IF mSuccess == false. video to display -- the only one for failing test
        public String mVideo;
        public Stat mStatRecord;
        //if true, then sequence immediately aborts after current exercise.
        public boolean mAbortSequence;
    }

    private SequencesFragment mFragment;

    private int mSucceed = 0;
    private List<StepResult> mFailedTests = new ArrayList<>();

    /**
     * Id of the container view, in the current view layout TEST fragment should be embed into.
     * Default container view - "container". Some navigation layout may use another.
     */
    public int mChildFragmentContainerId = R.id.container;

    private Dialog mStepResultDialog;
    private Dialog mSequenceResultDialog;
    /**
     * Incremented on every launchNextStep call. With 3 tests, the fourth call makes it 3, the
     * total shown in the final dialog.
     */
    protected int mCurrentTestNum = -1;

    ///Timer the is used for the autoclosing message dialogs
    private Timer mDialogTimer;

    /**
     * Set just before a video is launched, and consumed by onResume when the user returns.
     */
    private boolean mReturnFromError;

    ///Null means that this handler hasn't yet produced any results.
    private StepResult mLastResult;

    public SequenceHandlerBase(SequencesFragment fragment)
    {
        this.mFragment = fragment;
    }

    /**
     * Asks to iterate to the next test step (if there is any) and show the corresponding display.
     * Call this method only when there is no message dialog is shown!
     *
     * @return true if the next step was launched, false if it was not or sequence must abort imminently
     */
    public boolean launchNextStep()
    {
        // A failure flagged with mAbortSequence stops the sequence here.
        if(mLastResult != null && mLastResult.mAbortSequence)
            return false;

        mCurrentTestNum++;

        // The locale is set before building the display so its strings use the book's language.
        BooksManager.getInstance().setAppLocaleToCurrentBook(mFragment.getActivity());

        FragmentManager childFragmentManager = mFragment.getChildFragmentManager();
        Fragment oldFragment = childFragmentManager.findFragmentById(mChildFragmentContainerId);
        Fragment stepFragment = getCurrentStepDisplay(oldFragment);

        if (stepFragment == null)
        {
            Toast.makeText(mFragment.getActivity(), R.string.error_open_exercise, Toast.LENGTH_SHORT).show();
            return false;
        }

        // The same instance means the display was reused or the final dialog is shown, so no
        // transaction is needed.
        if(oldFragment != stepFragment)
        {
            FragmentTransaction childFragmentTransaction = childFragmentManager.beginTransaction();
            // The first step adds to the empty container; later steps replace the previous
            // display.
            if(oldFragment == null)
                childFragmentTransaction.add(mChildFragmentContainerId, stepFragment);
            else
                childFragmentTransaction.replace(mChildFragmentContainerId, stepFragment);
            childFragmentTransaction.commit();
        }

        return true;
    }

    protected abstract Fragment getCurrentStepDisplay(Fragment oldFragment);


    //This function must be called from onResume() of all fragments that use this instance of TestsHandler
    public void onResume()
    {
        returnFromError();
    }

    //Handler onResume function fir the case of video failed
    private void returnFromError()
    {
        if (mReturnFromError)
        {
            // The flag is cleared first so a second onResume cannot launch the step twice.
            mReturnFromError = false;
            if (!launchNextStep())
            {
                //Close fragment
                new Handler().postDelayed(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        try
                        {
                            if(mFragment.getActivity() != null)
                                mFragment.getActivity().onBackPressed();
                        }
                        catch (Exception ex)
                        { ex.printStackTrace(); }

                    }
                }, EXIT_DELAY);
            }
        }
    }

    ///Displays the final results dialog. Called after the last exercise
    protected void showFinalDialog()
    {
        BooksManager.getInstance().setAppLocaleToCurrentBook(mFragment.getActivity());

        // Failed names come first and the exit entry is last, so index mFailedTests.size() means
        // exit.
        String[] actions = new String[mFailedTests.size() + 1];
        for (int i = 0; i < mFailedTests.size(); i++)
            actions[i] = mFailedTests.get(i).mFailListName;

        actions[mFailedTests.size()] = BooksManager.getInstance().getLocalizedStr(mFragment.getContext(), R.string.audio_exit);

        String info;
        String yourResultsHeader = BooksManager.getInstance().getLocalizedStr(mFragment.getContext(), R.string.your_result);
        if (mFailedTests.size() > 0)
        {
            //Если тест был не пройден
            info = BooksManager.getInstance().getLocalizedStr(mFragment.getContext(), R.string.correct) + " " + mSucceed +
                    " " + BooksManager.getInstance().getLocalizedStr(mFragment.getContext(), R.string.from) + " " + mCurrentTestNum + "\n";
            info += BooksManager.getInstance().getLocalizedStr(mFragment.getContext(), R.string.input_fail_dialog_msg);
        }
        else
            info = BooksManager.getInstance().getLocalizedStr(mFragment.getContext(), R.string.fine);

        mSequenceResultDialog = DialogUtils.createDialog(mFragment.getContext(), yourResultsHeader, info, actions, new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l)
            {
                // Clicks on failed entries do nothing; only the exit entry dismisses.
                if (i == mFailedTests.size())
                    mSequenceResultDialog.dismiss();
            }
        });
        ListView lvActions = (ListView) mSequenceResultDialog.getWindow().findViewById(R.id.actionList);
        lvActions.setSelector(android.R.color.transparent);
        lvActions.setCacheColorHint(mFragment.getResources().getColor(android.R.color.transparent));

        // Any dismissal of the results dialog leaves the screen.
        mSequenceResultDialog.setOnDismissListener(new DialogInterface.OnDismissListener()
        {
            @Override
            public void onDismiss(DialogInterface dialogInterface)
            {
                //Close fragment
                mFragment.getActivity().onBackPressed();
            }
        });
    }

    //Call this method when the current step has been passed. Changes stats and shows result dialog.
    protected void onStepFinished(@NonNull StepResult result)
    {
        try
        {
            // Must be set before showStepResultDialog, which reads it, as does handleDialogClose
            // later.
            mLastResult = result;

            if (result.mSuccess)
                mSucceed++;

            // Only results with a list name appear in the final dialog. A miss without one is
            // still not counted as a success.
            if (!TextUtils.isEmpty(result.mFailListName))
                mFailedTests.add(result);

            showStepResultDialog();

            // Written after the dialog is shown, on a separate thread.
            if (result.mStatRecord != null)
                saveStat(result.mStatRecord);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    //Function for displaying next screen after showing success/fail dialog
    //If result True, this function runs the next test or closes the last sub-test if it was last
    //if result is false, it calls to launch video tutorial. If it fails, returnFromError() is called
    //immediately, otherwise it will be called from onResume() when user returns to this fragment.
    private void handleDialogClose()
    {
        // Stops the timer and dismisses the step dialog before anything else is launched.
        closeMessageDialog();

        // A correct answer or a result without a video goes straight to the next step; if none can
        // be launched, the screen is left.
        if (mLastResult.mSuccess || mLastResult.mVideo == null)
        {
            //If it was a correct answer or there is no video input in this test
            // --- switch to next test
            if (!launchNextStep())
                mFragment.getActivity().onBackPressed();
        }
        else
        {
            // Set before the video starts, so onResume continues the flow when the user comes
            // back.
            mReturnFromError = true;
            boolean videoFailed = false;
            BooksManager.getInstance().setAppLocaleToCurrentBook(mFragment.getActivity());
            String videoCode = mLastResult.mVideo;
            if (!TextUtils.isEmpty(videoCode))
            {
                videoCode = videoCode.trim();
                //Если значение содержит полную ссылку,
                //то получаем из него код видео сами
                if (videoCode.startsWith("http:") || videoCode.startsWith("https:"))
                    videoCode = PageElementBase.getVideoCodeFromUrl(videoCode);

                videoFailed = !YoutubeVideoActivity.launchVideoActivity(mFragment.getActivity(), videoCode);
            }
            else
            {
                videoFailed = true;
            }

            //If video failed to open, return flow to next test
            if (videoFailed)
            {
                // No onResume will follow a video that never opened, so the flow continues here.
                returnFromError();
            }
        }
    }

    ///Saves the result in the DB
    //Will attempt to delete all duplicates if found.
    private void saveStat(final Stat statRecord)
    {
        // Taken on the calling thread before the worker starts, so the error toast needs no
        // fragment.
        Context appContext = mFragment.getContext().getApplicationContext();

        Thread saveThread = new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                StatService statDAO = AppSettings.getDatabaseManager().getStatService();

                try
                {
                    statDAO.open();

                    List<Stat> existingStats = statDAO.findStatRecords(statRecord);

                    //Only one record is kept for each exercise: duplicates are deleted,
                    //a new record is created only if none exists yet
                    if (existingStats.size() > 0)
                    {
                        // Matches are trimmed to the first one; e.g. 3 matches means the last 2
                        // are deleted. No new record is written in that case.
                        while (existingStats.size() > 1)
                        {
                            int id = existingStats.remove(existingStats.size() - 1).getLocalDbId();
                            statDAO.deleteStat(id);
                        }

                    }
                    else
                    {
                        statDAO.createStatRecord(statRecord);
                    }

                }
                catch (Exception e)
                {
                    Log.e(TAG, "Error when Stat was saving.", e);
                    //Toast must be shown from the main thread
                    new Handler(Looper.getMainLooper()).post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            Toast.makeText(appContext, appContext.getString(R.string.error_stat_save), Toast.LENGTH_SHORT).show();
                        }
                    });
                }
                finally
                {
                    // Errors on close are ignored so they cannot replace the outcome of the save.
                    try
                    {
                        statDAO.close();
                    }
                    catch (Exception ignored)
                    {
                    }
                }
            }
        });

        saveThread.start();
    }


    //Shows the result of current test (success or failure image)
    protected void showStepResultDialog()
    {
        int img_res = mLastResult.mSuccess ? R.drawable.smile_success : R.drawable.smile_failed;
        mStepResultDialog = DialogUtils.showImageDialog(mFragment.getActivity(), img_res, null);
        // Cancelling stops the auto-close and leaves the screen without continuing the sequence.
        mStepResultDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface dialog)
            {
                closeMessageDialog();
                mFragment.getActivity().onBackPressed();
            }
        });
        mStepResultDialog.show();

        // Timer tasks run on their own thread. handleDialogClose touches dialogs and fragments, so
        // it is posted to the main looper.
        mDialogTimer = new Timer();
        mDialogTimer.schedule(new TimerTask()
        {
            @Override
            public void run()
            {
                new Handler(Looper.getMainLooper()).post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        handleDialogClose();
                    }
                });
            }
        }, DIALOG_AUTOCLOSE_TIMEOUT);
    }

    //Closes the success/fail message dialogs if they exist
    protected void closeMessageDialog()
    {
        // Both references are cleared, so a second call does nothing.
        if (mDialogTimer != null)
        {
            mDialogTimer.cancel();
            mDialogTimer = null;
        }

        if(mStepResultDialog != null)
        {
            mStepResultDialog.dismiss();
            mStepResultDialog = null;
        }
    }
}
