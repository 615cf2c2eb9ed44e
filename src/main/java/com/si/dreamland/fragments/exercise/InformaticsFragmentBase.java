/*
 * onCreateView takes its layout and view ids from the subclass, fills the texts from mElement, and
 * wires the send button. It fills the e-mail spinner at once when GET_ACCOUNTS is granted, or
 * later from onRequestPermissionsResult. Picking an address copies it into the edit field.
 * sendEmail checks the address, takes the serial of BooksManager's last book, and starts an
 * EmailSender. The send button stays disabled until onSendFinished runs for that same sender, from
 * a callback or from a failed load.
 */
package com.si.dreamland.fragments.exercise;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.Log;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.si.dreamland.R;
import com.si.dreamland.dataobjects.BookDescription;
import com.si.dreamland.dataobjects.pageelements.PageElementInformatics;
import com.si.dreamland.fragments.NavigationFragment;
import com.si.dreamland.network.EmailSender;
import com.si.dreamland.utils.BooksManager;
import com.si.utils.PermissionUtils;
import com.si.utils.SIModel;
import com.si.utils.SIModelObserverAdapter;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Shows an information file of the book and asks the server to e-mail it. The address is typed
 * or picked from the device's accounts. Subclasses supply every layout and view id through
 * getLayoutInfo, and setData must run before onCreateView, or only the bare layout is shown.
 */
public abstract class InformaticsFragmentBase extends NavigationFragment {
    private static final String TAG = InformaticsFragmentBase.class.getSimpleName();
    private static final int PERMISSION_REQUEST_CODE = 15;

    /**
     * Protected so subclasses can read it; setData fills it and onCreateView reads it.
     */
    protected PageElementInformatics mElement;

    /**
     * Stored for the spinner adapter, which inflates the hint layout long after onCreateView.
     */
    private InformaticsUIIds mIds;
    private EditText mEditEmail;
    private Spinner mSpinnerEmails;
    private View mBtnSend;
    /**
     * The send in flight; onSendFinished compares against it by identity.
     */
    private EmailSender mSender;

    public void setData(PageElementInformatics data) {
        mElement = data;
    }

    protected abstract InformaticsUIIds getLayoutInfo();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Asked again on each view creation, so a recreated view gets the current ids.
        mIds = getLayoutInfo();
        View rootView = inflater.inflate(mIds.layout, container, false);
        if (mElement == null) {
            Log.e(TAG, "PageElementInformatics is null");
            return rootView;
        }

        setBgForTablet(rootView, mIds.tabletBgId);
        ((TextView) rootView.findViewById(mIds.txtName)).setText(mElement.getInformationName());
        ((TextView) rootView.findViewById(mIds.txtDescription)).setText(mElement.getInformationDescription());
        ((TextView) rootView.findViewById(mIds.txtEmailCaveat)).setText(R.string.inform_email_caveat);

