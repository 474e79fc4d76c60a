/*
 * Carries out device actions against the DevicePolicyManager for the AdminReceiver component:
 * location reports, wipe, lock, ring and lost mode. Each action is gated by the always-allowed
 * bypass from configuration, by the admin being active, or by either one, depending on the method.
 * State is shared through DeviceAdminConfigUtils keys such as USER_PRESENT, DEVICE_RINGING and
 * LOST_MODE, and through the static ring timer, so separate instances see the same ring. Lost mode
 * turns the low-battery smart rule on or off with a broadcast, after reading its state from a
 * content provider.
 */
package com.motorola.ccc.devicemanagement;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.CountDownTimer;
import android.os.Vibrator;
import android.text.TextUtils;
import android.util.Log;

import com.motorola.blur.service.blur.BSUtils;

import java.lang.reflect.Method;
import java.util.List;

public class DeviceAdmin {

    /**
     * This is an inner class, so it uses the enclosing instance's mContext, and that context must
     * already be set when the fields below are created.
     */
    public class MyCountDownTimer extends CountDownTimer {
        /**
         * Each timer builds its own player and vibrator when it is constructed, so every new ring
         * gets a fresh MediaPlayer.
         */
        final MediaPlayer mPlayer = MediaPlayer.create(mContext, R.raw.marine);
        final Vibrator mVibrator = (Vibrator) mContext.getSystemService(Context.VIBRATOR_SERVICE);

        public MyCountDownTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        /**
         * ringDevice also calls this directly after cancel(), so DEVICE_RINGING goes back to
         * "false" whether the ring ran out or was stopped early.
         */
        public void onFinish() {
            mPlayer.stop();
            mVibrator.cancel();
            DeviceAdminConfigUtils.setConfigValue(DEVICE_RINGING, "false");
            if (Log.isLoggable(TAG, Log.DEBUG))  {
                Log.d(TAG, "Ringing done!");
            }
        }

        public void onTick(long millisUntilFinished) {
            // Playback resumes only when USER_PRESENT is exactly "false". An unset value (null)
            // takes the else branch and pauses, just as "true" does.
            if ("false".equals(isUserPresent())) {
                mPlayer.start();
                // A 1000 ms vibration per tick matches the 1000 ms tick interval that ringDevice
                // uses.
                mVibrator.vibrate(1000);
            } else {
                // Paused rather than stopped, so start can resume it if the user leaves again.
                if (mPlayer.isPlaying()) {
                    mPlayer.pause();
                }
                mVibrator.cancel();
                if (Log.isLoggable(TAG, Log.DEBUG))  {
                    Log.d(TAG, "User has interrupted the Ringing");
                }
            }
        }
    }

    public static final int RESULT_SUCCESS = 0;
    public static final int RESULT_FAILURE = -1;
    /**
     * RESULT_NOT_LOCKED shares -1 with RESULT_FAILURE, and RESULT_LOCKED shares 0 with
     * RESULT_SUCCESS, so callers cannot tell these pairs apart by value.
     */
    public static final int RESULT_NOT_LOCKED = -1;
    public static final int RESULT_LOCKED = RESULT_SUCCESS;
    public static final int RESULT_LOCKED_PIN_NOT_SET = 1;

    private static final String TAG = DMLoggerTag.TAG + ".DAdmn";

    private static final String MM_DISABLE_RULE = "com.motorola.contextual.smartrules2.disablerule";
    private static final String MM_ENABLE_RULE = "com.motorola.contextual.smartrules2.enablerule";
    private static final String MM_CHANGED_RULE = "com.motorola.contextual.smartrules.changedrule";
    private static final String ACTION_RULE_STATE_CHANGED = "com.motorola.contextual.smartrules.rulestate";
    private static final String BATTERY_RULE_KEY = "com.motorola.smartactions.low_battery.action.1";
    private static final String LAST_RING = "com.motorola.ccc.devicemanagement.last_ring";
    public static final String LAST_LOCK = "com.motorola.ccc.devicemanagement.last_lock";
    public static final String USER_PRESENT = "com.motorola.ccc.devicemanagement.user_present";
    public static final String CURRENT_BATTERY_SAVER_MODE = "com.motorola.ccc.devicemanagement.battery_saver_mode";
    public static final String DEVICE_RINGING = "com.motorola.ccc.devicemanagement.device_ringing";
    public static final String LOST_MODE = "com.motorola.ccc.devicemanagement.lost_device";
    private static Uri CONTENT_URI = Uri.parse("content://com.motorola.contextual.smartrules2/Rule/");
    private static final String RULE_TABLE_ENABLED = "Ena";
    private static final String RULE_TABLE_KEY = "Key";

