package com.motorola.ccc.sso;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.motorola.blur.service.blur.ErrorTranslator.ErrorCodes;
import com.motorola.ccc.sso.accounts.MotoAccount;
import com.motorola.ccc.sso.accounts.MotoAccountManager;
import com.motorola.ccc.sso.client.BaseClient;
import com.motorola.ccc.sso.client.UserAuthClient;
import com.motorola.host.AndroidHost;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

/** A booted Moto device whose screens and other apps ask for the Moto ID through UserAuthClient. */
public abstract class SsoHost extends AndroidHost {
    protected UserAuthClient client() {
        return new UserAuthClient(app);
    }

    /** Waits for the response to this request (matched by its id) and returns it. */
    protected Intent answer(BaseClient.Request req) throws InterruptedException {
        String action = req.getAction().replace(".request", ".response");
        waitFor(() -> response(action, req.getId()) != null);
        return response(action, req.getId());
    }

    protected ErrorCodes error(BaseClient.Request req) throws InterruptedException {
        Intent reply = answer(req);
        return reply == null ? null : ErrorCodes.fromValue(reply.getIntExtra("errorCode", -1));
    }

    private Intent response(String action, String id) {
        for (Intent i : shadowOf(app).getBroadcastIntents()) {
            if (action.equals(i.getAction()) && id.equals(i.getStringExtra("requestId"))) {
                return i;
            }
        }
        return null;
    }

    /** Signs up a Moto ID through the client and returns the reply's token. */
    protected String signUp(String login, String password) throws InterruptedException {
        return answer(client().createUser("User", login, password)).getStringExtra("motoAuthToken");
    }

    /** Runs the call on a thread of its own, as the app's workers do, while the main looper runs. */
    protected <T> T offMain(Callable<T> call) throws Exception {
        FutureTask<T> task = new FutureTask<>(call);
        new Thread(task).start();
        waitFor(task::isDone);
        try {
            return task.get();
        } catch (ExecutionException e) {
            throw (Exception) e.getCause();
        }
    }

    protected MotoAccount account() {
        return MotoAccountManager.get(app).getAccount();
    }
}
