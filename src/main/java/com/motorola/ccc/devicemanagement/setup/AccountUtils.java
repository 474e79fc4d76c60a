/*
 * Looks up the device's single account of one fixed type through AccountHelper and exposes its
 * email, id and token user data as strings. getAccount and accountExists go through
 * AccountManager. The user-data getters go through the content resolver and never return null.
 */
package com.motorola.ccc.devicemanagement.setup;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.util.Log;

import com.motorola.blur.service.blur.accounts.AccountHelper;

public class AccountUtils {
    public static Account getAccount(AccountManager am) {
        return AccountHelper.getAccount(am, "com.motorola.blur.service.bsutils.motorola");
    }
    
    public static boolean accountExists(AccountManager am) {
        return getAccount(am) != null;
    }

    /**
     * Returns "" rather than null in three cases: the context is null, the lookup throws (the
     * exception is only logged), or no value is stored. Callers can therefore use the result
     * directly.
     */
    private static String getUserData(Context context, String key) {
        String value = null;
        if (context != null) {
            try {
                value = AccountHelper.getAccountData(context.getContentResolver(), 
                        key, "com.motorola.blur.service.bsutils.motorola");
            } catch (Exception e) {
                Log.e("3CDM", "got " + e);
            }
        }
        if (value == null) {
            value = "";
        }
        return value;
    }
    
    public static String getUserEmail(Context context) {
        return getUserData(context, 
                "com.motorola.blur.service.bsutils.MOTOID_USER_CREDS_EMAIL");
    }
    
    public static String getUserId(Context context) {
        return getUserData(context, 
                "com.motorola.blur.service.bsutils.MOTOID_USER_ACCOUNT_ID");
    }
    
    public static String getUserToken(Context context) {
        return getUserData(context, 
                "com.motorola.blur.service.bsutils.MOTOID_USER_ACCOUNT_TOKEN");
    }
}
