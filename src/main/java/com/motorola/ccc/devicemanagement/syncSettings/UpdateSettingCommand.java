/*
 * Applies one remotely requested device setting, given as a name and an integer, and reports the
 * outcome. `execute` first accepts the name only if it is in one of three allow-lists tied to the
 * System, Secure and Global settings tables, then reads the current value. If the value differs,
 * it routes the write to a dedicated helper (accessibility, Wi-Fi, mobile data, Bluetooth, backup)
 * or to a plain `putInt` on the matching table. It then logs a read-back and posts a status
 * notification. Success and failure reasons are also recorded as `CS_Notif_Sync` events through
 * `DeviceManagementNotifierService`.
 */
package com.motorola.ccc.devicemanagement.syncSettings;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.content.ContentResolver;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.os.IBinder;
import android.provider.Settings;

import com.motorola.blur.service.blur.Log;
import com.motorola.ccc.devicemanagement.DeviceManagementNotifierService;
import com.motorola.ccc.devicemanagement.R;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.HashSet;
import java.util.Set;

/**
 * A `Command` holding a single setting change. Name, value, context and resolver are fixed by the
 * constructor, so each instance applies the same change each time `execute` runs.
 */
public class UpdateSettingCommand implements Command {
    /**
     * Reason strings passed to `logEventFailure` under the `CS_Notif_Sync` event, telling which
     * step of `execute` or which helper failed.
     */
    private static final String SETTING_NOT_SUPPORTED = "setting_not_supported";
    private static final String ACCESSIBILITY_SETTING_FAIL = "accessibility_setting_change_fail";
    private static final String WIFI_SETTING_FAIL = "wifi_setting_change_fail";
    private static final String MOBILEDATA_SETTING_FAIL = "mobiledata_setting_change_fail";
    private static final String BT_SETTING_FAIL = "bluetooth_setting_change_fail";
    private static final String BACKUP_SETTING_FAIL = "backup_setting_change_fail";
    private static final String GET_BACKUP_SETTING_FAIL = "getvalue_backup_setting_failed";
    private static final String SETTING_NOT_CHANGED = "setting_already_contains_value";
    private static final String BACKUP_SETTING_NOT_FOUND = "backup_setting_not_found";
    /**
     * The helpers act only on these two values. For Wi-Fi and Bluetooth, any other value leaves
     * the radio untouched and the helper returns false.
     */
    private static final int ENABLE = 1;
    private static final int DISABLE = 0;
    private static final String TAG = "3CDMsSet.USetCommand";
    /**
     * A fixed notification id, so each status notification replaces the one posted before it
     * rather than stacking.
     */
    private static final int NOTIFY_ID = 100;

    // Supported System settings strings
    private static final Set<String> sSupportedSystemSettings = new HashSet<String>();
    static {
        // Names in this set are read with `Settings.System.getInt` and written with
        // `Settings.System.putInt`.
        sSupportedSystemSettings.add(Settings.System.SCREEN_OFF_TIMEOUT);
        sSupportedSystemSettings.add(Settings.System.SCREEN_BRIGHTNESS_MODE);
        sSupportedSystemSettings.add(Settings.System.SCREEN_BRIGHTNESS);
        sSupportedSystemSettings.add(Settings.System.ACCELEROMETER_ROTATION);
    }

    // Supported Secure settings strings
    private static final Set<String> sSupportedSecureSettings = new HashSet<String>();
    /**
     * Literal keys for entries that this class reads or writes by other means: mobile data through
     * `ConnectivityManager`, and backup through the backup service binder.
     */
    private static final String BACKUP_ENABLED = "backup_enabled";
    private static final String MOBILE_DATA_SETTING = "mobile_data";

    static {
        // Membership here routes a name to the Secure table, unless an earlier branch in `execute`
        // claims it for a dedicated helper.
        sSupportedSecureSettings.add(BACKUP_ENABLED);
        sSupportedSecureSettings.add(Settings.Secure.WIFI_ON);
        sSupportedSecureSettings.add(Settings.Secure.BACKGROUND_DATA);
        sSupportedSecureSettings.add(Settings.Secure.DATA_ROAMING);
        sSupportedSecureSettings.add(Settings.Secure.WIFI_NETWORKS_AVAILABLE_NOTIFICATION_ON);
        sSupportedSecureSettings.add(Settings.Secure.ACCESSIBILITY_ENABLED);
        sSupportedSecureSettings.add(MOBILE_DATA_SETTING);
        sSupportedSecureSettings.add(Settings.Secure.BLUETOOTH_ON);
    }

