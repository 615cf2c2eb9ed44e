/*
 * Abstract host activity: each subclass supplies initAppSettings, which runs only while
 * AppSettings reports it is not initialised. onCreate starts the BooksManager sync unless the
 * saved state says the scanner was already shown. The sync's progress callbacks post text updates
 * to the UI thread. Either final callback leads to showScanner, which waits through the
 * mScannerPending flag until the activity is resumed. mScannerShown is kept in the saved state, so
 * a recreated activity neither syncs again nor shows the scanner twice.
 */
package com.si.dreamland.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.FragmentActivity;
import android.widget.TextView;

import com.si.dreamland.R;
import com.si.dreamland.dataobjects.BookDescription;
import com.si.dreamland.network.ActiveBooksLoader;
import com.si.dreamland.network.BookContentLoader;
import com.si.dreamland.utils.AppSettings;
import com.si.dreamland.utils.BooksManager;
import com.si.dreamland.utils.Constants;
import com.si.utils.SINetworkReachability;

import java.util.Set;

/**
 * The screens' host. It initialises the app's settings, syncs the books from the server into
 * SQLite while it shows the progress, then shows the code scanner, once. Back presses, permission
 * and activity results go to the screen manager.
 */
public abstract class SplashActivity extends FragmentActivity implements BooksManager.BooksManagerListener,
        ActiveBooksLoader.IActiveBookListener, BookContentLoader.IBookContentLoadListener {

    /**
     * Bundle key under which mScannerShown survives recreation.
     */
    private static final String STATE_SCANNER_SHOWN = "scanner_shown";

    private TextView mProgressText;
    /**
     * Set once the QR screen has been requested. It blocks repeats and, once restored, the sync in
     * onCreate.
     */
    private boolean mScannerShown;
    /**
     * True when the sync ended while the activity was not resumed; onResumeFragments then shows
     * the scanner.
     */
    private boolean mScannerPending;
    /**
     * True between onResumeFragments and onPause; showScanner acts only while it holds.
     */
    private boolean mResumed;

    /**
     * Sets up AppSettings: server, app types, screen and database managers.
     */
    protected abstract void initAppSettings();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Once AppSettings is initialised, later activity instances skip the subclass setup.
        if (!AppSettings.isInitialized()) {
            initAppSettings();
        }
        SINetworkReachability.setContext(getApplicationContext());

        setContentView(R.layout.activity_splash);
        mProgressText = (TextView) findViewById(R.id.splash_progress);
        // The screen manager is bound to this activity before any showScreen, back-press or result
        // forwarding.
        AppSettings.getScreenManager().init(this);

        // A fresh start has no bundle, so the flag is false and the sync runs.
        mScannerShown = savedInstanceState != null && savedInstanceState.getBoolean(STATE_SCANNER_SHOWN);
        if (!mScannerShown) {
            mProgressText.setText(R.string.splash_loading_books);
            // The activity is passed as context and as each listener whose callbacks are below.
            BooksManager.getInstance().initAndDownloadBooksList(this, this, true, this, this);
        }
    }

    @Override
    protected void onResumeFragments() {
        super.onResumeFragments();
        mResumed = true;
        // Delivers a sync end that arrived while paused or stopped.
        if (mScannerPending) {
            showScanner();
        }
    }

    @Override
    protected void onPause() {
        // Cleared before super, so a sync end from now on is deferred, not shown.
        mResumed = false;
        super.onPause();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean(STATE_SCANNER_SHOWN, mScannerShown);
    }

    @Override
    protected void onDestroy() {
        // The shared BooksManager is cancelled on every destroy, including a recreation, which
        // then restarts the sync only if the scanner was not shown.
        BooksManager.getInstance().cancel();
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // The screen manager handles back first. The default back runs only when it returns false,
        // and then the current screen is reset.
        if (!AppSettings.getScreenManager().processBackButton()) {
            super.onBackPressed();
            AppSettings.getScreenManager().resetCurrentScreen();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        AppSettings.getScreenManager().onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        AppSettings.getScreenManager().onActivityResult(requestCode, resultCode, data);
    }

    // The sync's callbacks come on its worker thread.

    @Override
    public void onGotActiveBooks(final Set<BookDescription> books) {
        // books.size() fills the count in the format string; for example, 3 books gives that
        // string with 3.
        showProgress(getString(R.string.splash_books_found, books.size()));
    }

    @Override
    public void onContentLoaded(BookDescription book, boolean finished) {
        // finished picks the ready text over the loading text for the same book name.
        showProgress(getString(finished ? R.string.splash_book_ready : R.string.splash_book_loading, book.getName()));
    }

    /**
     * Called when the list failed (then the stored books are used), or succeeded without contents.
     */
    @Override
    public void onBooksListDownloaded(boolean success) {
        // Success is ignored: a failed list still proceeds with the stored books.
        onSyncFinished();
    }

    @Override
    public void onBooksUpdated(boolean success) {
        // Both outcomes end the sync, so the scanner follows either way.
        onSyncFinished();
    }

    private void showProgress(final String text) {
        // The callbacks run on the worker thread, and the TextView may only be changed on the UI
        // thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mProgressText.setText(text);
            }
        });
    }

    private void onSyncFinished() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showScanner();
            }
        });
    }

    /**
     * Shows the scanner once; while the activity is not resumed, it waits for onResumeFragments.
     */
    private void showScanner() {
        // Both final callbacks may reach this. The flag keeps the QR screen from being shown twice
        // and from opening on a finishing activity.
        if (mScannerShown || isFinishing()) {
            return;
        }
        if (!mResumed) {
            mScannerPending = true;
            return;
        }
        mScannerPending = false;
        mScannerShown = true;
        // Clears the last progress message before the scanner covers the screen.
        mProgressText.setText("");
        AppSettings.getScreenManager().showScreen(Constants.Screens.QR_SCREEN);
    }
}
