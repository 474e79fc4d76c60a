/*
 * Screen that shows the vital-stats report. It starts MotherVitalStatsService with
 * ACTION_REPORT_STATUS and listens for ACTION_STATUS_REPORT to place the returned text in the
 * result view. A SERVICES_STARTED broadcast triggers a fresh request, and the receiver stays
 * registered from onCreate until onDestroy.
 */
package com.motorola.ccc.devicemanagement.vitalStats;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.widget.TextView;

import com.motorola.blur.service.blur.BSUtils;
import com.motorola.ccc.devicemanagement.R;

public class StatusActivity extends Activity {

    private static final String ACTION_SERVICES_STARTED = "com.motorola.blur.service.blur.Actions.SERVICES_STARTED";

    /**
     * A single receiver instance is kept so that onDestroy unregisters the same object onCreate
     * registered.
     */
    private final MyIntentReceiver mMyReceiver = new MyIntentReceiver();

    static final String LOG_TAG = "StatusActvty";

    @Override
    public void onCreate(Bundle icicle) {
        /** Run intent service to get service status. Test service flow */
        Intent i = new Intent(MotherVitalStatsService.ACTION_REPORT_STATUS);
        i.setClass(StatusActivity.this, MotherVitalStatsService.class);
        startService(i);
        super.onCreate(icicle);
        setContentView(R.layout.main);

        IntentFilter filter = new IntentFilter(MotherVitalStatsService.ACTION_STATUS_REPORT);
        // One filter covers both the report reply and the services-started signal.
        filter.addAction(ACTION_SERVICES_STARTED);
        BSUtils.registerReceiver(this, mMyReceiver, filter);  
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        BSUtils.unregisterReceiver(this, mMyReceiver);
    }

    private class MyIntentReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (MotherVitalStatsService.ACTION_STATUS_REPORT.equals(action)) {
                String status = intent.getStringExtra("status");
                setText(status);
            } else if (ACTION_SERVICES_STARTED.equals(action)) {
                Intent i = new Intent(MotherVitalStatsService.ACTION_REPORT_STATUS);
                i.setClass(StatusActivity.this, MotherVitalStatsService.class);
                startService(i);
            }
        }
    }

    /**
     * Any exception here, such as a null result from a missing view, is logged as a warning and
     * the text stays unchanged.
     */
    private void setText(String status) {
        try {
            TextView tv = (TextView) findViewById(R.id.result);
            tv.setText(status);
        } catch (Exception ex) {
            Log.w(LOG_TAG, ex);
        }
    }
}
