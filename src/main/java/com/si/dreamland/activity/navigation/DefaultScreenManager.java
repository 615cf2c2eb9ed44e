/*
 * Minimal screen manager that knows only the QR screen, which opens a DefaultCodeScanFragment as
 * the root screen; any other screen id is ignored. Back presses not handled by the current
 * fragment or the back stack need a second press within five seconds to finish the activity, and a
 * scanner that fails to open finishes the activity.
 */
package com.si.dreamland.activity.navigation;

import android.support.v4.app.FragmentActivity;
import android.widget.Toast;

import com.si.dreamland.R;
import com.si.dreamland.fragments.CodeScanFragmentBase;
import com.si.dreamland.fragments.DefaultCodeScanFragment;
import com.si.dreamland.utils.Constants;

import java.util.Date;

/**
 * Concrete class to control code scan fragment.
 */
public class DefaultScreenManager extends BasicScreenManager {

    // ------------------------------------------------------------
    // CONSTANTS
    // ------------------------------------------------------------

    private final String TAG = DefaultScreenManager.class.getSimpleName();

    // ------------------------------------------------------------
    // FIELDS
    // ------------------------------------------------------------

    private Date mBackPressed;

    // ------------------------------------------------------------
    // CONSTRUCTORS
    // ------------------------------------------------------------

    public DefaultScreenManager(FragmentActivity activity) {
        super(activity);
    }

    // ------------------------------------------------------------
    // PUBLIC METHODS
    // ------------------------------------------------------------

    @Override
    public void showScreen(Constants.Screens screenId, Object params) {
        // Only QR_SCREEN is handled; params are ignored.
        switch (screenId) {
            case QR_SCREEN: {
                showQRScanner("43255400010005");
                break;
            }

            default:
                break;
        }
    }

    // ------------------------------------------------------------
    // OVERRIDES
    // ------------------------------------------------------------

    /**
     * Process back button event, returns true if event processed
     */
    @Override
    public boolean processBackButton() {
        // Back stack entries let the activity pop normally; at the root a second press within 5000
        // ms of the stored one finishes, any later press only shows the hint and restarts the
        // window.
        boolean isProcessed = super.processBackButton();

        if (!isProcessed) {
            if (mActivity.getSupportFragmentManager().getBackStackEntryCount() > 0) {
                // Normal back pressed
                isProcessed = false;
            } else {
                // Exit pressed
                isProcessed = true;
                Date current = new Date();
                long timeDiff = current.getTime() - (mBackPressed != null ? mBackPressed.getTime() : 0);

                // Show notification, to double-press for exit
                if (mBackPressed != null && timeDiff <= 5000) {
                    mActivity.finish();
                } else {
                    mBackPressed = current;
                    Toast.makeText(mActivity, mActivity.getText(R.string.back_notification), Toast.LENGTH_SHORT).show();
                }
            }
        }

        return isProcessed;
    }

    // ------------------------------------------------------------
    // PROTECTED METHODS
    // ------------------------------------------------------------

    protected boolean showQRScanner(String debugCode) {
        // Shown without a back stack entry; any Throwable shows a toast, finishes the activity and
        // returns false.
        boolean isOk = true;
        try {
            CodeScanFragmentBase scanFragment = new DefaultCodeScanFragment();
            scanFragment.setDebugScanCode(debugCode);

            showFragment(scanFragment, false);
        } catch (Throwable e) {
            e.printStackTrace();
            Toast.makeText(mActivity, mActivity.getText(R.string.error_open_qr_scanner), Toast.LENGTH_LONG).show();
            mActivity.finish();
            isOk = false;
        }

        return isOk;
    }
}
