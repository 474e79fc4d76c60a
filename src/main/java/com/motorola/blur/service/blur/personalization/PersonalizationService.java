/*
 * Runs a two-step web-service handshake, first an info request and then an acknowledgement, as a
 * state machine. Its state and the id of the pending request are kept in the "p13n" shared
 * preferences, so progress outlives the process. Each intent is queued through onStartCommand and
 * handled on the IntentService worker. A services-started intent rewinds any step still waiting
 * for an answer and re-triggers the flow; any other intent goes to processNextStep, which picks
 * the handler for the stored state, and each handler ignores intents whose action does not fit
 * that state. Reaching a final state disables both this service and PersonalizationReceiver, and a
 * wake lock is held from each start until its intent has been handled.
 */
package com.motorola.blur.service.blur.personalization;

import android.app.IntentService;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.PowerManager;
import android.text.TextUtils;

import com.motorola.blur.service.blur.BSUtils;
import com.motorola.blur.service.blur.BlurServiceMother;
import com.motorola.blur.service.blur.Configuration;
import com.motorola.blur.service.blur.Log;
import com.motorola.ccc.cce.CCEUtils;

import java.util.HashMap;
import java.util.Map;

public class PersonalizationService extends IntentService {
    protected static final String TAG = "PersonalizationService";

    // local actions
    protected static final String ACTION_P13N_INITIATE = "com.motorola.cce.personalization.ACTION_P13N_INITIATE";
    /**
     * Sent as the respondTo extra of outgoing requests; a handler accepts a response only when the
     * incoming intent carries the matching action.
     */
    protected static final String ACTION_P13N_INFO_WS_RESPONSE = "com.motorola.cce.personalization.ACTION_P13N_INFO_WS_RESPONSE";
    protected static final String ACTION_P13N_ACK_WS_RESPONSE = "com.motorola.cce.personalization.ACTION_P13N_ACK_WS_RESPONSE";

    /**
     * Created on the first start and reused after that, so every acquire and release works on the
     * same counted lock.
     */
    private PowerManager.WakeLock mWakeLock = null;

    /**
     * Stored in preferences by its int value: normal steps count up from 0 and errors are
     * negative. ACK_RECEIVED is the only final state that is not an error.
     */
    private enum State {
        // normal states
        INIT(0, false),
        INFO_REQUESTED(1, false),
        INFO_RECEIVED(2, false),
        ACK_SENT(3, false),
        ACK_RECEIVED(4, true),
        // error states
        ERROR_LOCAL_NOT_EXIST(-1, true),
        ERROR_NOT_EXIST(-2, true),
        ERROR_WRONG_SECRET(-3, true),
        ERROR_HTTP_FAILED(-4, true)
        ;

        private boolean mIsFinal;
        private int mValue;

        /**
         * Reverse lookup filled once from values(); it relies on every constant having a distinct
         * int.
         */
        private static final Map<Integer, State> sIntToState = new HashMap<Integer, State>();
        static {
            for (State state : State.values()) {
                sIntToState.put(state.toInt(), state);
            }
        }

        private State(int value, boolean isFinal) {
            mValue = value;
            mIsFinal = isFinal;
        }

        public boolean isFinal() {
            return mIsFinal;
        }

        public int toInt() {
            return mValue;
        }

        /**
         * Any unknown stored int, for example 9, maps to INIT, so the flow starts over instead of
         * failing.
         */
        public static State fromInt(int value) {
            State state = sIntToState.get(value);
            return state == null ? INIT : state;
        }
    }

    private static final String ACTION_PERSONALIZATION_INFO = "com.motorola.cce.personalization.ACTION_PERSONALIZATION_INFO";
    private static final String EXTRA_PAYLOAD = "payload";
    private static final String EXTRA_STATUS_CODE = "statusCode";

    private static final String P13N_APP_PACKAGE = "com.motorola.digitalpersonalization";
    private static final String P13N_APP_CLASS = "com.motorola.digitalpersonalization.DpReceiver";

    private static final String SHARED_PREFERENCES_NAME = "p13n";
    private static final String KEY_STATE = "state";
    private static final String KEY_WS_REQ_ID = "wsReqId";

    private static final Uri P13N_CONTENT_URI = Uri.parse("content://" + P13N_APP_PACKAGE + ".dpprovider/bootstrap");
    private static final String P13N_ID_COL = "bootstrap_id";
    private static final String P13N_SECRET_COL = "bootstrap_secret";
    private String mBootstrapId = null;
    private String mBootstrapSecret = null;

