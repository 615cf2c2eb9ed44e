/*
 * Stand-in for Google Play services' account picker (com.google.android.gms:play-services-base),
 * which Maven Central does not serve. The picker is the host's: the intent is answered by whoever
 * plays the user, with the chosen account's name under AccountManager.KEY_ACCOUNT_NAME. Only the
 * member that google-api-client-android's GoogleAccountCredential calls.
 */
package com.google.android.gms.common;

import android.accounts.Account;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;

public final class AccountPicker {

    public static Intent newChooseAccountIntent(Account selectedAccount, ArrayList<Account> allowableAccounts,
            String[] allowableAccountTypes, boolean alwaysPromptForAccount, String descriptionOverrideText,
            String addAccountAuthTokenType, String[] addAccountRequiredFeatures, Bundle addAccountOptions) {
        return new Intent("com.google.android.gms.common.account.CHOOSE_ACCOUNT")
                .setPackage("com.google.android.gms")
                .putExtra("allowableAccountTypes", allowableAccountTypes)
                .putExtra("selectedAccount", selectedAccount);
    }
}
