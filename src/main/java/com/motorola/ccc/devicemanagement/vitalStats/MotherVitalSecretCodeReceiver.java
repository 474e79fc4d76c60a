/*
 * Opens the vital-stats status screen whenever the telephony secret-code broadcast arrives;
 * StatusActivity then asks MotherVitalStatsService for the report.
 */
package com.motorola.ccc.devicemanagement.vitalStats;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class MotherVitalSecretCodeReceiver extends BroadcastReceiver {
	private static final String LOG_TAG = "VitalStatsReceiver";
	private static final String ACTION_SECRET_CODE = "android.provider.Telephony.SECRET_CODE";
   
    @Override
    public void onReceive(Context context, Intent intent) {
        // A null intent or action is logged and dropped, so the equals check below never sees
        // null.
        if(intent == null || intent.getAction() == null){
            Log.e(LOG_TAG, "Null Intent or Action");
            return;
        }
        
        String action = intent.getAction();
        if (ACTION_SECRET_CODE.equals(action)) {    		
			Intent contentIntent = new Intent(context, StatusActivity.class);
			// A receiver's context is not an activity, so the start needs FLAG_ACTIVITY_NEW_TASK.
			contentIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(contentIntent);
        }
    }
}
