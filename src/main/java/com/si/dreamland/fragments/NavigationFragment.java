/*
 * Base fragment for screens shown through a BasicScreenManager. It keeps the manager reference, a
 * requested orientation (portrait unless changed) and a back-button hook that returns false by
 * default. onStart applies the orientation right away and again 500 ms later, together with the
 * current book's locale except for CodeScanFragmentBase screens. It also has a helper that sets a
 * background only on tablets.
 */
package com.si.dreamland.fragments;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.View;

import com.si.dreamland.activity.navigation.BasicScreenManager;
import com.si.dreamland.utils.BooksManager;
import com.si.utils.UiUtils;

public class NavigationFragment extends Fragment {
    protected BasicScreenManager mScreenManager;
    private int mOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;

    public void setScreenManager(BasicScreenManager screenMgr) {
        mScreenManager = screenMgr;
    }

    /**
     * Subclasses return true when they handled the back press themselves.
     */
    public boolean processBackButton() {
        return false;
    }

    public void setOrientation(int orientation) {
        mOrientation = orientation;
    }

    public int getOrientation() {
        return mOrientation;
    }

    @Override
    public void onStart() {
        super.onStart();

        Activity activity = getActivity();
        activity.setRequestedOrientation(mOrientation);

        // Runs on the thread that called onStart; the activity can be gone after 500 ms, hence the
        // null check before orientation and locale are applied again.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                Activity activity = getActivity();
                if (activity != null)
                {
                    activity.setRequestedOrientation(mOrientation);
                    if (!(NavigationFragment.this instanceof CodeScanFragmentBase))
                        BooksManager.getInstance().setAppLocaleToCurrentBook(getActivity());
                }
            }
        }, 500);

    }

    /**
     * Returns true only on a tablet with a non-null view when setting the background threw
     * nothing; any throwable is printed and false is returned.
     */
    public boolean setBgForTablet(View fragmentView, int resId) {
        boolean res = false;

        if (UiUtils.isTabletDevice(getActivity())) {
            if (fragmentView != null)
                try {
                    fragmentView.setBackgroundResource(resId);
                    res = true;
                } catch (Throwable t) {
                    t.printStackTrace();
                }
        }
        return res;
    }
}