    /**
     * This field is static so that a ring started through one DeviceAdmin instance can be stopped
     * through another.
     */
    private static MyCountDownTimer sCountDownTimer = null;

    private Context mContext;
    private ComponentName mComponentName;
    private DevicePolicyManager mDevicePolicyManager;

    public DeviceAdmin(Context context) {
        mContext = context;
        mComponentName = new ComponentName(mContext, AdminReceiver.class);
        mDevicePolicyManager = (DevicePolicyManager) mContext.getSystemService(Context.DEVICE_POLICY_SERVICE);
    }

    public ComponentName getComponentName() {
        return mComponentName;
    }

    public boolean isActive() {
        // Both checks report false when the policy service is unavailable. isActive asks the
        // manager directly, while isCurrentlyActive below searches the list of active admins and
        // treats a null list as not active.
        return mDevicePolicyManager != null && mDevicePolicyManager.isAdminActive(mComponentName);
    }

    public boolean isCurrentlyActive() {
        if (mDevicePolicyManager != null) {
            List<ComponentName> activeAdmins = mDevicePolicyManager.getActiveAdmins();
            if (activeAdmins != null) {
                return activeAdmins.contains(mComponentName);
            }
        }
        return false;
    }

    public void deactivate() {
        if (isActive()) {
            mDevicePolicyManager.removeActiveAdmin(mComponentName);
        }
    }

    public static boolean isDeviceLost() {
        return "true".equals(DeviceAdminConfigUtils.getConfigValue(LOST_MODE));
    }

    public static String lastRingValue() {
        return DeviceAdminConfigUtils.getConfigValue(LAST_RING);
    }

    public static String lastLockValue() {
        return DeviceAdminConfigUtils.getConfigValue(LAST_LOCK);
    }

    public static String isUserPresent() {
        return DeviceAdminConfigUtils.getConfigValue(USER_PRESENT);
    }

    public static String isDeviceRinging() {
        return DeviceAdminConfigUtils.getConfigValue(DEVICE_RINGING);
    }

    public static boolean isAlwaysAllowed() {
        // An absent key falls back to the Configuration default "1". Any stored value other than
        // exactly "1", such as "0" or "true", denies the bypass.
        String allowed = DeviceAdminConfigUtils.getConfigValue(Configuration.DEVICE_ADMIN_ALWAYS_ALLOWED.dbName());
        if (allowed == null) {
            allowed = Configuration.DEVICE_ADMIN_ALWAYS_ALLOWED.defaultValue();
        }
        return "1".equals(allowed);
    }

    public boolean reportLocation(Long id) {
        // Either the bypass or an active admin is enough to broadcast the location request.
        if (isAlwaysAllowed() || isActive()) {
            Log.i(TAG, "Report location");
            Intent intent = new Intent(
                "com.motorola.ccc.devicemanagement.location.locate.reportLocation");
            intent.putExtra("notificationId", id);
            BSUtils.sendBroadcast(mContext, intent);
            return true;
        } else {
            Log.e(TAG, "Report location is not permitted by user");
            return false;
        }
    }

    public boolean wipeData() {
        return wipeData(false, false);
    }

    public boolean wipeData(boolean wipeEns, boolean wipePhone) {
        // The bypass path sends the MASTER_CLEAR broadcast and does not use the flags, so wipeEns
        // has no effect there.
        if (isAlwaysAllowed()) {
            Log.i(TAG, "Wipe data (bypass admin)");
            mContext.sendBroadcast(new Intent("android.intent.action.MASTER_CLEAR"));
        } else if (isActive()) {
            Log.i(TAG, "Wipe data");
            int flags = 0;
            if (wipeEns) {
                Log.d(TAG, "Wipe data: erase external storage");
                // Flags stay 0 unless wipeEns is set, in which case WIPE_EXTERNAL_STORAGE is
                // added.
                flags |= DevicePolicyManager.WIPE_EXTERNAL_STORAGE;
            }
            mDevicePolicyManager.wipeData(flags);
        } else {
            Log.e(TAG, "Wipe data is not permitted by user");
            return false;
        }
        // True means the wipe was requested by one of the two paths; it is not a report that the
        // wipe finished.
        return true;
    }

