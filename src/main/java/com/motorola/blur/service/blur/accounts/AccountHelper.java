package com.motorola.blur.service.blur.accounts;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentResolver;

import com.motorola.ccc.devicemanagement.DeviceAdminApplication;
import com.motorola.ccc.sso.accounts.AccountNotFoundException;
import com.motorola.ccc.sso.accounts.MotoAccount;
import com.motorola.ccc.sso.accounts.MotoAccountManager;

/**
 * Reads the Moto account of MotoAccountManager in the form of the older account screens: an
 * Account and values by account data key.
 */
public class AccountHelper {

    /**
     * @return the account under the given type, or null when there is no Moto account
     */
    public static Account getAccount(AccountManager am, String type) {
        final MotoAccount account = getMotoAccount();
        try {
            return (account != null) ? new Account(account.getLogin(), type) : null;
        } catch (AccountNotFoundException e) {
            return null;
        }
    }

    /**
     * @return the value of the account data key, or null when there is no account or the key
     *         is not known. The v1 Google token key reads the provider token.
     */
    public static String getAccountData(ContentResolver resolver, String key, String type) {
        final MotoAccount account = getMotoAccount();
        if (account == null) {
            return null;
        }
        try {
            switch (key) {
                case "com.motorola.blur.service.bsutils.MOTOID_USER_CREDS_EMAIL":
                    return account.getLogin();
                case "com.motorola.blur.service.bsutils.MOTOID_USER_CREDS_PROVIDER":
                    return account.getProvider().toString();
                case "com.motorola.blur.service.bsutils.MOTOID_USER_ACCOUNT_ID":
                    return account.getUserId();
                case "com.motorola.blur.service.bsutils.MOTOID_USER_ACCOUNT_TOKEN":
                    return account.getCachedMotoAuthToken();
                case "com.motorola.blur.service.bsutils.MOTOID_USER_ACCOUNT_TOKEN_EXPIRED":
                    return Boolean.toString(!account.isCachedMotoAuthTokenValid());
                case "com.motorola.blur.service.bsutils.MOTOID_USER_VERIFIED_STATUS":
                    return MotoAccount.VerificationStatus.fromBool(account.isVerified()).toString();
                case "com.motorola.blur.service.bsutils.MOTOID_GOOGLE_ACCESS_TOKEN":
                    return account.getCachedProviderAuthToken();
                default:
                    return null;
            }
        } catch (AccountNotFoundException e) {
            return null;
        }
    }

    private static MotoAccount getMotoAccount() {
        return MotoAccountManager.get(DeviceAdminApplication.getGlobalContext()).getAccount();
    }
}
