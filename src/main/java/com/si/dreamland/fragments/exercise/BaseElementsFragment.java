/*
 * Base for exercise screens that build a set of choice views: launchLogic takes the subclass's
 * data, a ViewGenerator that creates views and a ViewPlacer that puts them into containers, clears
 * the placer, then places one generated view per data item. Background work runs through
 * LocalTask, which shows a cancelable progress dialog before starting and closes it when done or
 * cancelled. A job that fails shows an error toast and navigates back, while a cancelled one only
 * closes the dialog. doAsync starts a task only while the field holding the task is empty.
 */
package com.si.dreamland.fragments.exercise;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.si.dreamland.R;
import com.si.dreamland.fragments.NavigationFragment;
import com.si.dreamland.utils.DialogUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class BaseElementsFragment<T> extends NavigationFragment {
    /**
     * The task started by doAsync; the dialog's cancel listener reaches it through this field.
     */
    private BaseElementsFragment<T>.LocalTask mTask;
    private Dialog mWaitingDialog;


    protected abstract List<T> getChoiceData();

    protected abstract void onChoice(T data);

    /**
     * Lets code outside the fragment run the same handling as a user's choice.
     */
    public void forceChoice(T data) {
        onChoice(data);
    }

    protected abstract ViewGenerator getGenerator();

    protected abstract ViewPlacer<T> getPlacer();

    public abstract
    @Nullable
    View getSubmitView();

    /**
     * Any open dialog is closed first so the field holds only the newest one.
     */
    public void showWaitingDialog(int titleId, int messageId) {
        if (mWaitingDialog != null) {
            closeWaitingDialog();
        }
        mWaitingDialog = DialogUtils.showProgressDialog(getActivity(), titleId, messageId, true);
        mWaitingDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                if (mTask != null) {
                    // cancel(false) lets job run to the end; AsyncTask then calls onCancelled,
                    // which closes the dialog, instead of onPostExecute.
                    mTask.cancel(false);
                }
            }
        });
        mWaitingDialog.show();
    }


    private void closeWaitingDialog() {
        if (mWaitingDialog != null) {
            mWaitingDialog.dismiss();
            mWaitingDialog = null;
        }
    }


    /**
     * An id of -1 skips the toast and only navigates back; the fragment must still be attached
     * because getActivity is used directly.
     */
    public void fail(int id) {
        if (id != -1)
            Toast.makeText(getActivity(), id, Toast.LENGTH_SHORT).show();
        getActivity().onBackPressed();
    }

    /**
     * Returns false without running the task when one is already stored.
     */
    public boolean doAsync(LocalTask task) {
        if (mTask == null) {
            mTask = task;
            mTask.execute();
            return true;
        } else
            return false;
    }

    public void launchLogic() {
        ViewGenerator generator = getGenerator();
        ViewPlacer<T> placer = getPlacer();

        List<T> choiceData = getChoiceData();

        // Clearing removes views from an earlier run; the generator's counter is not reset here,
        // so numbering continues unless resetCounter is called.
        placer.clear();

        for (int i = 0; i < choiceData.size(); i++) {
            View view = generator.getNextView();
            // The placer's result is ignored, so a view it refuses is simply dropped.
            placer.placeView(view, choiceData.get(i));
        }
    }

    public abstract class LocalTask extends AsyncTask<Void, Void, Boolean> {
        private int mTitleRes;
        private int mMessageRes;

        public LocalTask(int titleId, int messageId) {
            mTitleRes = titleId;
            mMessageRes = messageId;
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            closeWaitingDialog();
        }

        @Override
        protected Boolean doInBackground(Void... voids) {
            // True only when job succeeds and the task was not cancelled meanwhile; otherwise
            // false.
            return !job() ? false : (isCancelled() ? false : true);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            closeWaitingDialog();
            // A false result shows the open-exercise error and navigates back through fail.
            if (result == false)
                fail(R.string.error_open_exercise);
            else
                onSuccess();
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Runs on the UI thread before doInBackground, so the dialog is up before job starts.
            showWaitingDialog(mTitleRes, mMessageRes);
        }

        /**
         * Runs on a background thread; returning false makes the task report failure.
         */
        protected abstract boolean job();

        public abstract void onSuccess();
    }


    public static class ViewHandler {
        private Context mContext;
        private LayoutInflater mInflater;

        public ViewHandler(Context context) {
            mContext = context;
            mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        public Context getContext() {
            return mContext;
        }

        public LayoutInflater getInflater() {
            return mInflater;
        }
    }

    /**
     * Hands out views numbered in request order, starting at 0.
     */
    public abstract static class ViewGenerator extends ViewHandler {
        public ViewGenerator(Context context) {
            super(context);
        }

        private int mNumber = 0;

        //should be overriden
        protected abstract View onGettingView(int number);

        public final View getNextView() {
            // Post-increment passes the current number, so the first call gets 0, the next 1, and
            // so on.
            return onGettingView(mNumber++);
        }

        public void resetCounter() {
            mNumber = 0;
        }
    }

    /**
     * Keeps placed views in order and the data for each view; only the default container is
     * emptied by clear.
     */
    public abstract static class ViewPlacer<T> extends ViewHandler {
        private List<View> mViews = new ArrayList<View>();
        private Map<View, T> mData = new HashMap<View, T>();
        protected boolean mSubTest = false;
        private ViewGroup mContainer;

        public ViewPlacer(Context context, ViewGroup defaultContainer) {
            super(context);
            mContainer = defaultContainer;
        }

        public void setSubTest(boolean value) {
            mSubTest = value;
        }

        protected ViewGroup getDefaultContainer() {
            return mContainer;
        }

        /**
         * Returns the container the view is added to, or null to reject it; number counts every
         * attempt that passed the max check.
         */
        abstract protected @Nullable ViewGroup prepareView(int number, View view, @Nullable T data);

        private int mNumber = 0;

        public boolean placeView(View view, @Nullable T data) {
            // With a max of 4 and 4 views already placed, this returns false and the counter does
            // not advance.
            if (getCount() < getMaxCount()) {
                // The counter advances even when prepareView rejects the view, so a rejected index
                // is skipped.
                ViewGroup container = prepareView(mNumber++, view, data);
                if (container != null) {
                    container.addView(view);
                    mViews.add(view);
                    // Views placed with null data get no map entry, so getData returns null for
                    // them.
                    if (data != null)
                        mData.put(view, data);
                    return true;
                }
            }
            return false;
        }

        public @Nullable T getData(View view) {
            return mData.get(view);
        }

        public boolean placeView(int layout, @Nullable T data) {
            // Inflated with no parent, so the layout's own root layout parameters are not applied.
            View view = getInflater().inflate(layout, null, false);
            return placeView(view, data);
        }

        abstract public int getMaxCount();

        public void clear() {
            // Views are removed only from the default container, and the placement counter is not
            // reset.
            for (View view : mViews)
                mContainer.removeView(view);
            mData.clear();
            mViews.clear();
        }

        public int getCount() {
            return mViews.size();
        }

        public List<View> getAllViews() {
            // Returns the live list, so changes made by the caller change the placer's state.
            return mViews;
        }
    }
}
