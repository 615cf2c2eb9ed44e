/*
 * Uploads local phone recordings to a records folder on Google Drive, in steps that follow the
 * host activity's callbacks. startUpload builds an OAuth2 credential seeded with the saved account
 * name, prepares a cancellable progress dialog and, when Google Play Services is ready, opens the
 * account picker; onActivityResult saves the chosen name to default shared preferences. onResume
 * runs refreshResults, which reopens the picker if no account is set or, when online, starts a
 * background task that compares local month records with those in the Drive folder and uploads the
 * rest. Outcomes reach the listener as onSuccess, onCancel or an onError code, and mUploadTask
 * also serves as the busy flag read by isLoading.
 */
package com.si.googleservices;

import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.googleapis.extensions.android.gms.auth.GooglePlayServicesAvailabilityIOException;
import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.json.JsonFactory;
import com.google.api.client.json.jackson2.JacksonFactory;
import com.google.api.client.util.ExponentialBackOff;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.FileList;
import com.si.dreamland.R;
import com.si.dreamland.utils.AppSettings;
import com.si.dreamland.utils.GoogleDriveUtils;
import com.si.dreamland.utils.PathUtils;

import java.util.Arrays;
import java.util.List;

public class GDriveRestUploader  {

    private static final String TAG = GDriveRestUploader.class.getSimpleName();

    /**
     * These codes go to startActivityForResult and are matched in onActivityResult, so the host
     * activity must pass results for them through to this class.
     */
    private static final int REQUEST_ACCOUNT_PICKER = 1000;
    private static final int REQUEST_AUTHORIZATION = 1001;
    private static final int REQUEST_GOOGLE_PLAY_SERVICES = 1002;



    /**
     * A new credential is built on every startUpload call, replacing any earlier one along with
     * its selected account.
     */
    private GoogleAccountCredential mCredential;
    private Activity mContext;
    private IUploadListener mListener;
    /**
     * Non-null only from refreshResults until onPostExecute, onCancelled or cancel clears it.
     */
    private MakeRequestTask mUploadTask;
    private ProgressDialog mProgress;

    /**
     * Key for the chosen account name in default shared preferences, read back on each
     * startUpload.
     */
    private static final String PREF_ACCOUNT_NAME = "accountName";
    private static final String[] SCOPES = { "https://www.googleapis.com/auth/drive", "https://www.googleapis.com/auth/drive.file", "https://www.googleapis.com/auth/drive.metadata" };

    public interface IUploadListener{
        void onSuccess();
        void onCancel();
        void onError(int errorCode); // 0=generic 1=internet 2=upload failed 3=other related
    }

