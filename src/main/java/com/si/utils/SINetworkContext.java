/*
 * Adds network fetching on top of SIModel by delegating the transfer to an SIURLConnection model.
 * load checks reachability, registers ConnectionModelObserver on the connection and starts it.
 * When the connection finishes, the observer unregisters and runs the subclass's dataLoaded,
 * either directly or in UpdateModelTask on a worker thread, then calls finishLoading or
 * failLoading. A connection failure copies the connection's error into this model. cleanup stops
 * the connection and any pending parse task.
 */
package com.si.utils;

import android.os.AsyncTask;
import android.util.Log;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public abstract class SINetworkContext extends SIModel {

    protected ArrayList<NameValuePair> mRequestParams;
    protected SIURLConnection mConnection;
    /**
     * Volatile because cleanup writes it on the main thread, while dataLoaded can run on the
     * AsyncTask worker and read it through isUpdateCancelled.
     */
    private volatile boolean mUpdateCancelled;

    private UpdateModelTask mUpdateModelTask;
    private static final String URL = "url";

    private ConnectionModelObserver mConnectionModelObserver = new ConnectionModelObserver();

    protected boolean isUpdateCancelled() {
        return mUpdateCancelled;
    }
    
    /**
     * When unreachable, this returns false with no state change and no notification. A missing
     * connection fails at once and notifies observers. True means a new load has started.
     */
    @Override
    public boolean load() {
        boolean res = false;
        if (SINetworkReachability.getReachability() != SINetworkReachability.SINetworkStatus.NotReachable) {
            if (mConnection == null) {
                failLoading();
            } else if (super.load()) {
                res = true;
                // addObserver accepts duplicates, so without this check one connection load could
                // trigger parsing twice.
                if (!mConnection.isObjectAnObserver(mConnectionModelObserver)) {
                    mConnection.addObserver(mConnectionModelObserver);
                }
                mConnection.load();
            }
        }

        return res;
    }
    
    public abstract boolean updateInAsyncTask();
    public abstract boolean dataLoaded();
    public abstract String getBackendPath();
    
    /**
     * Builds a new list holding only the "url" pair with getBackendPath(). mRequestParams is not
     * consulted here.
     */
    public ArrayList<NameValuePair> getRequestParams() {
        ArrayList<NameValuePair> _requestParams = new ArrayList<NameValuePair>();
        _requestParams.add(new BasicNameValuePair(URL, getBackendPath()));
        
        return _requestParams;
    }
    
    public void setConnection(SIURLConnection aConnection) {
        mConnection = aConnection;
    }

    private class UpdateModelTask extends AsyncTask<Void, Void, Boolean> {
        @Override
        protected Boolean doInBackground(Void... params) {
            return dataLoaded();
        }

        @Override
        protected void onPostExecute(Boolean aSucceed) {
            // The task is cleared first, so a later cleanup does not try to cancel a task that has
            // already finished.
            mUpdateModelTask = null;
            if (aSucceed) {
                finishLoading();
            } else {
                Log.d("SINetworkContext", "Got parsing error!");
                failLoading();
            }
        }

    }

private class ConnectionModelObserver extends SIModelObserverAdapter {
    
    @Override
    public void modelDidLoad(SIModel aModel) {
        // Unregistering first means a later reuse of the connection does not re-enter this
        // callback.
        mConnection.removeObserver(mConnectionModelObserver);
        if (updateInAsyncTask()) {
            mUpdateCancelled = false; 
            mUpdateModelTask = new UpdateModelTask();
            mUpdateModelTask.execute();
        } else {
            boolean result = dataLoaded();
            // If the model was cancelled during a synchronous parse, the result is dropped, so no
            // Finished or Failed state follows Cancelled.
            if (getState() != SIModel.SIModelState.SIModelCancelled) {
                if (result) {
                    finishLoading();
                } else {
                    failLoading();
                } 
            }
        }
    }
    
    @Override
    public void modelDidFailToLoad(SIModel aModel) {
        mConnection.removeObserver(mConnectionModelObserver);
        // The error is copied before failLoading, so observers can read it through getError when
        // they are notified.
        setError(mConnection.getError());
        if (getState() != SIModel.SIModelState.SIModelCancelled) {
            failLoading();
        }
    }
}

    /**
     * Runs from failLoading and cancel. Removing the observer keeps later connection callbacks
     * from reaching a model that has already ended.
     */
    @Override
    public void cleanup() {
        if (mConnection != null) {
            mConnection.cleanup();
            mConnection.removeObserver(mConnectionModelObserver);
        }

        if (mUpdateModelTask != null) {
            // After cancel(true), onPostExecute is not called. The flag lets a running dataLoaded
            // notice the cancel through isUpdateCancelled.
            mUpdateModelTask.cancel(true);
            mUpdateCancelled = true;
            mUpdateModelTask = null;
        }
    }

}
