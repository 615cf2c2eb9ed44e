/*
 * Handles codes scanned in promo mode directly on the UI thread: a code matching a promo page
 * opens that page on the lesson screen, a code matching a book serial makes that book current and
 * plays its video, and anything else shows a not-found toast. The base class's background and
 * post-processing hooks only log an error here. A button uploads to Google Drive through
 * GDriveRestUploader once the GET_ACCOUNTS permission is granted, with request code 14 linking the
 * button to the permission result. The uploader lives in one field that the lifecycle callbacks
 * forward to and that each listener callback clears.
 */
package com.si.dreamland.fragments;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.si.dreamland.R;
import com.si.dreamland.dataobjects.BookDescription;
import com.si.dreamland.dataobjects.TopicPage;
import com.si.dreamland.utils.BooksManager;
import com.si.dreamland.utils.Constants;
import com.si.dreamland.utils.PathUtils;
import com.si.dreamland.utils.SalesPromoUtils;
import com.si.googleservices.GDriveRestUploader;
import com.si.utils.PermissionUtils;

import java.util.List;

public class PromoCodeScanFragment extends CodeScanFragmentBase {

    private final static String TAG = PromoCodeScanFragment.class.getSimpleName();


    private TextView mTvCurrentBook;
    private Dialog mBookActionDialog;

    @Override
    protected boolean processCodeScannedUI(String scannedCode) {
        List<TopicPage> supportedPromoCodes = SalesPromoUtils.getInstance().getPromoPages();

        // Promo pages are checked before book serials, so a code matching both opens the page.
        for (TopicPage page : supportedPromoCodes) {

            if (scannedCode.contentEquals(page.getQrCode())) {
                //Show full page with information
                mScreenManager.showScreen(Constants.Screens.LESSON_SCREEN, page);
                return true;
            }
        }
        //Not a page
        //Check for book
        Boolean bookFound = false;
        List<BookDescription> books = BooksManager.getInstance().getSupportedBooks();

        for (BookDescription book : books) {

            // The first matching book becomes the last book, which other screens such as the pages
            // list read for their title.
            if (book.getSerial().contentEquals(scannedCode)) {
                BooksManager.getInstance().setLastBook(book);
                bookFound = true;
                break;
            }
        }

        if (bookFound) {

            // The file name is the book's video id plus ".mp4", so an id of "intro" gives
            // "intro.mp4".
            String videoName = BooksManager.getInstance().getLastBook().getVideoId() + ".mp4";
            PathUtils.checkAndShowVideo(getActivity(), videoName, true);

            return true;
        }
        Toast.makeText(getActivity(), getText(R.string.error_page_not_found), Toast.LENGTH_SHORT).show();
        return true;
    }

    @Override
    protected boolean onBgCodeProcess(String scannedCode) {
        Log.e(TAG,"onBgCodeProcess - must not be called");
        //does not work in this fragment
        return false;
    }

    @Override
    protected boolean onPostProcess(TopicPage scannedPage) {
        Log.e(TAG, "onPostProcess - must not be called");
        //Also does not work here
        return true;
    }


    private enum ScannedResult {
        BOOK,
        NEED_SHOW_CURRENT_VIDEO,
        INVALID

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // 14 is the same request code the upload button passes when asking for the permission.
        if (requestCode == 14) {
            if (PermissionUtils.isAllGranted(grantResults)) {
                startGDriveUpload();
            } else {
                Toast.makeText(getActivity(), getText(R.string.upload_fail), Toast.LENGTH_LONG).show();
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    protected void initUI(View rootView) {
        mTvCurrentBook = (TextView) rootView.findViewById(R.id.scanner_current_book);
        // The current-book label is hidden in this mode.
        mTvCurrentBook.setVisibility(View.GONE);

        rootView.findViewById(R.id.upload_gdrive).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // When the check returns true the upload starts at once; otherwise it waits for
                // onRequestPermissionsResult with code 14.
                if(PermissionUtils.checkAndAskPermissions(getActivity(),new String[]{Manifest.permission.GET_ACCOUNTS},14,true))
                    startGDriveUpload();
            }
        });
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_codes_scan_promo;
    }

    /**
     * Non-null while an upload is running; each listener callback and a failed start set it back
     * to null.
     */
    private GDriveRestUploader mGoogleUploader;

    @Override
    public void onPause() {
        // Only an upload that is still loading is cancelled and dropped on pause.
        if(mGoogleUploader != null && mGoogleUploader.isLoading()){
            mGoogleUploader.cancel();
            mGoogleUploader = null;
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        if(mGoogleUploader != null){
            // Only an uploader that was not loading at pause survives to be told of the resume.
            mGoogleUploader.onResume();
        }
        super.onResume();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results for every request code go to the uploader; the base class onActivityResult is
        // not called here.
        if(mGoogleUploader != null){
            mGoogleUploader.onActivityResult(requestCode,resultCode,data);
        }
    }

    private void startGDriveUpload() {
        // Each start builds a new uploader that replaces the field's previous value.
        mGoogleUploader = new GDriveRestUploader();
        boolean result = mGoogleUploader.startUpload(getActivity(), new GDriveRestUploader.IUploadListener() {
            @Override
            public void onError(int errorCode) {
                Log.e(TAG, "Upload error:" + errorCode);
                mGoogleUploader = null;
                Toast.makeText(getActivity(), getText(R.string.upload_fail), Toast.LENGTH_LONG).show();
            }

            @Override
            public void onSuccess() {
                Log.e(TAG, "Upload success");
                mGoogleUploader = null;
                Toast.makeText(getActivity(), getText(R.string.upload_success), Toast.LENGTH_LONG).show();
            }

            @Override
            public void onCancel() {
                Log.e(TAG, "Upload cancelled");
                mGoogleUploader = null;
            }
        });

        // A false start counts as failure: the field is cleared and the same failure toast as
        // onError is shown.
        if (!result) {
            mGoogleUploader = null;
            Toast.makeText(getActivity(), getText(R.string.upload_fail), Toast.LENGTH_LONG).show();
        }
    }
}
