package com.motorola.ccc.sso.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Hands the removal request, service starts, connectivity changes and logout responses to
 * AccountRemovalService. Enabled only while a removal is pending.
 */
public class AccountRemovalReceiver extends BroadcastReceiver implements IMotorolaAccountSetup {
    @Override
    public void onReceive(Context context, Intent intent) {
        intent.setClass(context, AccountRemovalService.class);
        context.startService(intent);
    }
}
