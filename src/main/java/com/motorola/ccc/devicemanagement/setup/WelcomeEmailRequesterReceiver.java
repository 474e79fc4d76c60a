/*
 * Sends a one-off welcome email request to an external email service by intent, retrying until it
 * succeeds or fails too often. State lives in config values: a sending flag, an error count and
 * the pending request id. This lets separate broadcasts, each with a fresh receiver, continue the
 * same flow. The start action resets state and sets the flag; restart, connectivity and
 * failed-response broadcasts then fall through to sendRequest. A matching response with status 0,
 * or too many errors, calls onComplete, which clears the state and disables this receiver's
 * component.
 */
package com.motorola.ccc.devicemanagement.setup;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.TextUtils;

import com.motorola.blur.service.blur.Log;
import com.motorola.ccc.cce.CCEUtils;
import com.motorola.ccc.devicemanagement.DeviceAdminConfigUtils;
import com.motorola.ccc.util.PackageUtils;

public class WelcomeEmailRequesterReceiver extends BroadcastReceiver {

	private static final String TAG = "3CDM.WelcomeEmailRcvr";

	private static final String ACTION_SEND_WELCOME_EMAIL =
			"com.motorola.ccc.devicemanagement.setup.action.SEND_WELCOME_EMAIL";
	private static final String ACTION_SEND_WELCOME_EMAIL_RESPONSE =
			"com.motorola.ccc.devicemanagement.setup.action.SEND_WELCOME_EMAIL_RESPONSE";
	private static final String ACTION_SERVICES_STARTED =
			"com.motorola.blur.service.blur.Actions.SERVICES_STARTED";
	private static final String ACTION_POLLINGMGR_CONNECTIVITY =
			"com.motorola.blur.service.blur.Actions.POLLINGMGR_CONNECTIVITY";

	private static final String KEY_SENDING = "welcomeEmail:sending";
	private static final String KEY_ERR_COUNT = "welcomeEmail:errCount";
	private static final String KEY_REQ_ID = "welcomeEmail:reqId";

	private static final String SERVICE = "MOTOCARE";
	private static final String TEMPLATE = "welcome";
	private static final String VERSION = "V1";
	//example: {"service":"MOTOCARE","template":"welcome","version":"V1"}
	private static final String REQUEST_PAYLOAD =
			"{\"service\":\""+ SERVICE +"\",\"template\":\""+ TEMPLATE +"\",\"version\":\""+ VERSION +"\"}";

	private static final int MAX_RETRIES = 5;

	/**
	 * Set again at the start of every onReceive. The helpers and setEnabled use it, so they are
	 * only valid during that call.
	 */
	private Context mContext;

	@Override
	public void onReceive(Context context, Intent intent) {
		mContext = context;
		String action = intent.getAction();
		Log.d(TAG, "received " + action);
		if (ACTION_SEND_WELCOME_EMAIL.equals(action)) {
			// Resetting first gives each new start a zero error count and no stale request id.
			resetState();
			setSending(true);
		} else if (ACTION_SERVICES_STARTED.equals(action)) {
			// discard any pending request after device restart
			setPendingRequestId(null);
		} else if (ACTION_POLLINGMGR_CONNECTIVITY.equals(action)) {
			// A missing extra counts as disconnected, and nothing is sent.
			boolean connected =
					intent.getBooleanExtra(
							"com.motorola.blur.service.blur.pm.connectivity",
							false);
			if (!connected) {
				Log.d(TAG, "no connection, postpone");
				return;
			}
		} else if (ACTION_SEND_WELCOME_EMAIL_RESPONSE.equals(action)) {
			String reqId = intent.getStringExtra("requestId");
			// A missing status defaults to -3, and any non-zero status is a failure.
			int status = intent.getIntExtra("status", -3);
			Log.d(TAG, "handle response with id=" + reqId);
			// A response without an id, or with one that is not the stored pending id, is dropped.
			// This covers replies to requests discarded after a restart.
			if (TextUtils.isEmpty(reqId) 
					|| !TextUtils.equals(reqId, getPendingRequestId())) {
				Log.w(TAG, "got unexpected response, ignore");
				return;
			}

			if (status == 0) {
				onComplete();
				return;
			}

			// Clearing the id lets sendRequest, reached below because the flag is still set, send
			// a retry at once.
			setPendingRequestId(null);
			incrementErrorCount();
		}

		// If the sending flag was never set, for example on a connectivity broadcast with no
		// request started, the receiver finishes and disables itself.
		if (!isSending()) {
			onComplete();
		} else {
			sendRequest();
		}
	}