    /**
     * Returns true only when Play Services reports success, and in that case always opens the
     * account picker, even when a saved account exists. No upload starts here; the task starts in
     * refreshResults on a later onResume. A user-recoverable Play Services error shows a dialog
     * and returns false.
     */
    public boolean startUpload(Activity ctx, IUploadListener listener){
        boolean result=false;
        mContext=ctx;
        mListener=listener;
        SharedPreferences settings =
                PreferenceManager.getDefaultSharedPreferences(ctx);
        mCredential = GoogleAccountCredential.usingOAuth2(
                ctx, Arrays.asList(SCOPES))
                .setBackOff(new ExponentialBackOff())
                .setSelectedAccountName(settings.getString(PREF_ACCOUNT_NAME, null));

        mProgress = new ProgressDialog(mContext);
        mProgress.setMessage(mContext.getText(R.string.upload_msg));
        // Dismissing the dialog by back press goes through cancel(), which stops the task and
        // drops the listener.
        mProgress.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                cancel();
            }
        });

        if (isGooglePlayServicesAvailable())
        {
            result=true;
            chooseAccount();
        }
        return result;
    }

    /**
     * cancel(false) lets doInBackground run on, but Android then calls onCancelled instead of
     * onPostExecute. Because mListener is cleared here, before onCancelled runs on the UI thread,
     * a user cancel sends no callback at all.
     */
    public void cancel(){
        if ( mUploadTask != null ){
            mUploadTask.cancel(false);
            mUploadTask = null;
        }
        mListener=null;
        if (mProgress != null)
            mProgress.dismiss();
    }

    public boolean isLoading(){
        return mUploadTask != null;
    }

    /**
     * Each call re-runs refreshResults, so returning from the account picker or the authorization
     * screen starts the upload.
     */
    public void onResume() {
        refreshResults();
    }

    /**
     * For the account picker, RESULT_OK with a null intent or no extras is not RESULT_CANCELED, so
     * it falls through to onError(0). A RESULT_OK from authorization does nothing here; the next
     * onResume retries the upload.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch(requestCode) {
            case REQUEST_GOOGLE_PLAY_SERVICES:
                if (resultCode != Activity.RESULT_OK) {
                    // Re-checks availability, which may show the Play Services error dialog again.
                    isGooglePlayServicesAvailable();
                }
                break;
            case REQUEST_ACCOUNT_PICKER:
                if ((resultCode == Activity.RESULT_OK) && (data!=null) && (data.getExtras() !=null)) {
                    String accountName =
                            data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
                    if (accountName != null) {
                        // The credential is updated together with the preference, so the
                        // refreshResults run from the next onResume sees the account without
                        // reading preferences again.
                        mCredential.setSelectedAccountName(accountName);
                        SharedPreferences settings =
                                PreferenceManager.getDefaultSharedPreferences(mContext);
                        SharedPreferences.Editor editor = settings.edit();
                        editor.putString(PREF_ACCOUNT_NAME, accountName);
                        editor.apply();
                    }
                } else if (resultCode == Activity.RESULT_CANCELED) {
                    if ( mListener != null )
                        mListener.onCancel();
                } else if (mListener != null)
                    mListener.onError(0);
                break;
            case REQUEST_AUTHORIZATION:
                if ((resultCode != Activity.RESULT_OK) && ( mListener != null) )
                    mListener.onError(0);
                break;
            default:
                if ( mListener != null )
                    mListener.onError(0);
        }
    }

    /**
     * An upload needs both a selected account and a connected network; without an account the
     * picker opens again rather than reporting an error.
     */
    private void refreshResults() {
        if (mCredential.getSelectedAccountName() == null) {
            chooseAccount();
        } else {
            if (isDeviceOnline()) {
                mUploadTask = new MakeRequestTask(mCredential);
                mUploadTask.execute();
            } else {
                if ( mListener != null )
                    mListener.onError(1);
            }
        }
    }

    private void chooseAccount() {
        mContext.startActivityForResult(
                mCredential.newChooseAccountIntent(), REQUEST_ACCOUNT_PICKER);

    }

    private boolean isDeviceOnline() {
        ConnectivityManager connMgr =
                (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo returns null when there is no default network, which counts as
        // offline.
        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
        return (networkInfo != null && networkInfo.isConnected());
    }

    /**
     * Gives three outcomes: SUCCESS returns true; a user-recoverable code shows the error dialog
     * under REQUEST_GOOGLE_PLAY_SERVICES and returns false; any other code returns false with no
     * UI.
     */
    private boolean isGooglePlayServicesAvailable() {
        boolean result=false;
        int connectionStatusCode =
                GooglePlayServicesUtil.isGooglePlayServicesAvailable(mContext);
        if (GooglePlayServicesUtil.isUserRecoverableError(connectionStatusCode)) {
            showGooglePlayServicesAvailabilityErrorDialog(connectionStatusCode);
        } else if (connectionStatusCode == ConnectionResult.SUCCESS) {
            result=true;
        }
        return result;
    }

    void showGooglePlayServicesAvailabilityErrorDialog(int connectionStatusCode) {
        Dialog dialog=GooglePlayServicesUtil.getErrorDialog(
                connectionStatusCode,
                mContext,
                REQUEST_GOOGLE_PLAY_SERVICES);
        dialog.show();
    }

    /**
     * Passes itself to the GoogleDriveUtils calls as the ICancellable so they can stop on
     * cancellation.
     */
    private class MakeRequestTask extends AsyncTask<Void, Void, Boolean> implements GoogleDriveUtils.ICancellable {
        private Drive mService = null;
        private Exception mLastError = null;

        public MakeRequestTask(GoogleAccountCredential credential) {
            HttpTransport transport = AndroidHttp.newCompatibleTransport();
            JsonFactory jsonFactory = JacksonFactory.getDefaultInstance();
            mService = new com.google.api.services.drive.Drive.Builder(
                    transport, jsonFactory, credential)
                    .setApplicationName("Drive API Android Quickstart")
                    .build();
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            // Stays null only when an exception was caught, and that path cancels the task, so
            // onCancelled handles it rather than onPostExecute.
            Boolean result=null;
            try {
                result=uploadToDrive();
            } catch (Exception e) {
                e.printStackTrace();
                mLastError = e;
                // Marking the task cancelled from the worker thread makes Android call
                // onCancelled, which classifies mLastError on the UI thread.
                cancel(true);
            }
            return result;
        }

        /**
         * Returns true when there are no local records. Otherwise the result comes from
         * uploadRecords for a folder whose name matches, and stays false when no folder matches or
         * a cancel check breaks out first. If several folders share the name, each is processed
         * and the last result wins.
         */
        private boolean uploadToDrive() throws Exception{
            boolean result=false;
            String phonePath=PathUtils.findVideo("");
            // The placeholder file name gives getAudioPathFromVideo a file path inside the video
            // folder; the path it returns is what collectPhoneRecords scans.
            String audioPath = PathUtils.getAudioPathFromVideo(phonePath+"/dummy." , false);
            List<GoogleDriveUtils.MonthRecords> phoneFiles = GoogleDriveUtils.collectPhoneRecords(audioPath);
            Log.e(TAG, "Phone records found:"+phoneFiles.size());
            if ( phoneFiles.size() == 0 ){
                result = true;
            }else {
                // Look up the records folder on Google Drive
                FileList list = mService.files().list()
                        .setPageSize(10)
                        .setOrderBy("folder, name")
                        .setQ("name = '" + AppSettings.getRecordsFolder() + "' and mimeType = 'application/vnd.google-apps.folder'")
                        .execute();
                // Only the first page of up to 10 results is read, and getFiles may be null when
                // nothing matches.
                List<com.google.api.services.drive.model.File> gdriveFolders=list.getFiles();
                if ( gdriveFolders != null ) {
                    for (com.google.api.services.drive.model.File folder : gdriveFolders){
                        // Repeats the query's name filter as an exact comparison on each returned
                        // folder.
                        if ( folder.getName().contentEquals(AppSettings.getRecordsFolder())){
                            // Cancellation is checked between the Drive steps so that a cancel
                            // stops work before the next network round.
                            if ( isCancelled() )
                                break;
                            List<GoogleDriveUtils.MonthRecords> remoteFolders = GoogleDriveUtils.collectGDriveRecords(mService, folder, this);
                            if ( isCancelled() )
                                break;
                            // phoneFiles is then passed to uploadRecords as the list to upload.
                            GoogleDriveUtils.removeExistingRecords(phoneFiles, remoteFolders);
                            if ( isCancelled() )
                                break;
                            result=GoogleDriveUtils.uploadRecords(mService, folder, phoneFiles, remoteFolders, this);
                        }
                    }
                }
            }
            return result;
        }

        @Override
        protected void onPreExecute() {
            // Runs on the UI thread before doInBackground, so the dialog is visible for the whole
            // task.
            mProgress.show();
        }

        @Override
        protected void onPostExecute(Boolean output) {
            // A false result, such as no matching Drive folder, is reported as onError(2).
            mProgress.dismiss();
            mUploadTask = null;

            if (output != null && output) {
                if ( mListener != null )
                    mListener.onSuccess();
            } else if ( mListener != null)
                mListener.onError(2);
        }

        @Override
        protected void onCancelled() {
            mProgress.dismiss();
            mUploadTask = null;
            if (mLastError != null) {
                if (mLastError instanceof GooglePlayServicesAvailabilityIOException) {
                    showGooglePlayServicesAvailabilityErrorDialog(
                            ((GooglePlayServicesAvailabilityIOException) mLastError)
                                    .getConnectionStatusCode());
                } else if (mLastError instanceof UserRecoverableAuthIOException) {
                    mContext.startActivityForResult(
                            ((UserRecoverableAuthIOException) mLastError).getIntent(),
                            REQUEST_AUTHORIZATION);
                } else {
                    if (mListener != null)
                        mListener.onError(3);
                }
            }else if ( mListener != null )
                mListener.onCancel();
        }
    }


}