    public int lockDevice(String lockPin) {
        if (isActive()) {
            // The result is 0 when a non-empty PIN was accepted by resetPassword. It stays 1 when
            // the PIN is empty or resetPassword returns false. An inactive admin gives -1.
            int ret = RESULT_LOCKED_PIN_NOT_SET;
            if (!TextUtils.isEmpty(lockPin)) {
                boolean passwordSet = mDevicePolicyManager.resetPassword(lockPin, 0);
                if (passwordSet) {
                    ret = RESULT_LOCKED;
                }
            }

            // The device is locked even when no PIN could be set, and LAST_LOCK records the time
            // as epoch milliseconds.
            mDevicePolicyManager.lockNow();
            DeviceAdminConfigUtils.setConfigValue(
                LAST_LOCK,
                Long.toString(System.currentTimeMillis())
            );
            return ret;
        } else {
            Log.e(TAG, "Lock device is not permitted by user");
        }
        return RESULT_NOT_LOCKED;
    }

    /**
     * Depends on the bypass alone; active admin is not checked. durationMillis is the total ring
     * time and ticks come every 1000 ms, so 30000 gives about 30 one-second vibrations.
     */
    public int ringDevice(long durationMillis) {
        if (isAlwaysAllowed()) {
            Log.d(TAG, "Ring device");
            AudioManager audioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
            // Max volume is applied on every allowed call, including calls that only stop an
            // ongoing ring.
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC),
                    AudioManager.FLAG_ALLOW_RINGER_MODES | AudioManager.FLAG_PLAY_SOUND | AudioManager.FLAG_VIBRATE);     // Force the media stream to max volume

            //Set phone speaker on
            if(!audioManager.isSpeakerphoneOn()){
               // This is a reflective call into android.media.AudioSystem. Any failure is printed
               // and the ring goes ahead without forcing the speaker.
               try {
                   Class audioSystemClass = Class.forName("android.media.AudioSystem");
                   Method setForceUse = audioSystemClass.getMethod("setForceUse", Integer.TYPE, Integer.TYPE);
                   setForceUse.invoke(null, 1, 1); // 1 for (FOR_MEDIA), 1 for (FORCE_SPEAKER)
               } catch (Exception e) {
                   e.printStackTrace();
               }
            }

            // When the user is present, this call stops any current ring instead of starting one,
            // and still returns RESULT_SUCCESS.
            if ("true".equals(isUserPresent())) {
                if (Log.isLoggable(TAG, Log.DEBUG))  {
                    Log.d(TAG, "User has interrupted the Ringing");
                }
                if (sCountDownTimer != null) {
                    sCountDownTimer.cancel();
                    // CountDownTimer.cancel() does not invoke onFinish, so it is called by hand to
                    // stop the player and vibrator and reset DEVICE_RINGING.
                    sCountDownTimer.onFinish();
                }
            } else {
                if (Log.isLoggable(TAG, Log.DEBUG))  {
                    Log.d(TAG, "Start Ringing");
                }

                // LAST_RING is updated only when a ring actually starts.
                DeviceAdminConfigUtils.setConfigValue(
                    LAST_RING,
                    Long.toString(System.currentTimeMillis())
                );

                // A ring still in progress is stopped before the new one replaces it.
                if (sCountDownTimer != null) {
                    sCountDownTimer.cancel();
                    sCountDownTimer.onFinish();
                }
                // This must come after the previous timer's onFinish, which writes "false".
                // Reversing the order would leave the flag false while the new ring plays.
                DeviceAdminConfigUtils.setConfigValue(DEVICE_RINGING, "true");
                // For example, a duration of 30000 ms with 1000 ms ticks gives about 30 ticks
                // before onFinish runs.
                sCountDownTimer = new MyCountDownTimer(durationMillis, 1000);
                sCountDownTimer.start();
            }