	private void sendRequest() {
		if (!isNetworkConnected()) {
			Log.d(TAG, "no connection, postpone");
			return;
		}

		if (hasPendingRequest()) {
			Log.d(TAG, "still waiting for response");
			return;
		}

		// The check is strict: with MAX_RETRIES 5, counts up to 5 still send, and the sixth
		// failure (count 6) stops. That allows six failed requests in total.
		if (getErrorCount() > MAX_RETRIES) {
			Log.e(TAG, "max number of retries exceeded, shutting down");
			onComplete();
			return;
		}

		// The current time in milliseconds serves as the id that the response must echo back.
		String reqId = Long.toString(System.currentTimeMillis());
		Log.d(TAG, "send request with id=" + reqId);
		Intent request = new Intent("com.motorola.ccc.cce.email.action.SEND_EMAIL");
		request.putExtra("requestId", reqId);
		request.putExtra("payload", REQUEST_PAYLOAD );
		request.putExtra("responseAction", ACTION_SEND_WELCOME_EMAIL_RESPONSE);
		CCEUtils.sendIntent(mContext, request);
		setPendingRequestId(reqId);
	}


	private void onComplete() {
		resetState();
		setEnabled(mContext, false);
	}


	private void resetState() {
		DeviceAdminConfigUtils.removeConfigValue(KEY_SENDING);
		DeviceAdminConfigUtils.removeConfigValue(KEY_ERR_COUNT);
		DeviceAdminConfigUtils.removeConfigValue(KEY_REQ_ID);
	}


	private void setSending(boolean value) {
		DeviceAdminConfigUtils.setBoolConfigValue(KEY_SENDING, value);
	}


	private boolean isSending() {
		return DeviceAdminConfigUtils.getBoolConfigValue(KEY_SENDING, false);
	}


	private void incrementErrorCount() {
		// A missing count reads as 0, so the first failure stores 1.
		int count = getErrorCount() + 1;
		DeviceAdminConfigUtils.setIntConfigValue(KEY_ERR_COUNT, count);
	}


	private int getErrorCount() {
		return DeviceAdminConfigUtils.getIntConfigValue(KEY_ERR_COUNT, 0);
	}


	private void setPendingRequestId(String id) {
		// A null or empty id removes the key, so hasPendingRequest becomes false.
		if (TextUtils.isEmpty(id)) {
			DeviceAdminConfigUtils.removeConfigValue(KEY_REQ_ID);
		} else {
			DeviceAdminConfigUtils.setConfigValue(KEY_REQ_ID, id);
		}
	}


	private String getPendingRequestId() {
		return DeviceAdminConfigUtils.getConfigValue(KEY_REQ_ID);
	}


	private boolean hasPendingRequest() {
		return !TextUtils.isEmpty(getPendingRequestId());
	}


	private boolean isNetworkConnected() {
		NetworkInfo activeNetworkInfo = null;
		ConnectivityManager connectivityManager =
				(ConnectivityManager)mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (connectivityManager != null) {
			activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
		}
		// No ConnectivityManager or no active network counts as offline.
		return activeNetworkInfo != null && activeNetworkInfo.isConnected();
	}

	protected static void setEnabled(Context context, boolean enable) {
		// A null context does nothing.
		if (context != null) {
			PackageUtils.setComponentEnabled(
					context,
					new ComponentName(context, WelcomeEmailRequesterReceiver.class),
					enable);
		}
	}
}
