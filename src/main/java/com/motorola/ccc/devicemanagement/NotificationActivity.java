/*
 * Acts on one key/value setting passed in the launching intent's extras. A key whose second
 * dot-segment is "feature." becomes a broadcast to a feature package, and a key whose second
 * segment is "app." enables or disables an installed package. The value holds both parts: the
 * action value comes before the pipe, and the dialog mode comes after the "=". Mode 0 applies the
 * setting at once, mode 1 asks first through an Update/Remove dialog, and mode 2 shows a single-OK
 * notice that only stores the setting. Accepted actions are stored through DeviceAdminConfigUtils;
 * feature actions are also inserted into RedbuttonContentProvider, and dialog answers are reported
 * as checkin events.
 */
package com.motorola.ccc.devicemanagement;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.Toast;

import com.motorola.blur.checkinutil.CheckinEventWrapper;

public  class  NotificationActivity extends  Activity{

	static final String TAG = "3CDM";
	Intent mRemoteIntent;
	LayoutInflater mInflater;
	View mView;

	private String mAppName;
	ApplicationInfo mAppInfo;
	/**
	 * Text after the second dot of mKey, shared by the feature and app handlers; for app keys it
	 * is the package name.
	 */
	private String mSubStringAfterSecondDot;
	/**
	 * The raw extras; button handlers and doFeatureAction store these unparsed values, not the
	 * parsed parts.
	 */
	private String mKey;
	private String mValue;
	private String mPackageName;
	private String mFeatureName;
	private String mFeatureValue;
	private String mDialogValue;
	private boolean isSystemApp;
	private int mActionValue;
	public final static String CHECKIN_VER = "1.0";
	public static final int FEATURE_APP = 0;// Feature App
	public static final int SYSTEM_APP = 1;// System App
	public static final int THIRDPARTY_APP = 2;// ThirdParty App

