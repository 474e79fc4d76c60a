/*
 * Shows the account settings screen, with either a linked or an unlinked section depending on
 * whether an account email is known, and a change-account menu item that is enabled only when
 * linked. The email is cached in mEmail and read again from MotorolaAccountUtility on each resume,
 * and the layout is rebuilt only when that value has changed. A receiver registered in onCreate
 * for account added and removed broadcasts repeats that refresh while the screen is in the
 * foreground, and onDestroy unregisters it. Tapping the account picker view opens
 * SelectAccountActivity, and the menu item opens ChangeAccountActivity.
 */
package com.motorola.ccc.sso.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.motorola.blur.service.blur.BSUtils;
import com.motorola.ccc.cce.R;

public class MainSettingsActivity extends MotorolaAccountActivity
                               implements View.OnClickListener {
	private static final String TAG = "MotAcct.MainSettings";

	/**
	 * Id of the single menu item added here; onPrepareOptionsMenu looks it up by this id and
	 * onOptionsItemSelected dispatches on it.
	 */
	private static final int MENU_CHANGE_ID = Menu.FIRST;

    /**
     * True only between onResume and onPause. The receiver refreshes the layout only while this
     * holds, and onResume refreshes anyway, so a broadcast missed in the background is caught up
     * on return.
     */
    private boolean mIsInForeground=false;
    private UpdateReceiver mUpdateReceiver=null;
    /**
     * Starts empty, so an empty email from the utility compares equal and the layout stays as
     * first built.
     */
    private String mEmail="";

	@Override
	protected String logTag() {
	    return TAG;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    if(Log.isLoggable(logTag(), Log.DEBUG))
	      Log.d(logTag(), "started");

	    // Asks this package's own service to start, as the base class does before requests.
	    makeSureServicesStarted();

		mUpdateReceiver = new UpdateReceiver();
        IntentFilter intf = new IntentFilter();
        intf.addAction("com.motorola.ccc.sso.action.ACCOUNT_ADDED");
        intf.addAction("com.motorola.ccc.sso.action.ACCOUNT_REMOVED");
        // Stays registered for the activity's whole life, while mIsInForeground decides whether it
        // acts; it is unregistered in onDestroy.
        BSUtils.registerReceiver(this, mUpdateReceiver, intf);

        // The first build uses the initial empty mEmail, so the unlinked section shows until
        // onResume pulls the real email and rebuilds if it differs.
        initContentView();
        getActionBar().setDisplayHomeAsUpEnabled(true);
    }

	@Override
	protected void onResume() {
	    super.onResume();
	    mIsInForeground = true;
	    updateContentView();
	}

	@Override
	protected void onPause() {
	    super.onPause();
	    mIsInForeground = false;
	}

    private boolean pullAccountData() {
        String email = MotorolaAccountUtility.Utils.getAccountEmail(this);
        // TextUtils.equals treats two nulls as equal. For example, a stored "" and a fetched "x"
        // give true, while fetching "x" again gives false and the view is left alone.
        boolean updated = !TextUtils.equals(mEmail, email);
        if(updated) {
            mEmail = email;
            if(Log.isLoggable(logTag(), Log.DEBUG)) {
                Log.d(logTag(), "email: "+MotorolaAccountUtility.Utils.obfuscate(mEmail));
            }
        }
        return updated;
    }

    private boolean isAccountLinked() {
    //--returns true if account is linked; false otherwise
        return !TextUtils.isEmpty(mEmail);
    }

    private void updateContentView() {
        if(pullAccountData()) {
            initContentView();
        }
    }

    private void initContentView() {
        // Inflates the whole layout again each time, so views are looked up afresh after
        // setContentView rather than kept in fields.
        setContentView(R.layout.main_settings);

        TextView email = (TextView)findViewById(R.id.google_account);
        email.setText(mEmail);

        View linked = findViewById(R.id.account_linked_layout);
        View notLinked = findViewById(R.id.account_unlinked_layout);

        if(isAccountLinked()) {
            linked.setVisibility(View.VISIBLE);
            notLinked.setVisibility(View.GONE);
        } else {
            linked.setVisibility(View.GONE);
            notLinked.setVisibility(View.VISIBLE);
        }

        // Makes onPrepareOptionsMenu run again so the change item's enabled state follows the new
        // link state.
        invalidateOptionsMenu();
    }

    @Override
    public boolean onNavigateUp() {
        finish();
        return true;
    }

    @Override
    public void onClick(View v) {
        final int id = v.getId();
        if (id == R.id.google_account_picker) {
            Intent intent = new Intent(this, SelectAccountActivity.class);
            startActivity(intent);
        }
    }

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(0, MENU_CHANGE_ID, 0, getString(R.string.change_account)).setShowAsAction(MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem me = menu.findItem(MENU_CHANGE_ID);
        if(me != null) me.setEnabled(isAccountLinked());
        return super.onPrepareOptionsMenu(menu);
    }

	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
		boolean result;
        switch (item.getItemId()) {
            // Returns true to mark the item handled; any other id goes to the base class.
            case MENU_CHANGE_ID: result = true; changeAccount(); break;
            default: result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    private void changeAccount() {
        Intent intent = new Intent(this, ChangeAccountActivity.class);
        startActivity(intent);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The null check and reset keep the receiver from being unregistered twice.
        if (mUpdateReceiver != null) {
            BSUtils.unregisterReceiver(this, mUpdateReceiver);
            mUpdateReceiver = null;
        }
    }

    private class UpdateReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if(Log.isLoggable(logTag(), Log.DEBUG)) {
                Log.d(logTag(), "got " + action);
            }

            //--update ui
            if("com.motorola.ccc.sso.action.ACCOUNT_ADDED".equals(action) ||
               "com.motorola.ccc.sso.action.ACCOUNT_REMOVED".equals(action)) {
                // Skipped in the background; onResume performs the same check later.
                if (mIsInForeground) updateContentView();
            }
        }
    }
}
