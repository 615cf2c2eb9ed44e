package com.si.dreamland.activity.navigation;

import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentManager.BackStackEntry;
import android.support.v4.app.FragmentTransaction;

import com.si.dreamland.R;
import com.si.dreamland.fragments.NavigationFragment;
import com.si.dreamland.utils.Constants.Screens;

/**
 * Basic class to control application activity fragments.
 */
public abstract class BasicScreenManager {

    // ------------------------------------------------------------
    // FIELDS
    // ------------------------------------------------------------

    protected FragmentActivity mActivity;
    /**
     * The last fragment passed to showFragment. It receives back, permission and activity-result
     * callbacks.
     */
    private NavigationFragment mCurrentScreen;

    // ------------------------------------------------------------
    // CONSTRUCTORS
    // ------------------------------------------------------------

    public BasicScreenManager() {
    }

    /**
     * The no-argument constructor leaves mActivity null, so init must be called before any other
     * method.
     */
    public BasicScreenManager(FragmentActivity activity) {
        mActivity = activity;
    }

    // ------------------------------------------------------------
    // PUBLIC METHODS
    // ------------------------------------------------------------

    public void init(FragmentActivity activity) {
        mActivity = activity;
    }

    /**
     * Show specified fragment.
     *
     * @param fragment    - specified fragment
     * @param backSupport - support back or not
     */
    protected void showFragment(NavigationFragment fragment, boolean backSupport) {
        showFragment(fragment, backSupport, true);
    }

    /**
     * Show specified fragment.
     *
     * @param fragment     - specified fragment
     * @param backSupport  - support back or not
     * @param animationSupport - support animation or not
     */
    protected void showFragment(NavigationFragment fragment, boolean backSupport, boolean animationSupport) {
        // Set before the commit so the fragment can reach its manager as soon as it is attached.
        fragment.setScreenManager(this);

        FragmentManager fm = mActivity.getSupportFragmentManager();
        // The tag is the back stack size before this transaction. For example, with 2 entries the
        // tag is "2". The same string names the back stack entry, which resetCurrentScreen relies
        // on.
        String tag = Integer.toString(fm.getBackStackEntryCount());
        FragmentTransaction transaction = fm.beginTransaction();

        if (animationSupport) {
            // The order is enter and exit for the forward move, then enter and exit used when the
            // entry is popped.
            transaction.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left,
                    R.anim.slide_in_left, R.anim.slide_out_right);
        }

        transaction.replace(R.id.container, fragment, tag);
        if (backSupport) {
            transaction.addToBackStack(tag);
        }

        // commit is asynchronous, but the current screen is updated immediately rather than when
        // the fragment attaches.
        transaction.commit();

        // Remember current shown screen
        mCurrentScreen = fragment;
    }

    /**
     * Process back button event, returns true if event processed
     */
    public boolean processBackButton() {
        boolean isProcessed = false;

        // With no current screen, nothing is consumed and false is returned.
        if (mCurrentScreen != null) {
            isProcessed = mCurrentScreen.processBackButton();
        }

        return isProcessed;
    }

    /**
     * Call in case of screen added or deleted to update current screen.
     */
    public void resetCurrentScreen() {
        FragmentManager fm = mActivity.getSupportFragmentManager();
        // The index of the top entry is -1 when the back stack is empty.
        int topEntryIndex = fm.getBackStackEntryCount() - 1;

        if (topEntryIndex < 0) {
            // At the root the current screen is the one shown without a back stack entry.
            Fragment fragment = fm.findFragmentById(R.id.container);
            mCurrentScreen = fragment instanceof NavigationFragment ? (NavigationFragment) fragment : null;
        } else {
            BackStackEntry backStackEntry = fm.getBackStackEntryAt(topEntryIndex);
            // Entry names equal fragment tags because showFragment uses one string for both.
            Fragment fragment = fm.findFragmentByTag(backStackEntry.getName());
            // A top fragment that is not a NavigationFragment leaves the current screen unchanged.
            if (fragment instanceof NavigationFragment) {
                mCurrentScreen = (NavigationFragment) fragment;
            }
        }
    }

    /**
     * Changes to new activity screen.
     *
     * @param screenId - id of screen to show
     */
    public void showScreen(Screens screenId) {
        showScreen(screenId, null);
    }

    /**
     * Analog onRequestPermissionsResult() from FragmentActivity.
     *
     * @param requestCode  - see: {@link FragmentActivity#onRequestPermissionsResult(int, String[], int[])}
     * @param permissions  - see: {@link FragmentActivity#onRequestPermissionsResult(int, String[], int[])}
     * @param grantResults - see: {@link FragmentActivity#onRequestPermissionsResult(int, String[], int[])}
     */
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        if (mCurrentScreen != null) {
            mCurrentScreen.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * Analog onActivityResult() from FragmentActivity.
     *
     * @param requestCode - see: {@link FragmentActivity#onActivityResult(int, int, Intent)}
     * @param resultCode  - see: {@link FragmentActivity#onActivityResult(int, int, Intent)}
     * @param data        - see: {@link FragmentActivity#onActivityResult(int, int, Intent)}
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (mCurrentScreen != null) {
            mCurrentScreen.onActivityResult(requestCode, resultCode, data);
        }
    }

    // ------------------------------------------------------------
    // ABSTRACT METHODS
    // ------------------------------------------------------------

    /**
     * Changes to new activity screen.
     *
     * @param screenId - id of screen to show
     * @param params   - optional params for screen (may be null)
     */
    public abstract void showScreen(Screens screenId, Object params);
}