	/**
	 * Dialog modes as returned by getDialogValue; "2" shows a notice whose only button stores the
	 * setting.
	 */
	static final String DISABLE_FEATURE = "0";
	static final String ENABLE_FEATURE = "1";
	static final String DO_NOT_DISPLAY_DIALOG = "0";
	static final String DISPLAY_DIALOG = "1";
        static final String DISPLAY_DIALOG_OK = "2";


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.notification);

		// The launching intent must carry extras; a missing KEY or VALUE extra leaves the string
		// null, and all handling below is skipped.
		mKey           = getIntent().getExtras().getString("KEY");
		mValue         = getIntent().getExtras().getString("VALUE");

		if (Log.isLoggable(TAG, Log.VERBOSE))
			Log.v(TAG, mKey + " "+ mValue);
		if (mKey != null && mValue != null)
			{
				// Tests the segment that starts right after the first dot:
				// "x.feature.com.example.wifi" matches here and "x.app.com.example" matches below.
				// One key cannot satisfy both checks.
				if (mKey.startsWith("feature.", mKey.indexOf(".") + 1))
				    handleFeature(mKey,mValue);

				if (mKey.startsWith("app.", mKey.indexOf(".") + 1))
				    handleApp(mKey,mValue);
			}

    }

	void handleFeature(String key, String value)
	{
		// For "x.feature.com.example.wifi" the path is "com.example.wifi", which gives package
		// "com.example" and uses the full path as the feature name. The path must contain a dot,
		// or substring gets an end index of -1.
		mSubStringAfterSecondDot = getAppFeaturePath(key);
		int lastIndexOfDot = mSubStringAfterSecondDot.lastIndexOf(".");
		mPackageName = mSubStringAfterSecondDot.substring(0, lastIndexOfDot);
		mFeatureName = mSubStringAfterSecondDot;

		if (Log.isLoggable(TAG, Log.VERBOSE))
			Log.v(TAG, mPackageName +" " + mFeatureName);
		mFeatureValue = getFeatureValue(value);
		mDialogValue  = getDialogValue(value);

		// The modes are exclusive string values; in mode 0 the action is applied and the activity
		// closes with no UI.
		if (mDialogValue.equals(DISPLAY_DIALOG)) {
		    showDialogFeature(mPackageName, mFeatureName, mFeatureValue);
	       }

		if (mDialogValue.equals(DO_NOT_DISPLAY_DIALOG)) {
			doFeatureAction(mPackageName, mFeatureName, mFeatureValue);
			finish();

		}
		if (mDialogValue.equals(DISPLAY_DIALOG_OK)) {
		    showDialogOk(mPackageName,mFeatureValue,true);
		}

	}

	/**
	 * Shows a non-cancelable notice with the checkbox hidden. Its only button stores mKey/mValue
	 * in the config and closes, without broadcasting or changing any package. For apps,
	 * featureValue "0" selects the delete text and "1" the update text; features always get the
	 * update text.
	 */
	public void  showDialogOk(final String packageName ,final String featureValue, final boolean isFeature){
	    if (Log.isLoggable(TAG, Log.VERBOSE))
			Log.v(TAG,"NotifyActivity.showDialogOk()"+packageName + " " + featureValue + " " + isFeature);

            mInflater= (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		    mView=   mInflater.inflate(R.layout.alert_update, null);

		    CheckBox updateCheckValue =(CheckBox) mView.findViewById(R.id.alert_update_chkbox);
		    updateCheckValue.setVisibility(View.GONE);
		    final TextView updateTxtValue = (TextView) mView.findViewById(R.id.alert_update_txt);

		    if (isFeature)
		    	updateTxtValue.setText(R.string.txt_update);
		    else{
                if (featureValue.equals("0"))
                     updateTxtValue.setText(R.string.txt_delete_permanently);
				if (featureValue.equals("1"))
					updateTxtValue.setText(R.string.txt_update);

			}

			AlertDialog.Builder alertDialogBuilder= new AlertDialog.Builder(this)
														.setTitle(getAppName(packageName))
														.setCancelable(false)
														.setView(mView)
														.setPositiveButton(R.string.finder_ui_ok_button,new DialogInterface.OnClickListener() {
															 @Override
															 public void onClick(DialogInterface dialog, int id) {
																 DeviceAdminConfigUtils.setConfigValue(mKey, mValue);
															    dialog.dismiss();
															    finish();

																 }
			                                                    });

		    AlertDialog appDeleteDialog =alertDialogBuilder.create();
			appDeleteDialog.show();

        }

    /**
     * Looks up the package label through the application-wide context and caches mAppInfo and
     * mAppName. Returns null when the package is not installed, which callers use to show the
     * app-unavailable dialog.
     */
    private String getAppName(String packageName){
		try {

            mAppInfo=  DeviceAdminApplication.getGlobalContext().getPackageManager().getApplicationInfo(packageName,0);
		    mAppName=  DeviceAdminApplication.getGlobalContext().getPackageManager().getApplicationLabel(mAppInfo).toString();
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
			return null;
        }
		return mAppName;
    }

	/**
	 * Drops everything up to and including the second dot, so "x.app.com.example" becomes
	 * "com.example". With fewer than two dots, each indexOf of -1 becomes substring(0) and keeps
	 * the remaining text.
	 */
	String getAppFeaturePath(String key){
		int firstIndexOfDot = key.indexOf(".");
		String substringAfterRed = key.substring(firstIndexOfDot+1);
		int  secondIndexOfDot	 = substringAfterRed.indexOf(".");
		return substringAfterRed.substring(secondIndexOfDot+1);
	}


	private void showDialogFeature(final String packageName,final String featureName,final String featureValue) {

		if (getAppName(packageName) == null){
			showAppUnavailable();
		}
		else{
			mInflater= (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		    mView=   mInflater.inflate(R.layout.alert_update, null);
		    final CheckBox updateCheckValue =(CheckBox) mView.findViewById(R.id.alert_update_chkbox);
		    final TextView updateTxtValue = (TextView) mView.findViewById(R.id.alert_update_txt);
	        String updateDialogButton=null;

			this.isSystemApp= isSystemApp(packageName);
			updateTxtValue.setText(R.string.txt_update );
			updateDialogButton= "Update";
			// The checkbox starts checked; if the user unchecks it, pressing Update adds the
			// package to the disallow list.
			updateCheckValue.setChecked(true);
			updateCheckValue.setText(R.string.txt_d_chk);

			AlertDialog.Builder alertDialogBuilder= new AlertDialog.Builder(this)
			.setTitle(getAppName(packageName))
			.setView(mView)
			.setCancelable(false)
		    .setPositiveButton(updateDialogButton, new DialogInterface.OnClickListener() {
																	 @Override
																	 public void onClick(DialogInterface dialog, int id) {
                                                                           // Update broadcasts the feature change and stores it
                                                                           // before recording the "ok" event; Cancel records
                                                                           // "reject" instead.
                                                                           doFeatureAction(packageName,featureName,featureValue);
                                                                           if (Log.isLoggable(TAG, Log.VERBOSE))
								                                               Log.v(TAG,"Package Manger got called for Enable feature");

																           if (!updateCheckValue.isChecked())
			                                                                   addToDisallow(packageName);
																           instrumentBRB(mKey+" value: "+mValue,"ok");
																           dialog.dismiss();
																           finish();
																		 }
																	})

		     .setNegativeButton("Cancel",new DialogInterface.OnClickListener() {

			                                                         @Override
		                                                             public void onClick(DialogInterface dialog, int id) {
															 	          if (Log.isLoggable(TAG, Log.VERBOSE))
								                                          Log.v(TAG,"Package Manger got canceled");

			                                                              instrumentBRB(mKey+" value: "+mValue,"reject");
			                                                              dialog.dismiss();
			                                                              finish();

																	 }
		                                                            });

			AlertDialog featureUpdateDialog =alertDialogBuilder.create();
			featureUpdateDialog.show();
		}
	 }


	/**
	 * For app keys the path after the second dot is the package name. Mode 1 asks first, mode 0
	 * applies at once with a toast and closes, and mode 2 shows the OK notice. In mode 0, a
	 * feature value other than "0" or "1" changes nothing but still closes.
	 */
	void handleApp(String key,String value){
			mSubStringAfterSecondDot = getAppFeaturePath(key);
			isSystemApp = isSystemApp(mSubStringAfterSecondDot);

		if("1".equals(getDialogValue(value))){
			showDialogApp(mSubStringAfterSecondDot,getFeatureValue(value));
		}
		else if("0".equals(getDialogValue(value))){
		    if ("0".equals(getFeatureValue(value)))	{
				disablePackage(mSubStringAfterSecondDot);
			    // Here value is the same string as mValue, so this stores the same setting the
			    // dialog handlers store.
			    DeviceAdminConfigUtils.setConfigValue(mKey, value);
				Toast.makeText(getApplicationContext(),"App has been deleted", Toast.LENGTH_LONG).show();
			}
			else if ("1".equals(getFeatureValue(value))){
				enablePackage(mSubStringAfterSecondDot);
			    DeviceAdminConfigUtils.setConfigValue(mKey, value);
				Toast.makeText(getApplicationContext(),"App has been Updated", Toast.LENGTH_LONG).show();
			}
			finish();
		}
		else if("2".equals(getDialogValue(value))){
			 showDialogOk(mSubStringAfterSecondDot,getFeatureValue(value),false);
		}
	}

	/**
	 * Re-enables the whole package without stopping its process; any exception is printed and
	 * ignored.
	 */
	void enablePackage(String packageName){
		try {
            PackageManager pm = DeviceAdminApplication.getGlobalContext().getPackageManager();

			pm.setApplicationEnabledSetting(packageName , PackageManager.COMPONENT_ENABLED_STATE_ENABLED,PackageManager.DONT_KILL_APP );
			if (Log.isLoggable(TAG, Log.VERBOSE))
			       Log.v(TAG, "finished enable package");

		} catch (Exception e) {
			e.printStackTrace();
		}
	}


	/**
	 * Only packages flagged as system are switched to disabled. For other packages the package
	 * manager is not called, and the method returns normally.
	 */
	void disablePackage(String packageName) {
		try {
			PackageManager pm = DeviceAdminApplication.getGlobalContext().getPackageManager();

			if (isSystemApp(packageName))
				pm.setApplicationEnabledSetting(packageName,PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);

			if (Log.isLoggable(TAG, Log.VERBOSE))
				Log.v(TAG, "finished delete package");

		} catch (Exception e) {
			  e.printStackTrace();
		}
	}


/**
 * The category is set to the package name, so only receivers that declare that category get the
 * broadcast, with the feature path and value as extras. The raw mKey/mValue are then stored in the
 * config and as a row in the content provider.
 */
private void doFeatureAction(String packageName,String featureName,String featureValue){
		mRemoteIntent = new Intent("com.motorola.ccc.devicemanagementActions.FEATURE_CONTROL");
		mRemoteIntent.addCategory(packageName);
		mRemoteIntent.putExtra("com.motorola.ccc.devicemanagementActions.featureName", featureName);
		mRemoteIntent.putExtra("com.motorola.ccc.devicemanagementActions.value",featureValue);
		sendBroadcast(mRemoteIntent);
		DeviceAdminConfigUtils.setConfigValue(mKey, mValue);
		setRbDatabase(mKey,mValue);

		if (Log.isLoggable(TAG, Log.VERBOSE))
						Log.v(TAG, "Broadcast sent to feature apk");
}

	/**
	 * Shown when the target package is not installed; pressing OK still records the requested
	 * setting in the config and the content provider before closing.
	 */
	private void showAppUnavailable() {
		try {
			AlertDialog alertDialog = new AlertDialog.Builder(this).create();

			alertDialog.setTitle("App Unavailable");
			String appUnavailableDialogMessage = getResources().getString(R.string.txt_app_unavbl);
			alertDialog.setMessage(appUnavailableDialogMessage);
			alertDialog.setButton("OK",new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int id) {
					mActionValue=0;
				    DeviceAdminConfigUtils.setConfigValue(mKey, mValue);
        			setRbDatabase(mKey,mValue);

				    NotificationActivity.this.finish();
	                                                                 }
	         });

			alertDialog.show();
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Builds the Remove dialog (featureValue "0") or the Update dialog (featureValue "1") for a
	 * package. The positive button disables or enables the package, stores the setting, and adds
	 * it to the disallow list if the box was unchecked. Returns 0 at once when the package is not
	 * installed.
	 */
	private int showDialogApp(final String packageName,final String featureValue) {
		 if (getAppName(packageName) == null){
			showAppUnavailable();
			return 0;
		}
		else{
			mInflater= (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		    mView=   mInflater.inflate(R.layout.alert_update, null);
		    final CheckBox updateCheckValue =(CheckBox) mView.findViewById(R.id.alert_update_chkbox);
		    final TextView updateTxtValue = (TextView) mView.findViewById(R.id.alert_update_txt);
	 		String updateDialogButton=null;
			updateCheckValue.setText(R.string.txt_d_chk);
			updateCheckValue.setChecked(true);

			if(featureValue.equals("0")) {
				updateTxtValue.setText(R.string.txt_delete);
				updateDialogButton ="Remove";
			}
	        else if(featureValue.equals("1")) {
				updateTxtValue.setText(R.string.txt_update);
	            updateDialogButton="Update";
	        }
			AlertDialog.Builder alertDialogBuilder 	= new AlertDialog.Builder(this)
																		      .setTitle(getAppName(packageName))
																		      .setView(mView)
																		      .setCancelable(false)
																		      .setPositiveButton(updateDialogButton,new DialogInterface.OnClickListener() {
																						              @Override
																									  public void onClick(DialogInterface dialog, int id) {
																					                                                         // Every value other than "0" enables, so the action
																					                                                         // and the label choice above agree for "0" and "1".
																					                                                         if(featureValue.equals("0"))
																								                                                  disablePackage(packageName);
																								                                             else
																								                                              	  enablePackage(packageName);
																						                                                   DeviceAdminConfigUtils.setConfigValue(mKey, mValue);
																								                                           mActionValue = 1;
																								                                           if (!updateCheckValue.isChecked())
																							                                                      addToDisallow(packageName);
																								                                          instrumentBRB(mKey+" value: "+mValue,"ok");
																								                                          dialog.dismiss();
																								                                          finish();
																								                                     }
																																	})

																			.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {

																							                            @Override public void onClick(DialogInterface dialog, int id) {
																							 	                                                             mActionValue =0;
																					                                                                         Toast.makeText(getApplicationContext(),"Action has been Canceled", Toast.LENGTH_LONG).show();
																						                                                                     instrumentBRB(mKey+" value: "+mValue,"reject");
																							                                                                 dialog.dismiss();
																							                                                                 finish();

																																			 }
																	                             });

		    AlertDialog appDeleteDialog =alertDialogBuilder.create();
		    appDeleteDialog.show();
		}
		return mActionValue;
	}

	/**
	 * Appends to a colon-separated list, so an existing "com.a" plus "com.b" becomes
	 * "com.a:com.b". The package is appended even if it is already listed.
	 */
	void addToDisallow(String packageName) {
		String val = DeviceAdminConfigUtils.getConfigValue("brb_disallow_list");
		if (val != null)
			val = val+":"+packageName;
		 else
		     val = packageName;

		 DeviceAdminConfigUtils.setConfigValue("brb_disallow_list", val);

	}

	/**
	 * Returns false both for non-system packages and for packages that are not installed; also
	 * overwrites mAppInfo.
	 */
	boolean isSystemApp(String packageName) {
		boolean systemApp =false;
		try {
			mAppInfo = DeviceAdminApplication.getGlobalContext().getPackageManager().getApplicationInfo(packageName, 0);
			if ((mAppInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0){
				if (Log.isLoggable(TAG, Log.VERBOSE))
			         Log.v(TAG, "It's a system app");
				systemApp=true;
			}
			else{
				if (Log.isLoggable(TAG, Log.VERBOSE))
			        Log.v(TAG, "It's not system app");
				systemApp = false;
			}
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return systemApp;
	}

	/**
	 * Returns the text before the first pipe, so "1|x=2" gives "1". The value must contain a pipe,
	 * since an indexOf of -1 makes substring(0, -1) throw.
	 */
	String getFeatureValue(String value){

		     int indexOfPipe = value.indexOf("|");
		return value.substring(0, indexOfPipe);
	}

	/**
	 * Takes the text after the first pipe, then the text after its first "=", so "1|x=2" gives
	 * "2". With no "=" the whole remainder is returned.
	 */
	String getDialogValue(String value){
		int indexOfPipe = value.indexOf("|");
		String dialog = value.substring(indexOfPipe+1);
		int  indexOfEqual = dialog.indexOf("=");
		return dialog.substring(indexOfEqual+1);

	}


		/**
		 * Inserts one row: the key's path after the second dot, and the value's part before the
		 * pipe.
		 */
		void setRbDatabase(String key, String value) {
			ContentValues cv = new ContentValues();
			cv.put("brb_setting", getAppFeaturePath(key));
			cv.put("brb_value", getFeatureValue(value));

			 DeviceAdminApplication.getGlobalContext().getContentResolver()
			                       .insert(RedbuttonContentProvider.CONTENT_URI, cv);
			}

	/**
	 * Publishes a checkin event tagged with CHECKIN_VER that holds the command text and "ok" or
	 * "reject"; publish failures are printed and ignored.
	 */
	void instrumentBRB(String command, String status) {
		Context context = DeviceAdminApplication.getGlobalContext();
		CheckinEventWrapper event = new CheckinEventWrapper(
				"MOT_BRB_STATS", "BRB_update",
				CHECKIN_VER);

		try {
			event.setValue("brb_command", command);
			event.setValue("status", status);
			event.publish(context.getContentResolver());

		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	 @Override
	 protected void onResume() {
		 super.onResume();

	 }

}