    public PersonalizationService() {
        super(PersonalizationService.class.getSimpleName());
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The wake lock is taken before the intent is queued and released after the worker handles
        // it; see acquireWakeLock.
        acquireWakeLock();
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // onStartCommand already took the lock for this start, so it must be released even when
        // there is nothing to handle.
        if (intent == null) {
            releaseWakeLock();
            return;
        }
        try {
            Log.d(TAG, "received " + intent.getAction());
            if ("com.motorola.blur.service.blur.Actions.SERVICES_STARTED".equals(intent.getAction())) {
                init();
            } else {
                processNextStep(intent);
            }
        } finally {
            // Released in finally so that an exception in a handler still balances the acquire
            // made for this intent in onStartCommand.
            releaseWakeLock();
        }
    }

    private void init() {
        // A request whose response never came back (the process was restarted while waiting) is
        // dropped by clearing its id and stepping back one state. For example, ACK_SENT becomes
        // INFO_RECEIVED, and the next initiate intent resends the ack.
        switch (getState()) {
            // resend info request if previous one has not been received
            case INFO_REQUESTED:
                setState(State.INIT);
                setWsReqId(null);
                break;
            // go back to info received step if ack has not been received and retry sending ack
            case ACK_SENT:
                setState(State.INFO_RECEIVED);
                setWsReqId(null);
                break;
            default:
                break;
        }
        // disable ourselves in case personalization app is not available
        if (!isPersonalizationAppAvailable()) {
            setEnabled(this, false);
            return;
        }
        // otherwise, continue from where we stopped/retry last step if it failed
        if (terminateIfDone()) return;
        // If the device is not provisioned yet, nothing is sent here; PersonalizationReceiver
        // later starts the service with an initiate intent once provisioning succeeds.
        if (isDeviceProvisioned()) {
            // device already provisioned, trigger next step now
            CCEUtils.sendIntent(this, new Intent(ACTION_P13N_INITIATE));
        }
    }

    private void processNextStep(Intent intent) {
        switch (getState()) {
            case INIT:
                sendInfoRequest(intent);
                break;
            // apply updates the in-memory preferences at once, so the getState below sees the
            // state that handleInfoResponse just set. After a valid info response, the same
            // response intent goes straight on to sendAckRequest; an ignored response or an error
            // state sends nothing.
            case INFO_REQUESTED:
                handleInfoResponse(intent);
                // go on and send ack
                if (getState() == State.INFO_RECEIVED) {
                    sendAckRequest(intent);
                }
                break;
            // Reached with an initiate intent, for example after init has stepped back from
            // ACK_SENT.
            case INFO_RECEIVED:
                sendAckRequest(intent);
                break;
            case ACK_SENT:
                handleAckResponse(intent);
                break;
            // Final states, and INFO_REQUESTED or ACK_SENT meeting an unmatched intent, leave the
            // state unchanged.
            default:
                break;
        }
        // Checked after every step, so the components are disabled as soon as any handler reaches
        // a final state.
        terminateIfDone();
    }

    private boolean terminateIfDone() {
        State state = getState();
        boolean done = state.isFinal();
        if (done) {
            Log.d(TAG, "personalization completed: " + state);
            // The state stays in preferences. Only the receiver and the service are turned off, so
            // the flow does not start again.
            setEnabled(this, false);
        }
        return done;
    }

    private void sendInfoRequest(Intent intent) {
        if (!ACTION_P13N_INITIATE.equals(intent.getAction())) {
            Log.w(TAG, "got unexpected intent for current state " + getState());
            return;
        }
        // No bootstrap credentials in the personalization app's provider is a final error, so the
        // flow ends with no retry.
        if (!initBootstrapCreds()) {
            setState(State.ERROR_LOCAL_NOT_EXIST);
            return;
        }
        GetInfoWS.Request req = new GetInfoWS.Request(mBootstrapId, mBootstrapSecret, getCCEAppId());
        // The id is stored before sending so that the response can be matched to this request; a
        // response carrying any other id is ignored.
        setWsReqId(req.getId());
        Intent requestIntent = new Intent("com.motorola.blur.service.blur.Actions.CCE_EXTERNAL_WS_REQUEST_ACTION");
        requestIntent.putExtra("wsRequest", req.toString());
        requestIntent.putExtra("respondTo", ACTION_P13N_INFO_WS_RESPONSE);
        CCEUtils.sendIntent(this, requestIntent);
        setState(State.INFO_REQUESTED);
    }