        mEditEmail = (EditText) rootView.findViewById(mIds.editEmail);
        mSpinnerEmails = (Spinner) rootView.findViewById(mIds.spinnerEmailsList);
        mBtnSend = rootView.findViewById(mIds.btnSend);
        mBtnSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendEmail();
            }
        });

        // The spinner stays hidden until the accounts may be read.
        mSpinnerEmails.setVisibility(View.GONE);
        // Without the permission the spinner stays hidden for now; a grant fills it later.
        if (PermissionUtils.checkAndAskPermissions(getActivity(), new String[]{Manifest.permission.GET_ACCOUNTS},
                PERMISSION_REQUEST_CODE, true)) {
            fillEmailsList();
        }
        return rootView;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        if (requestCode == PERMISSION_REQUEST_CODE) {
            // The null check covers a result arriving when onCreateView returned early, with no
            // spinner.
            if (PermissionUtils.isAllGranted(grantResults) && mSpinnerEmails != null) {
                fillEmailsList();
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * The first row is a hint. Picking any other row copies its address into the edit field.
     */
    private void fillEmailsList() {
        List<String> emails = getAccountEmails();
        // With no accounts, or with the accounts unreadable, the spinner stays hidden.
        if (emails.isEmpty()) {
            mSpinnerEmails.setVisibility(View.GONE);
            return;
        }
        // Row 0 is the hint, so account k sits at position k+1 and items.get(position) gives its
        // address.
        final List<String> items = new ArrayList<>();
        items.add(getString(R.string.inform_choose_email));
        items.addAll(emails);

        ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), mIds.spinnerItemLayout, android.R.id.text1, items) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                if (position == 0) {
                    // The hint row is inflated fresh each time and never taken from convertView.
                    View hint = LayoutInflater.from(getContext()).inflate(mIds.spinnerItemHintLayout, parent, false);
                    ((TextView) hint.findViewById(android.R.id.text1)).setText(items.get(0));
                    return hint;
                }
                // Rows are never recycled into the hint layout and back.
                return super.getView(position, null, parent);
            }

            @Override
            public View getDropDownView(int position, View convertView, ViewGroup parent) {
                if (position == 0) {
                    // The dropdown shows the hint row with the same hint layout as the closed
                    // spinner.
                    return getView(position, null, parent);
                }
                return super.getDropDownView(position, null, parent);
            }
        };
        mSpinnerEmails.setAdapter(adapter);
        mSpinnerEmails.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Choosing the hint leaves any typed address untouched.
                if (position > 0) {
                    mEditEmail.setText(items.get(position));
                    // Moves the cursor to the end of the copied address.
                    mEditEmail.setSelection(mEditEmail.getText().length());
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        mSpinnerEmails.setVisibility(View.VISIBLE);
    }

    /**
     * Account names that are e-mail addresses, each once, in the order the system lists them.
     */
    private List<String> getAccountEmails() {
        Set<String> emails = new LinkedHashSet<>();
        try {
            Account[] accounts = AccountManager.get(getActivity()).getAccounts();
            for (Account account : accounts) {
                if (account.name != null && Patterns.EMAIL_ADDRESS.matcher(account.name).matches()) {
                    emails.add(account.name);
                }
            }
        } catch (SecurityException e) {
            Log.e(TAG, "Accounts are not readable", e);
        }
        return new ArrayList<>(emails);
    }

    private void sendEmail() {
        // Trimmed before validation, so stray spaces around an address still pass.
        final String email = mEditEmail.getText().toString().trim();
        if (TextUtils.isEmpty(email) || !Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            Toast.makeText(getActivity(), R.string.inform_email_invalid, Toast.LENGTH_SHORT).show();
            return;
        }
        // The serial of the last book from BooksManager identifies the book to the server; without
        // a book nothing is sent.
        BookDescription book = BooksManager.getInstance().getLastBook();
        if (book == null) {
            Toast.makeText(getActivity(), R.string.inform_send_failed, Toast.LENGTH_SHORT).show();
            return;
        }

        // The result may come after the screen is left, so it is told with the application
        // context.
        final Context appContext = getActivity().getApplicationContext();
        // The sender gets the book serial, the information file id and the checked address.
        final EmailSender sender = new EmailSender(book.getSerial(), mElement.getInformationFileId(), email);
        sender.addObserver(new SIModelObserverAdapter() {
            @Override
            public void modelDidLoad(SIModel aModel) {
                // The button is re-enabled before the toast; the toast uses the application
                // context, which stays valid after the screen is left.
                onSendFinished(sender);
                Toast.makeText(appContext, appContext.getString(R.string.inform_send_success, email), Toast.LENGTH_LONG).show();
            }

            @Override
            public void modelDidFailToLoad(SIModel aModel) {
                onSendFinished(sender);
                Toast.makeText(appContext, R.string.inform_send_failed, Toast.LENGTH_LONG).show();
            }
        });

        mSender = sender;
        // Disabled to block double sends until onSendFinished.
        mBtnSend.setEnabled(false);
        // load returns false without any callback when the network is unreachable.
        if (!sender.load()) {
            // With no callback to come, the button must be re-enabled here.
            onSendFinished(sender);
            Toast.makeText(getActivity(), R.string.inform_no_internet, Toast.LENGTH_SHORT).show();
        }
    }

    private void onSendFinished(EmailSender sender) {
        // Only the sender that is still current re-enables the button and clears the field.
        if (mSender == sender) {
            mSender = null;
            mBtnSend.setEnabled(true);
        }
    }

    /**
     * Layout and view ids of the screen, filled in by the subclass.
     */
    public static class InformaticsUIIds {
        /**
         * Layout inflated by onCreateView.
         */
        public int layout;
        /**
         * Spinner row layout; it must contain android.R.id.text1.
         */
        public int spinnerItemLayout;
        /**
         * Hint row layout for position 0; it must also contain android.R.id.text1.
         */
        public int spinnerItemHintLayout;
        public int editEmail;
        public int spinnerEmailsList;
        public int btnSend;
        public int txtDescription;
        public int txtName;
        public int txtEmailCaveat;
        public int tabletBgId;

        public InformaticsUIIds() {
        }
    }
}