    // Supported Global settings strings
    private static final Set<String> sSupportedGlobalSettings = new HashSet<String>();

    static {
        // The only Global-table name. Its write path logs no success or failure event; only the
        // notification reports it.
        sSupportedGlobalSettings.add(Settings.Global.WIFI_SLEEP_POLICY);
    }

    private String name;
    private int value;
    /**
     * Taken from the context once in the constructor and reused for all settings reads and writes
     * in `execute`.
     */
    final ContentResolver resolver;
    private Context context;

    public UpdateSettingCommand(Context context, String name, int value) {
        this.context = context;
        this.name = name;
        this.value = value;
        // The context must be non-null here, because the resolver is fetched immediately at
        // construction.
        resolver = this.context.getContentResolver();
    }

    // Update the Setting value
    @Override
    public void execute() {
        // Stays false unless a write path sets it. This is the flag that `notifyStatus` reports at
        // the end.
        boolean status = false;
        // -1 is the "unknown" marker left in place when the current value cannot be read.
        int oldValue = -1;
        Log.d(TAG, "name: " + name + " value: " + value);
        // Fetched before the support check because both mobile-data branches (read and write) use
        // it.
        final ConnectivityManager conManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        // A name in none of the three sets, for example "foo", records a not-supported event,
        // skips all reads and writes, and still falls through to `notifyStatus` with status false.
        if (!sSupportedSystemSettings.contains(name) && !sSupportedSecureSettings.contains(name) && !sSupportedGlobalSettings.contains(name)) {
            Log.i(TAG, name + " Setting not supported.");
            DeviceManagementNotifierService.logEventFailure(context.getContentResolver(), "CS_Notif_Sync", SETTING_NOT_SUPPORTED);
        } else {
            // Check whether value already exist in system, if not update to new value
            try {
                // Mobile data is tested before the Secure table even though its key is in the
                // Secure set, because its current state comes from `ConnectivityManager` rather
                // than the settings table.
                if (name.equalsIgnoreCase(MOBILE_DATA_SETTING)) {
                    // Using reflection API to read the mobile data state as it is a hidden API.
                    try {
                        // If the hidden method is absent or fails, oldValue stays -1, so any
                        // requested 0 or 1 is applied.
                        Method getMobileDataEnabledMethod = conManager.getClass().getMethod("getMobileDataEnabled");
                        // A null result would throw on unboxing in the `if` below; that exception
                        // is caught by the same catch as a missing method.
                        Boolean mobileDataEnabled = (Boolean) getMobileDataEnabledMethod.invoke(conManager);
                        if (mobileDataEnabled) {
                            oldValue = ENABLE;
                        } else {
                            oldValue = DISABLE;
                        }
                    } catch (Exception e) {
                        DeviceManagementNotifierService.logEventFailure(context.getContentResolver(), "CS_Notif_Sync", GET_BACKUP_SETTING_FAIL);
                        e.printStackTrace();
                    }

                } else if (sSupportedSystemSettings.contains(name)) {
                    // `getInt` without a default throws `SettingNotFoundException` when the entry
                    // is absent, which lands in the catch below.
                    oldValue = Settings.System.getInt(resolver, name);
                } else if (sSupportedSecureSettings.contains(name)) {
                    oldValue = Settings.Secure.getInt(resolver, name);
                } else if (sSupportedGlobalSettings.contains(name)) {
                    oldValue = Settings.Global.getInt(resolver, name);
                }
            } catch (Settings.SettingNotFoundException e) {
                // A missing entry is logged as a failure event, but the update still proceeds with
                // oldValue at -1.
                Log.d(TAG, "No entry in the db for setting - " + name);
                DeviceManagementNotifierService.logEventFailure(context.getContentResolver(), "CS_Notif_Sync", BACKUP_SETTING_NOT_FOUND);
                e.printStackTrace();
            }

            // A failed read leaves oldValue at -1, so the update still goes ahead for any
            // requested value other than -1. When the values match, this returns early and no
            // status notification is posted.
            if (value == oldValue) {
                // Setting already set to required value hence not updating it

                Log.d(TAG, name + " setting not changed.");
                DeviceManagementNotifierService.logEventFailure(context.getContentResolver(), "CS_Notif_Sync", SETTING_NOT_CHANGED);
                return;
            } else {
                // update the Setting value using putInt
                Log.d(TAG, "updating Setting - name: " + name + "/ new value to set: " + value + "/ oldValue: " + oldValue);

                // Names with dedicated helpers are tested before the generic table branches.
                // Wi-Fi, Bluetooth, accessibility and backup all sit in the Secure set and would
                // otherwise receive a plain `putInt`.
                if (name.equalsIgnoreCase(Settings.Secure.ACCESSIBILITY_ENABLED)) {
                    status = this.toggleAccessibilitySetting(context, value);
                    if (status) {
                        DeviceManagementNotifierService.logEventSuccess(context.getContentResolver(), "CS_Notif_Sync");
                    } else {
                        DeviceManagementNotifierService.logEventFailure(context.getContentResolver(), "CS_Notif_Sync", ACCESSIBILITY_SETTING_FAIL);
                    }
                } else if (name.equalsIgnoreCase(Settings.Secure.WIFI_ON)) {
                    // The helper receives the field value. A value such as 2 passes the equality
                    // check above but makes `toggleWifi` return false, so a failure event is
                    // logged.
                    status = toggleWifi(value);
                    if (status) {
                        DeviceManagementNotifierService.logEventSuccess(context.getContentResolver(), "CS_Notif_Sync");
                    } else {
                        DeviceManagementNotifierService.logEventFailure(context.getContentResolver(), "CS_Notif_Sync", WIFI_SETTING_FAIL);
                    }
                } else if (name.equalsIgnoreCase(MOBILE_DATA_SETTING)) {
                    // Using reflection API to enable/disable mobile data as it is a hidden API.
                    try {
                        Method setMobileDataEnabledMethod = conManager.getClass().getMethod("setMobileDataEnabled", Boolean.TYPE);
                        if (value == ENABLE) {
                            setMobileDataEnabledMethod.invoke(conManager, true);
                        } else if (value == DISABLE) {
                            setMobileDataEnabledMethod.invoke(conManager, false);
                        }
                        // Set true once the reflective method is found and no exception occurs,
                        // even when the value is neither 0 nor 1 and no call was made.
                        status = true;
                        DeviceManagementNotifierService.logEventSuccess(context.getContentResolver(), "CS_Notif_Sync");
                    } catch (Exception e) {
                        status = false;
                        DeviceManagementNotifierService.logEventFailure(context.getContentResolver(), "CS_Notif_Sync", MOBILEDATA_SETTING_FAIL);
                        e.printStackTrace();
                    }
                } else if (name.equalsIgnoreCase(Settings.Secure.BLUETOOTH_ON)) {
                    status = toggleBluetooth(value);
                    if (status) {
                        DeviceManagementNotifierService.logEventSuccess(context.getContentResolver(), "CS_Notif_Sync");
                    } else {
                        DeviceManagementNotifierService.logEventFailure(context.getContentResolver(), "CS_Notif_Sync", BT_SETTING_FAIL);
                    }
                } else if (sSupportedGlobalSettings.contains(name)) {
                    // The Global, System and non-helper Secure writes record no `CS_Notif_Sync`
                    // event. Their `putInt` result only feeds the notification.
                    status = Settings.Global.putInt(resolver, name, value);
                } else if (sSupportedSystemSettings.contains(name)) {
                    try {
                        // Brightness mode is forced to manual before the level is written, so that
                        // adaptive brightness does not override the new level. If the mode entry
                        // is missing, the catch logs it and the level is still written.
                        if (name.equalsIgnoreCase(Settings.System.SCREEN_BRIGHTNESS)) {
                            // disable adaptive brightness
                            if (Settings.System.getInt(resolver, Settings.System.SCREEN_BRIGHTNESS_MODE) != Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL)
                                Settings.System.putInt(resolver, Settings.System.SCREEN_BRIGHTNESS_MODE, Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
                        }
                    } catch (Settings.SettingNotFoundException e) {
                        Log.d(TAG, name + " Exception - System/Secure/Global Setting not found.");
                    }

                    status = Settings.System.putInt(resolver, name, value);
                } else if (sSupportedSecureSettings.contains(name)) {
                    if (name.equalsIgnoreCase(BACKUP_ENABLED)) {
                        // `toggleBackupSetting` takes no argument and reads the instance field
                        // `value` directly.
                        status = this.toggleBackupSetting();
                        if (status) {
                            DeviceManagementNotifierService.logEventSuccess(context.getContentResolver(), "CS_Notif_Sync");
                        } else {
                            DeviceManagementNotifierService.logEventFailure(context.getContentResolver(), "CS_Notif_Sync", BACKUP_SETTING_FAIL);
                        }
                    } else {
                        status = Settings.Secure.putInt(resolver, name, value);
                    }
                }

                // The read-back below only logs; it never changes `status`. For mobile data
                // nothing is re-read, and the requested state is logged only when the write
                // reported success.
                try {
                    // Check whether Setting updated to new value after update
                    if (name.equalsIgnoreCase(MOBILE_DATA_SETTING)) {
                        if (status) {
                            if (value == ENABLE) {
                                Log.d(TAG, "After update - mobile_data setting is enabled.");
                            } else if (value == DISABLE) {
                                Log.d(TAG, "After update - mobile_data setting is disabled.");
                            }
                        }
                    } else if (sSupportedSystemSettings.contains(name)) {
                        Log.d(TAG, "After update - System Setting " + name + " value is " + Settings.System.getInt(resolver, name));
                    } else if (sSupportedSecureSettings.contains(name)) {
                        Log.d(TAG, "After update - Secure Setting " + name + " value is " + Settings.Secure.getInt(resolver, name));
                    } else if (sSupportedGlobalSettings.contains(name)) {
                        Log.d(TAG, "After update - Global Setting " + name + " value is " + Settings.Global.getInt(resolver, name));
                    }

                } catch (Settings.SettingNotFoundException e) {
                    Log.d(TAG, name + " Exception - System/Secure/Global Setting not found.");
                }
            }
        }
        // Reached for unsupported names and for every attempted update. Only the already-equal
        // early return skips the notification.
        this.notifyStatus(name, status);
    }

    //Toggle backup settings
    public boolean toggleBackupSetting() {
        // Enables or disables backup through the hidden backup manager interface. It loads
        // `IBackupManager`, finds its nested stub class, fetches the backup service binder from
        // `ServiceManager`, wraps it with `asInterface` and calls `setBackupEnabled`. It returns
        // true only when that call completes without throwing; a missing stub or any reflection
        // failure returns false.
        boolean status = false;
        try {
            Class<?> backupManagerClass;
            Class<?> stubClass = null;
            String setting = null;
            Field settingField = Settings.Secure.class.getDeclaredField("BACKUP_ENABLED");
            setting = (String) settingField.get(null);
            backupManagerClass = Class.forName("android.app.backup.IBackupManager");
            for (Class<?> nestedClass : backupManagerClass.getClasses()) {
                String className = nestedClass.getName();
                // If several nested class names contain "Stub", the last one seen by the loop
                // wins.
                if (className.contains("Stub")) {
                    stubClass = nestedClass;
                }
            }
            if (stubClass != null) {
                Class<?> serviceManagerClass = Class.forName("android.os.ServiceManager");
                Field backupServiceField = Class.forName("android.content.Context").getField("BACKUP_SERVICE");
                // A static field is read, so the `context` argument is ignored by `Field.get`.
                String serviceName = (String) backupServiceField.get(context);
                Method getServiceMethod = serviceManagerClass.getMethod("getService", String.class);
                Method asInterfaceMethod = stubClass.getMethod("asInterface", IBinder.class);
                Method setBackupEnabledMethod = backupManagerClass.getMethod("setBackupEnabled", Boolean.TYPE);

                // `getService` is static, so the freshly created `ServiceManager` instance is
                // ignored as the receiver. The call only needs the service name.
                IBinder binder = (IBinder) getServiceMethod.invoke(serviceManagerClass.newInstance(), serviceName);
                // Enabling is strictly `value == 1`. Both 0 and any other value, such as 2, pass
                // false and disable backup.
                setBackupEnabledMethod.invoke(asInterfaceMethod.invoke(stubClass, binder), value == ENABLE);
                status = true;
                Log.d(TAG, "is backup setting toggled? " + status);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return status;
    }

    //Toggle Accessibility Settings
    public boolean toggleAccessibilitySetting(Context context, int value) {

        Log.d(TAG, "enable Accessibility Settings");
        boolean status = false;
        ContentResolver resolver = context.getContentResolver();

        try {
            // The trailing colon matches the colon-separated component list format these
            // accessibility settings use.
            String enabledServiceString = "com.google.android.marvin.talkback/com.google.android.marvin.talkback.TalkBackService" + ":";

            // first get current user. Do this via reflection as API is internal / hidden
            ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            Method getCurrentUserMethod = ActivityManager.class.getMethod("getCurrentUser");
            // The hidden `getCurrentUser` is static, so the `ActivityManager` instance passed to
            // `invoke` is not used as a receiver.
            int userId = (Integer) getCurrentUserMethod.invoke(am);

            // using reflection for the UserId parameter
            Method putStringForUserMethod = Settings.Secure.class.getMethod("putStringForUser", ContentResolver.class, String.class, String.class, Integer.TYPE);
            Method putIntForUserMethod = Settings.Secure.class.getMethod("putIntForUser", ContentResolver.class, String.class, Integer.TYPE, Integer.TYPE);

            // using reflection for the hidden setting names
            Field enabledAccessibilityServicesField = Settings.Secure.class.getDeclaredField("TOUCH_EXPLORATION_GRANTED_ACCESSIBILITY_SERVICES");
            String enabledSetting = (String) enabledAccessibilityServicesField.get(null);
            Field scriptInjectionField = Settings.Secure.class.getDeclaredField("ACCESSIBILITY_SCRIPT_INJECTION");
            String scriptInjectionSetting = (String) scriptInjectionField.get(null);

            // On enable, the service is granted touch exploration; on disable, the granted entry
            // is cleared with null. Any other value writes neither.
            if (value == ENABLE) {
                putStringForUserMethod.invoke(Settings.Secure.class.newInstance(), resolver, enabledSetting, enabledServiceString, userId);
            } else if (value == DISABLE) {
                putStringForUserMethod.invoke(Settings.Secure.class.newInstance(), resolver, enabledSetting, null, userId);
            }
            // The raw value is stored as-is in the script-injection, touch-exploration and
            // accessibility-enabled flags, so 1 turns them on and 0 turns them off.
            putIntForUserMethod.invoke(Settings.Secure.class.newInstance(), resolver, scriptInjectionSetting, value, userId);
            // This entry lists the TalkBack component, and is cleared on disable.
            putStringForUserMethod.invoke(Settings.Secure.class.newInstance(), resolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES, value == DISABLE ? null : enabledServiceString, userId);
            putIntForUserMethod.invoke(Settings.Secure.class.newInstance(), resolver, Settings.Secure.TOUCH_EXPLORATION_ENABLED, value, userId);
            putIntForUserMethod.invoke(Settings.Secure.class.newInstance(), resolver, Settings.Secure.ACCESSIBILITY_ENABLED, value, userId);
            // True means all reflective writes completed without throwing. The return values of
            // the put methods are not checked.
            status = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return status;
    }

    /**
     * Returns `WifiManager.setWifiEnabled`'s result for 1 or 0. It returns false when the Wi-Fi
     * service is unavailable or the value is anything else.
     */
    private boolean toggleWifi(int value) {
        Log.d(TAG, "toggleWifi.");
        boolean isWifiSet = false;
        final WifiManager wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        if (wm != null) {
            if (value == ENABLE) {
                isWifiSet = wm.setWifiEnabled(true);
            } else if (value == DISABLE) {
                isWifiSet = wm.setWifiEnabled(false);
            }
        }
        return isWifiSet;
    }

    /**
     * Mirrors `toggleWifi` using the default adapter's `enable` and `disable` results. Values
     * other than 0 or 1 return false without touching the adapter.
     */
    private boolean toggleBluetooth(int value) {
        Log.d(TAG, "toggleBluetooth.");
        boolean isBtSet = false;
        final BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();
        // no adapter on devices without Bluetooth
        if (btAdapter != null) {
            if (value == ENABLE) {
                isBtSet = btAdapter.enable();
            } else if (value == DISABLE) {
                isBtSet = btAdapter.disable();
            }
        }
        return isBtSet;
    }

    private void notifyStatus(String name, boolean status) {
        Log.d(TAG, "notifyStatus - name: " + name + " status: " + status);
        // For example, name `wifi_on` with status true gives "wifi_on setting update
        // successfully!", which is used as both ticker and content text.
        String text = name + " setting update " + (status ? "successfully!" : "Failed!");
        // build notification
        Notification notification = new Notification.Builder(context)
                .setTicker(text)
                .setSmallIcon(android.R.drawable.stat_notify_chat)
                .setContentTitle("Setting Update Complete")
                .setContentText(text)
                .setAutoCancel(true)
                .setDefaults(Notification.DEFAULT_ALL)
                .setWhen(System.currentTimeMillis())
                .setColor(context.getResources().getColor(R.color.notif_accent))
                .getNotification();

        // Notifying with the fixed `NOTIFY_ID` replaces any earlier status notification from this
        // class instead of adding another.
        NotificationManager notificationManager = (NotificationManager) this.context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(NOTIFY_ID, notification);
    }
}