    private void handleInfoResponse(Intent intent) {
        if (!ACTION_P13N_INFO_WS_RESPONSE.equals(intent.getAction())) {
            Log.w(TAG, "got unexpected intent for current state " + getState());
            return;
        }
        String data = intent.getStringExtra("wsResponse");
        GetInfoWS.Response resp = new GetInfoWS.Response(data);
        // This also fails when no id is stored. For example, a late response arriving after init
        // cleared the id is ignored.
        if (!resp.isValid(getWsReqId())) {
            Log.w(TAG, "got unexpected response, waiting for " + getWsReqId());
            return;
        }
        setWsReqId(null);
        // inform awaiting personalization app before changing state
        notifyAwaitingApp(resp);
        // setting next step
        setState(toState(resp));
    }

    private void sendAckRequest(Intent intent) {
        // Both actions are accepted because this is reached either with an initiate intent from
        // INFO_RECEIVED, or with the info-response intent straight from the INFO_REQUESTED case.
        if (!ACTION_P13N_INITIATE.equals(intent.getAction())
                && !ACTION_P13N_INFO_WS_RESPONSE.equals(intent.getAction())) {
            Log.w(TAG, "got unexpected intent for current state " + getState());
            return;
        }
        if (!initBootstrapCreds()) {
            setState(State.ERROR_LOCAL_NOT_EXIST);
            return;
        }
        AcknowledgeWS.Request req = new AcknowledgeWS.Request(mBootstrapId, mBootstrapSecret, getCCEAppId());
        setWsReqId(req.getId());
        Intent requestIntent = new Intent("com.motorola.blur.service.blur.Actions.CCE_EXTERNAL_WS_REQUEST_ACTION");
        requestIntent.putExtra("wsRequest", req.toString());
        requestIntent.putExtra("respondTo", ACTION_P13N_ACK_WS_RESPONSE);
        CCEUtils.sendIntent(this, requestIntent);
        setState(State.ACK_SENT);
    }

    private void handleAckResponse(Intent intent) {
        if (!ACTION_P13N_ACK_WS_RESPONSE.equals(intent.getAction())) {
            Log.w(TAG, "got unexpected intent for current state " + getState());
            return;
        }
        String data = intent.getStringExtra("wsResponse");
        AcknowledgeWS.Response resp = new AcknowledgeWS.Response(data);
        if (!resp.isValid(getWsReqId())) {
            Log.w(TAG, "got unexpected response, waiting for " + getWsReqId());
            return;
        }
        setWsReqId(null);
        setState(toState(resp));
    }

    /**
     * Status 200 with app error OK gives INFO_RECEIVED for an info response and ACK_RECEIVED
     * otherwise. BS_WRONG_SECRET gives ERROR_WRONG_SECRET, and every other code gives
     * ERROR_NOT_EXIST, including unknown codes that getAppError folds into BS_NOT_EXIST. A non-200
     * info response still moves to INFO_RECEIVED so the ack goes out, while a non-200 ack response
     * ends in ERROR_HTTP_FAILED.
     */
    private State toState(PersonalizationWS.Response resp) {
        State state;
        if (resp.isSuccessful()) {
            String error = resp.getAppError();
            if (PersonalizationWS.Response.APP_ERROR_OK.equals(error)) {
                state = resp instanceof GetInfoWS.Response ?
                        State.INFO_RECEIVED : State.ACK_RECEIVED;
            } else if (PersonalizationWS.Response.APP_ERROR_BS_WRONG_SECRET.equals(error)) {
                state = State.ERROR_WRONG_SECRET;
            } else {
                state = State.ERROR_NOT_EXIST;
            }
        } else {
            // fail over to next state for get info failure
            state = resp instanceof GetInfoWS.Response ?
                    State.INFO_RECEIVED : State.ERROR_HTTP_FAILED;
        }
        return state;
    }

    private void setState(State state) {
        Log.d(TAG, "status: " + state);
        SharedPreferences.Editor editor = getPrefs().edit();
        editor.putInt(KEY_STATE, state.toInt());
        // apply writes to disk in the background but updates the in-memory value at once, which
        // processNextStep relies on when it reads the state back.
        editor.apply();
    }

    private State getState() {
        return State.fromInt(getPrefs().getInt(KEY_STATE, State.INIT.toInt()));
    }

    private void setWsReqId(String id) {
        SharedPreferences.Editor editor = getPrefs().edit();
        // A null or empty id removes the key, so getWsReqId returns null and no response can pass
        // isValid until a new request is sent.
        if (TextUtils.isEmpty(id)) {
            editor.remove(KEY_WS_REQ_ID);
        } else {
            editor.putString(KEY_WS_REQ_ID, id);
        }
        editor.apply();
    }

