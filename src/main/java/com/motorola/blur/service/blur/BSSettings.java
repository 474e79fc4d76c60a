package com.motorola.blur.service.blur;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.motorola.ccc.cce.CCEUtils;

/**
 * Reads and writes BlurService Mother settings through the BSMotherProvider.
 */
public class BSSettings {
    public static final String AUTHORITY = "com.motorola.blur.service.blur.bsmotherprovider";

    public static final String COMMA_DELIMITER = ",";

    public static final String VALUE_COL = "value";

    /**
     * These names must equal ReadableKeys names, because the provider's matcher only registers
     * ReadableKeys paths and matches by the name string.
     */
    public static enum WriteableKeys {
        NotificationMechanismCurrentValue,
        SendPersonalInfo,
        SingleParentMode,
    }

    public static enum ReadableKeys {
        NotificationMechanismCurrentValue,
        SendPersonalInfo,
        SingleParentMode,
        DeviceId,
        GlobalMode,
        UserIdentityProviders,
        GoogleTokenValidityInterval,
        ForgotPasswordHelpUrl,
    }

    private static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY);

    public static String getSetting(Context context, ContentResolver resolver, ReadableKeys key) {
        String ret = null;
        Uri uri = CONTENT_URI;
        // On non-Moto devices the package-specific authority is used. The provider rewrites it to
        // AUTHORITY before matching, so the key lookup is the same.
        if (CCEUtils.isNonMotoDevice(context)) {
            uri = Uri.parse("content://" + context.getPackageName() + ".blur.bsmotherprovider");
        }

        Cursor cursor = resolver.query(Uri.withAppendedPath(uri, key.toString()),
            new String [] {VALUE_COL}, null, null, null);
        if(null != cursor) {
            try {
                if (cursor.moveToFirst()) {
                    ret = cursor.getString(0);
                }
            } finally {
                cursor.close();
            }
        }

        return ret;
    }

    public static boolean setSetting(ContentResolver resolver,
        WriteableKeys key, String value) {

        ContentValues values = new ContentValues();
        values.put(VALUE_COL, value);

        // Unlike getSetting, writes always use CONTENT_URI, even on non-Moto devices.
        int ret = resolver.update(Uri.withAppendedPath(CONTENT_URI, key.toString()),
            values, null, new String[0]);

        return ret == 1;
    }
}
