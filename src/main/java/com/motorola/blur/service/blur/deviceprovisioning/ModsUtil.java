package com.motorola.blur.service.blur.deviceprovisioning;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.net.Uri;
import android.os.IBinder;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.motorola.blur.service.blur.Log;

import java.util.Set;
import java.util.TreeSet;

/**
 * Mods (attachable accessories) known to the mod service. The mod service (package
 * com.motorola.modservice) is bound while Blur Service runs and publishes its mod database
 * through its provider; each row is one mod ever attached, "online" = 1 while it is attached.
 * When the service or its provider is absent, every set is empty.
 */
public class ModsUtil {
    /** Also the name of the preferences file holding the sets stored at the last login */
    public static final String LOG_TAG = "ModsUtil";

    private static final String MOD_SERVICE_PACKAGE = "com.motorola.modservice";
    private static final String ACTION_BIND_MANAGER = "com.motorola.mod.action.BIND_MANAGER";
    private static final Uri MOD_DB_URI = Uri.parse("content://com.motorola.modservice.provider/mods");
    private static final String[] MOD_DB_COLUMNS = {"vendor_id", "product_id", "unique_id", "firmware_version"};

    private static boolean sBound = false;

    private static ServiceConnection sConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            Log.i(LOG_TAG, "mod service connected");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            Log.i(LOG_TAG, "mod service disconnected");
        }
    };

    private ModsUtil() {
    }

    public static class ModInfo implements Comparable<ModInfo> {
        private String vendorId;
        private String productId;
        private String uniqueId;
        private String firmwareVersion;

        public ModInfo(String vendorId, String productId, String uniqueId, String firmwareVersion) {
            this.vendorId = vendorId;
            this.productId = productId;
            this.uniqueId = uniqueId;
            this.firmwareVersion = firmwareVersion;
        }

        public String toJSONString() {
            return new Gson().toJson(this);
        }

        @Override
        public int compareTo(ModInfo other) {
            int result = compare(uniqueId, other.uniqueId);
            if (result == 0) result = compare(vendorId, other.vendorId);
            if (result == 0) result = compare(productId, other.productId);
            if (result == 0) result = compare(firmwareVersion, other.firmwareVersion);
            return result;
        }

        private static int compare(String a, String b) {
            if (a == null) return (b == null) ? 0 : -1;
            if (b == null) return 1;
            return a.compareTo(b);
        }
    }

    /** All mods in the mod service's database */
    public static Set<ModInfo> queryModDB(Context context) {
        return queryMods(context, null, null);
    }

    /** The mods attached now */
    public static Set<ModInfo> getCurrentOnlineModSet(Context context) {
        return queryMods(context, "online=?", new String[] {"1"});
    }

    private static Set<ModInfo> queryMods(Context context, String selection, String[] selectionArgs) {
        Set<ModInfo> mods = new TreeSet<ModInfo>();
        Cursor c = context.getContentResolver().query(MOD_DB_URI, MOD_DB_COLUMNS, selection, selectionArgs, null);
        if (c == null) {
            Log.i(LOG_TAG, "queryMods: mod database not available");
            return mods;
        }
        try {
            while (c.moveToNext()) {
                mods.add(new ModInfo(c.getString(0), c.getString(1), c.getString(2), c.getString(3)));
            }
        } finally {
            c.close();
        }
        return mods;
    }

    /** The set stored under key by MMApiProvisionService.persistModsInfo; empty when none */
    public static Set<ModInfo> getModSetFromPrefs(Context context, String key) {
        Set<ModInfo> mods = null;
        String json = context.getSharedPreferences(LOG_TAG, Context.MODE_PRIVATE).getString(key, null);
        if (!TextUtils.isEmpty(json)) {
            mods = new Gson().fromJson(json, new TypeToken<TreeSet<ModInfo>>() {}.getType());
        }
        return (mods != null) ? mods : new TreeSet<ModInfo>();
    }

    /** Mods of the database that were there at the last login too */
    public static Set<ModInfo> getActiveModSet(Set<ModInfo> lastLogin, Set<ModInfo> db) {
        Set<ModInfo> last = new TreeSet<ModInfo>(lastLogin);
        Set<ModInfo> active = new TreeSet<ModInfo>();
        for (ModInfo mod : db) {
            if (last.contains(mod)) active.add(mod);
        }
        return active;
    }

    /** Mods of the database that were not there at the last login */
    public static Set<ModInfo> getNewModSet(Set<ModInfo> lastLogin, Set<ModInfo> db) {
        Set<ModInfo> last = new TreeSet<ModInfo>(lastLogin);
        Set<ModInfo> added = new TreeSet<ModInfo>();
        for (ModInfo mod : db) {
            if (!last.contains(mod)) added.add(mod);
        }
        return added;
    }

    public static synchronized void bindModManagerService(Context context) {
        if (!sBound) {
            Intent intent = new Intent(ACTION_BIND_MANAGER).setPackage(MOD_SERVICE_PACKAGE);
            sBound = context.bindService(intent, sConnection, Context.BIND_AUTO_CREATE);
            Log.i(LOG_TAG, "bindModManagerService: bound = " + sBound);
        }
    }

    public static synchronized void unbindModManagerService(Context context) {
        if (sBound) {
            context.unbindService(sConnection);
            sBound = false;
        }
    }
}