    private String getWsReqId() {
        return getPrefs().getString(KEY_WS_REQ_ID, null);
    }

    private SharedPreferences getPrefs() {
        return getSharedPreferences(SHARED_PREFERENCES_NAME, MODE_PRIVATE);
    }

    private String getCCEAppId() {
        return BlurServiceMother.getConfigValue(Configuration.MMAPI_APP_ID.dbName());
    }

    private String getMMApiDeviceId() {
        return BlurServiceMother.getConfigValue(Configuration.MMAPI_DEVICE_ID.dbName());
    }

    private boolean isDeviceProvisioned() {
        // The device counts as provisioned once the MMAPI device id config value is non-empty.
        return !TextUtils.isEmpty(getMMApiDeviceId());
    }

    private boolean areBootstrapCredsAvailable() {
        return !TextUtils.isEmpty(mBootstrapId) && !TextUtils.isEmpty(mBootstrapSecret);
    }

    /**
     * The credentials are cached in fields for the life of this service instance, so the provider
     * is queried again only while they are missing. Only the first row is read, by column index in
     * the order of the projection. A null cursor, an empty cursor or an empty value all yield
     * false.
     */
    private boolean initBootstrapCreds() {
        if (areBootstrapCredsAvailable()) return true;
        Cursor c = getContentResolver().query(P13N_CONTENT_URI,
                new String[] {P13N_ID_COL, P13N_SECRET_COL}, null, null, null);
        if (c != null) {
            try {
                if (c.moveToFirst()) {
                    mBootstrapId = c.getString(0);
                    mBootstrapSecret = c.getString(1);
                }
            } catch (Exception e) {
                Log.d(TAG, "got exception " + e);
                // Both fields are cleared so that a read that fails halfway does not leave one
                // credential set.
                mBootstrapId = null;
                mBootstrapSecret = null;
            } finally {
                c.close();
            }
        }
        return areBootstrapCredsAvailable();
    }

    private void notifyAwaitingApp(PersonalizationWS.Response resp) {
        Log.d(TAG, "notify awaiting app");
        Intent intent = new Intent(ACTION_PERSONALIZATION_INFO);
        // The explicit package and class make the broadcast go only to that receiver in the
        // personalization app.
        intent.setClassName(P13N_APP_PACKAGE, P13N_APP_CLASS);
        intent.putExtra(EXTRA_PAYLOAD, resp.getPayload());
        intent.putExtra(EXTRA_STATUS_CODE, resp.getStatusCode());
        BSUtils.sendBroadcast(this, intent);
    }

    /**
     * synchronized because onStartCommand runs on the main thread while releaseWakeLock runs on
     * the worker thread.
     */
    private synchronized void acquireWakeLock() {
        // The lock counts its holds: each start takes it once more, so it is held until the
        // worker has handled every queued intent.
        if (mWakeLock == null) {
            PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
            mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, TAG);
        }
        mWakeLock.acquire();
    }

    private synchronized void releaseWakeLock() {
        // The lock exists once any start has happened, so this check only matters if release is
        // called before any acquire.
        if (mWakeLock != null) {
            mWakeLock.release();
        }
    }

    /**
     * Both components are switched together so that neither one can start the flow alone.
     * DONT_KILL_APP keeps the running process alive, and any exception is only logged, which
     * leaves the components in their current state.
     */
    private static void setEnabled(Context context, boolean enabled) {
        try {
            if (context != null) {
                int state = enabled ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED
                        : PackageManager.COMPONENT_ENABLED_STATE_DISABLED;
                ComponentName receiver = new ComponentName(context, PersonalizationReceiver.class);
                ComponentName service = new ComponentName(context, PersonalizationService.class);
                PackageManager pm = context.getPackageManager();
                pm.setComponentEnabledSetting(receiver, state, PackageManager.DONT_KILL_APP);
                pm.setComponentEnabledSetting(service, state, PackageManager.DONT_KILL_APP);
                Log.d(TAG, "set " + (enabled ? "enabled" : "disabled"));
            }
        } catch (Exception e) {
            Log.d(TAG, "got exception " + e);
        }
    }

    /**
     * The app counts as available if its package is installed; PackageManager throws
     * NameNotFoundException when it is not.
     */
    private boolean isPersonalizationAppAvailable() {
        PackageManager pm = getPackageManager();
        try {
            pm.getPackageInfo(P13N_APP_PACKAGE, PackageManager.GET_META_DATA);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            // not available
            Log.d(TAG, "personalization app is not available");
            return false;
        }
    }
}
