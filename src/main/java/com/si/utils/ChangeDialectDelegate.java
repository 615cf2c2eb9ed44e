/*
 * Shows a dialog for picking a language, stores the choice in Preferences and mirrors it on a
 * TextView. The host calls onCreateView first, then onSaveInstanceState, onResume and onPause from
 * its own lifecycle. onCreateView is the only method that sets mContext, so the other lifecycle
 * calls do nothing until it has bound a view. The dialog opens from onResume while mNeedDialog is
 * set, or when the TextView is tapped. Picking an item saves the language, updates the text,
 * notifies mDialectListener, clears mNeedDialog and dismisses the dialog.
 */
package com.si.utils;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import com.si.dreamland.R;
import com.si.dreamland.utils.AppSettings;
import com.si.dreamland.utils.DialogUtils;
import com.si.dreamland.utils.MultiLangOptions;
import com.si.dreamland.utils.Preferences;

public class ChangeDialectDelegate implements View.OnClickListener {
    public static final String TAG = ChangeDialectDelegate.class.getSimpleName();

    private static final String KEY_NEED_DIALOG = "need_dialog";

    /**
     * This listener is read only when the dialog is cancelled. onClick sets it to null, so after
     * any tap, cancels are no longer forwarded until setCancelListener is called again.
     */
    private DialogInterface.OnCancelListener mCancelListener;


    private Context mContext;
    private TextView mTxtDialect;
    /**
     * Set when no language is installed or when restored from saved state. It is cleared only when
     * a language is picked.
     */
    private boolean mNeedDialog = false;
    private Dialog mDialectDialog;
    private IOnDialectChanged mDialectListener;

    public interface IOnDialectChanged {
        void onDialectChanged();
    }

    public ChangeDialectDelegate setCancelListener(DialogInterface.OnCancelListener listener) {
        mCancelListener = listener;
        return this;
    }

    public ChangeDialectDelegate setDialectChangedListener(IOnDialectChanged listener) {
        mDialectListener = listener;
        return this;
    }

    /**
     * Returns rootView unchanged. A zero id or a null root leaves mContext null, which turns every
     * later lifecycle call into a no-op.
     */
    public View onCreateView(Context context, View rootView, int dialectViewId, Bundle savedInstanceState) {
        if (dialectViewId != 0 && rootView != null) {
            mContext = context;

            // get dialect view on provided root view
            mTxtDialect = (TextView) rootView.findViewById(dialectViewId);
            if (mTxtDialect != null) {
                mTxtDialect.setOnClickListener(this);
                // set dialect value
                if (Preferences.isLanguageInstalled(mContext)) {
                    mTxtDialect.setText(Preferences.getCurrentLanguage(mContext).langNameRes);
                } else {
                    mTxtDialect.setText(mContext.getString(R.string.dialect_select));
                }
            } else {
                Log.e(TAG, "No view for dialect choosing!!!");
            }

            // dialects dialog check
            if (!Preferences.isLanguageInstalled(mContext)) {
                mNeedDialog = true;
            } else if (savedInstanceState != null) {
                mNeedDialog = savedInstanceState.getBoolean(KEY_NEED_DIALOG, false);
            }
        }

        return rootView;
    }

    public void onSaveInstanceState(Bundle outState) {
        if (mContext != null) {
            outState.putBoolean(KEY_NEED_DIALOG, mNeedDialog);
        }
    }

    public void onResume() {
        if (mContext != null) {
            // This reopens the dialog that onPause dismissed, as long as no language has been
            // picked yet.
            if (mNeedDialog) {
                showDialog();
            }
        }
    }

    public void onPause() {
        if (mContext != null) {
            // Dismiss does not fire the cancel listener, so pausing is not reported as a cancel.
            dismissDialog();
        }
    }

    @Override
    public void onClick(View view) {
        // A tap always builds a new dialog, even when a language is already installed.
        showDialog();
        mCancelListener = null;
    }

    private void showDialog() {
        // create list of dialects
        MultiLangOptions multiLanguages = AppSettings.getMultiLangOptions();
        // langNames is filled in the same order as langs, so the position clicked in the dialog
        // indexes straight back into langs.
        final MultiLangOptions.Language[] langs = multiLanguages.getLanguages(false);

        String[] langNames = new String[langs.length];
        for (int i = 0; i < langNames.length; i++) {
            langNames[i] = mContext.getString(langs[i].langNameRes);
        }

        mDialectDialog = DialogUtils.createDialog(mContext,
                mContext.getString(R.string.dialog_dialects_title),
                mContext.getString(R.string.dialog_dialects_message),
                langNames,
                new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                        Preferences.setCurrentLanguage(mContext, langs[position].langId);
                        if (mTxtDialect != null)
                            mTxtDialect.setText(Preferences.getCurrentLanguage(mContext).langNameRes);
                        if (mDialectListener != null) {
                            mDialectListener.onDialectChanged();
                        }

                        // The flag is cleared before dismissing, so the next onResume does not
                        // reopen the dialog.
                        mNeedDialog = false;
                        dismissDialog();
                    }
                });
        mDialectDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                if (mCancelListener != null) {
                    mCancelListener.onCancel(mDialectDialog);
                }
            }
        });
        mDialectDialog.show();
    }

    private void dismissDialog() {
        // The null check and the reset make repeated calls, such as onPause after a selection,
        // harmless.
        if (mDialectDialog != null) {
            mDialectDialog.dismiss();
            mDialectDialog = null;
        }
    }
}
