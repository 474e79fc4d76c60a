package com.motorola.ccc.sso.app;

import android.app.IntentService;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.motorola.ccc.util.PackageUtils;

/**
 * Base of the account services: each intent is handled in turn on the service's worker thread.
 */
public abstract class MotorolaAccountService extends IntentService implements IMotorolaAccountSetup {

    public MotorolaAccountService(String name) {
        super(name);
    }

    protected abstract String getTag();

    protected abstract void handleIntent(Intent intent);

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            Log.w(getTag(), "no intent");
            return;
        }
        handleIntent(intent);
    }

    /** Enables or disables one of this app's components. */
    protected static void setEnabled(Context context, Class<?> cls, boolean enable) {
        PackageUtils.setComponentEnabled(context, new ComponentName(context, cls), enable);
    }
}
