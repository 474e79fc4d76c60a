// Stand-in for the digital-personalization app's receiver of ACTION_PERSONALIZATION_INFO: keeps each payload and status code it got.
package com.motorola.digitalpersonalization;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

public class DpReceiver extends BroadcastReceiver {
    public static final String ACTION_PERSONALIZATION_INFO = "com.motorola.cce.personalization.ACTION_PERSONALIZATION_INFO";

    /** What was delivered, "<statusCode> <payload>" each. */
    public final List<String> received = new ArrayList<>();

    @Override
    public void onReceive(Context context, Intent intent) {
        received.add(intent.getIntExtra("statusCode", -1) + " " + intent.getStringExtra("payload"));
    }
}