            return RESULT_SUCCESS;

        } else {
            Log.e(TAG, "Ring device is not Allowed");
        }

        return RESULT_FAILURE;
    }

    public int lostDevice(boolean lostDevVal) {
        if (isAlwaysAllowed()) {
            String lostVal = Boolean.toString(lostDevVal);
            if (Log.isLoggable(TAG, Log.DEBUG))  {
                Log.d(TAG, "Lost Device - Value to be set " + lostVal);
                Log.d(TAG, "Current Battery Saver mode is: " + isBatteryRuleEnabled());
            }

            DeviceAdminConfigUtils.setConfigValue(
                LOST_MODE,
                lostVal
            );

            // Entering lost mode with the rule off records "false" as the pre-lost battery-saver
            // state and then enables the rule. If the rule was already on, nothing is recorded, so
            // leaving lost mode later leaves it on.
            if (lostDevVal && !isBatteryRuleEnabled()) {
                // If enabling Lost device, and Battery rule was disabled
                // then enable it.
                DeviceAdminConfigUtils.setConfigValue(CURRENT_BATTERY_SAVER_MODE, "false");
                changeBatteryRuleState(lostDevVal);
            } else if (!lostDevVal) {
                // If disabling Lost device,
                // then decide based on pre-lost device battery value
                if (Log.isLoggable(TAG, Log.DEBUG))  {
                    Log.d(TAG, "Battery Saver mode in pref is: " +
                            DeviceAdminConfigUtils.getConfigValue(CURRENT_BATTERY_SAVER_MODE));
                }
                // Only a recorded "false", in any case, turns the rule back off. The record is
                // then removed, so a second exit with no entry in between does nothing.
                if ("false".equalsIgnoreCase(DeviceAdminConfigUtils.getConfigValue(CURRENT_BATTERY_SAVER_MODE))) {
                    if (Log.isLoggable(TAG, Log.DEBUG))  {
                        Log.d(TAG, "Battery Saver was off, so turn it off as lost mode is off now.");
                    }
                    changeBatteryRuleState(lostDevVal);
                    DeviceAdminConfigUtils.removeConfigValue(CURRENT_BATTERY_SAVER_MODE);
                }
            }

            // LOST_MODE is written again with the same value after the battery rule handling.
            DeviceAdminConfigUtils.setConfigValue(
                LOST_MODE,
                lostVal
            );

            return RESULT_SUCCESS;
        } else {
            Log.e(TAG, "Lost device is not Allowed");
        }

        return RESULT_FAILURE;
    }

    private void changeBatteryRuleState(boolean lostDevVal) {
        Log.d(TAG, "changeBatteryRuleState - " + lostDevVal);
        // The broadcast names BATTERY_RULE_KEY and carries exactly one of the enable or disable
        // extras, set to true.
        Intent changeActionStateRequest = new Intent(ACTION_RULE_STATE_CHANGED);
        changeActionStateRequest.putExtra(MM_CHANGED_RULE, BATTERY_RULE_KEY);

        if (lostDevVal) {
            changeActionStateRequest.putExtra(MM_ENABLE_RULE, true);
        } else {
            changeActionStateRequest.putExtra(MM_DISABLE_RULE, true);
        }
        mContext.sendBroadcast(changeActionStateRequest);
    }

    private boolean isBatteryRuleEnabled() {
        boolean batteryRuleIsEnabled = false;
        String[] resultColumns = new String[] { RULE_TABLE_ENABLED };
        // This builds the selection "Key=?", with the rule key passed as the bound argument.
        String whereClause = String.format("%s=?", RULE_TABLE_KEY);
        Cursor resultCursor = null;
        try {
            resultCursor = mContext.getContentResolver().query(
                CONTENT_URI,
                resultColumns,
                whereClause,
                new String[]{BATTERY_RULE_KEY},
                null);

            if (resultCursor != null) {
                int ruleEnabledIndex = resultCursor.getColumnIndex(resultColumns[0]);
                // If several rows match, the last one decides. No rows, a null cursor, a null
                // column value or any exception all give false, because a null getString result
                // throws inside the try.
                while (resultCursor.moveToNext()) {
                    batteryRuleIsEnabled = resultCursor.getString(ruleEnabledIndex).equals("1");
                }
                resultCursor.close();
            }
        } catch (Exception e) {
            Log.e(TAG, "Cursor error: " + e);
            if (resultCursor != null) {
                resultCursor.close();
            }
        }
        return batteryRuleIsEnabled;
    }
}
