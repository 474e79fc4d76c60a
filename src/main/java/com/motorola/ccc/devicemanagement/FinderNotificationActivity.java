/*
 * Shows a full-screen notice over the lock screen while the device is in lost mode, with a contact
 * number and an owner message taken from config values. When the notice is dismissed by the OK
 * button, the back key or leaving the app, setOrCancelAlarm checks lost mode again. If the device
 * is still lost, it schedules a one-shot alarm that reopens this activity a minute later with its
 * own launch intent; otherwise it cancels that alarm. A preferences listener added in onResume
 * closes the notice once the lost-mode value becomes "false".
 */
package com.motorola.ccc.devicemanagement;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

public class FinderNotificationActivity extends Activity implements SharedPreferences.OnSharedPreferenceChangeListener {

    private static final String EMPTY_STRING = "";
    Context context = null;
    /**
     * Added to the current time in setOrCancelAlarm, so a dismissal at time T reopens the notice
     * at T + 60000 ms while the device stays lost.
     */
    private static final long MILLIS_FOR_ALARM_TRIGGER = 60 * 1000; // 1 minute
    /**
     * setWakeLock merges these with FLAG_FULLSCREEN so the window appears above the keyguard and
     * holds the screen on; no system wake lock is taken.
     */
    private final int mFlags = WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
    WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;

    private static final String TAG = "3CDM.FinderActivity";
    SharedPreferences sharedPreferences = null;
    private AlarmManager mAlarmManager;
    private PendingIntent mPendingIntent;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;

        // when lost mode is disabled, no reason to open this activity
        if (!DeviceAdmin.isDeviceLost()) {
           // mPendingIntent is still null here, so with lost mode off neither branch of
           // setOrCancelAlarm runs.
           setOrCancelAlarm();
           finish();
           return;
        }

        setContentView(R.layout.finder_notifiaction_layout);

        if (Log.isLoggable(TAG, Log.DEBUG)) {
           Log.d(TAG, "Create FinderNotificationActivity.");
        }

        mAlarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        // Wraps the intent that started this activity, so the alarm relaunches this same screen;
        // FLAG_ONE_SHOT lets it fire once.
        mPendingIntent = PendingIntent.getActivity(this, 0, getIntent(), PendingIntent.FLAG_ONE_SHOT);

        Button okButton = (Button) this.findViewById(R.id.ok_button);

        okButton.setOnClickListener(new View.OnClickListener() {
           @Override
           public void onClick(View v) {
               setOrCancelAlarm();
               finish();
           }
        });

        // The config lookup may yield the literal text "null" or an empty string; both hide the
        // phone line below.
        final String phoneNum =  DeviceAdminConfigUtils.getConfigValue("com.motorola.ccc.devicemanagement.notify_phone");

        CharSequence phoneDetails = getText(R.string.please_call);
        // The result is the please_call text with the number appended, for example "Please call "
        // + "12345".
        phoneDetails = phoneDetails.toString().concat(phoneNum);

        final String notifMsg =   DeviceAdminConfigUtils.getConfigValue("com.motorola.ccc.devicemanagement.notify_owner_msg");

        if (Log.isLoggable(TAG, Log.DEBUG)) {
            Log.d(TAG, "Contact info: " +phoneDetails+ " Msg: " + notifMsg );
        }
        TextView phoneTextView = (TextView) findViewById(R.id.phone_num);


        if(("null".equals(phoneNum)) || (EMPTY_STRING.equals(phoneNum))) {
            phoneTextView.setVisibility(View.GONE);
        } else {
            phoneTextView.setText(phoneDetails);
            // Without CALL_PHONE the text is shown but is not tappable.
            boolean hasPhonePermission = context.checkSelfPermission(
                    android.Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED;

            if (hasPhonePermission) {
                SpannableString ss = new SpannableString(phoneDetails);
                ClickableSpan clickSpan = new ClickableSpan() {
                    @Override
                    public void onClick(View view) {

                        if (Log.isLoggable(TAG, Log.DEBUG)) {
                            Log.d(TAG, "Place the call to " +phoneNum);
                        }

                        // ACTION_CALL places the call directly rather than opening the dialer,
                        // which is why the permission check above gates it.
                        Intent callIntent = new Intent(Intent.ACTION_CALL);
                        callIntent.setData(Uri.parse("tel:" + phoneNum));
                        callIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        context.startActivity(callIntent);
                    }
                };

                // The span covers only the number: with a 12-character prefix and a 5-digit number
                // it runs from 12 to 17.
                ss.setSpan(clickSpan, getText(R.string.please_call).length(), phoneDetails.length(),
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                phoneTextView.setText(ss);
                // Needed for the ClickableSpan to receive taps.
                phoneTextView.setMovementMethod(LinkMovementMethod.getInstance());
            }
        }

        TextView notifMsgView = (TextView) findViewById(R.id.notify_msg);

        if(("null".equals(notifMsg)) || (EMPTY_STRING.equals(notifMsg))) {
            notifMsgView.setText(getText(R.string.default_notify_msg));
        }  else {
            notifMsgView.setText(notifMsg);
        }
        setWakeLock();
    }

    @Override
    public void onSharedPreferenceChanged(
        SharedPreferences sharedPreferences, String key) {

        // Re-reads lost mode through the config utility instead of the passed preferences; only
        // the exact string "false" closes the notice.
        if (key.equals(DeviceAdmin.LOST_MODE)){
            String isLost = DeviceAdminConfigUtils.getConfigValue(DeviceAdmin.LOST_MODE);
            if ("false".equals(isLost)){
                if (Log.isLoggable(TAG, Log.DEBUG)) {
                    Log.d(TAG, "Lost mode is disabled, kill the msg.");

                }
                finish();
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registered on every resume and removed only in onDestroy.
        sharedPreferences = context.getSharedPreferences("prefs", MODE_PRIVATE);
        sharedPreferences.registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stays null when onCreate finished early, since onResume is then never reached.
        if (sharedPreferences != null) {
            sharedPreferences.unregisterOnSharedPreferenceChangeListener(this);
        }
    }

    @Override
    public void onBackPressed(){
        super.onBackPressed();
        //activity dismissed, check device status and set or cancel alarm
        setOrCancelAlarm();
    }

    @Override
    public void onUserLeaveHint () {
        // Called when the user moves away, for example with the home key, so leaving counts as a
        // dismissal.
        super.onUserLeaveHint();
        //activity dismissed, check device status and set or cancel alarm
        setOrCancelAlarm();
    }

    // Set or cancel alarm to trigger pending intent (opening FinderNotificationActivity)
    public void setOrCancelAlarm() {
        // AlarmManager.set replaces an earlier alarm for the same PendingIntent, so repeated
        // dismissals move the trigger time instead of stacking alarms; RTC_WAKEUP fires even while
        // the device sleeps.
        if (DeviceAdmin.isDeviceLost()) {
            mAlarmManager.set(
                AlarmManager.RTC_WAKEUP,
                System.currentTimeMillis() + MILLIS_FOR_ALARM_TRIGGER,
                mPendingIntent);
        } else if (mPendingIntent != null) {
           mAlarmManager.cancel(mPendingIntent);
        }
    }

    private void setWakeLock() {
        if (Log.isLoggable(TAG, Log.DEBUG)) {
            Log.d(TAG, "setWakeLock");
        }
        Window window = this.getWindow();
        WindowManager.LayoutParams params = window.getAttributes();
        params.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
        params.flags |= mFlags;
        window.setAttributes(params);
    }
}
