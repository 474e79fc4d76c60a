// Stand-in for the Motorola platform settings class com.motorola.android.provider.MotorolaSettings, kept in Settings.Global/Secure under the same names.
package com.motorola.android.provider;

import android.content.ContentResolver;
import android.content.Context;
import android.provider.Settings;

public final class MotorolaSettings {
    private final ContentResolver mResolver;

    private MotorolaSettings(Context context) {
        mResolver = context.getContentResolver();
    }

    public static MotorolaSettings getInstance(Context context) {
        return new MotorolaSettings(context);
    }

    /**
     * Stores a global setting; Global.getString reads it back.
     */
    public boolean putMotoSettingValueAsString(String name, String value) {
        return Settings.Global.putString(mResolver, name, value);
    }

    public static final class Secure {
        public static int getInt(ContentResolver resolver, String name, int def) {
            return Settings.Secure.getInt(resolver, name, def);
        }
    }

    public static final class Global {
        public static String getString(ContentResolver resolver, String name) {
            return Settings.Global.getString(resolver, name);
        }
    }
}
