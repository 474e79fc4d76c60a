/*
 * Runs as an Android Service that acts as the hub for the cloud client: onCreate screens out
 * unsupported devices, then _init prepares preference-backed configuration, a fixed-size thread
 * pool, the cloud endpoint, the web service and proxies, and after that the polling manager,
 * receivers and optional provisioning service are started. _init stores this object in the static
 * _instance, and every static forwarding method goes through getInstance, so they all throw
 * IllegalStateException until _init has run. Configuration edits synchronize on the shared mPrefs
 * object, while the receivers and some setters synchronize on the service instance. Connectivity,
 * login and restart broadcasts drive provisioning retries, and a restart is scheduled through
 * JobScheduler on API 21+ or through AlarmManager below that.
 */
package com.motorola.blur.service.blur;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.res.Resources;
import android.os.Build;
import android.os.Environment;
import android.os.IBinder;
import android.os.SystemClock;

import com.motorola.blur.service.blur.deviceprovisioning.IDeviceProvisioning;
import com.motorola.blur.service.blur.deviceprovisioning.MMApiProvisionService;
import com.motorola.blur.service.blur.deviceprovisioning.ModsUtil;
import com.motorola.blur.service.blur.platform.AndroidPlatformImpl;
import com.motorola.blur.service.blur.platform.IPlatform;
import com.motorola.blur.service.blur.pollingmanager.PollingManagerService;
import com.motorola.blur.service.blur.ws.AndroidMMApiWSImpl;
import com.motorola.blur.service.blur.ws.AppWSProxy;
import com.motorola.blur.service.blur.ws.IWsENV;
import com.motorola.blur.service.blur.ws.MMApiWSRequest;
import com.motorola.blur.service.blur.ws.MMApiWebService;
import com.motorola.blur.util.concurrent.BlurThreadFactory;
import com.motorola.ccc.cce.CCESettings;
import com.motorola.ccc.cce.CCEUtils;
import com.motorola.ccc.cce.R;
import com.motorola.ccc.sso.accounts.MotoAccountManager;
import com.motorola.ccc.sso.service.UserAuthService;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class BlurServiceMother extends Service {

	/**
	 * Hex SHA-1 compared case-insensitively against the signing certificate digest in
	 * isReleaseKey; a match selects the production cloud in _setupDefaults instead of staging.
	 */
	public static final String CERT_RELEASE_KEYS_SHA_1 = "d670d099a3a6e657ba839dce0746fe1a31f4547e";
	public static final String CLOUD_ID = "blur.service.mother.cloudId";

	/**
	 * Floor for the configured worker count; _init raises a configured 0 or a negative value to 1.
	 */
	static final int THREAD_POOL_MIN_THREAD_COUNT = 1;
	private static final String ACCOUNT_DISABLED_PUSH_POSTFIX = ".accountDisabled";

	/**
	 * Keep-alive time in seconds handed to MyThreadPool.
	 */
	static final int THREAD_POOL_THREAD_TIMEOUT = 60;
	public static final String LOG_TAG = "CCE";
	/**
	 * Shared-preferences file name given to AndroidPlatformImpl, which supplies mPrefs.
	 */
	private static final String PREFS_NAME = "blur_services_config";
	public static final String OVERRIDE_FILENAME = "blur_override.properties";
	/**
	 * Last-resort location searched by _getOverrideFileIfExists after the external-storage copies
	 * of CLOUD_OVERRIDE_FILENAME.
	 */
	public static final String OVERRIDE_FILE_DIR = "/sdcard/blur_overrides";
	public static final String CLOUD_OVERRIDE_FILENAME = "cloud_override.prop";
	public static final String SETTINGS_DATA = "blur.service.mother.settingsdata";
	/**
	 * Broadcast by the config setters when sendUpdate is true and by _resetDB; MyIntentReceiver
	 * also listens for it and re-applies the log level.
	 */
	public static final String CCE_CONFIG_UPDATED_ACTION = "com.motorola.blur.service.mother.mmapi.config.updated";
	public static final String MOTHER_CONFIG_UPDATED_ACTION = "com.motorola.blur.service.mother.config.updated";
	public static final String MOTHER_TRY_NOW_ACTION = "com.motorola.blur.service.mother.trynow";
	/**
	 * Restart trigger: it is the PendingIntent action below API 21, the job tag on API 21+, and an
	 * action handled by MyIntentReceiver to retry while disconnected.
	 */
	protected static final String CCE_RESTART_ACTION = "com.motorola.ccc.cce.alarmintent";

	/**
	 * Config key that holds the provisioning time as a millisecond string; _init parses it and
	 * _getVitalStats adds the session lifetime to it.
	 */
	private static final String PROVISION_TIME = "blur.service.mother.provisionTime";
	private static final String BLUR_VERSION_PROP = "ro.build.version.full";
	private static final String SERVER_VERSION = "blur.service.mother.serverVersion";
	private static final String FORCE_SYNC_APP_IDS_DELIM = ",";
	private static final String EMULATOR_IMSI = "310260000000000";

	/**
	 * Set only in _init; stays null when onCreate returns early, which makes getInstance throw.
	 */
	private static BlurServiceMother _instance;
	/**
	 * Static preferences that also serve as the lock object for every configuration edit in this
	 * class.
	 */
	private static SharedPreferences mPrefs;

	private AppWSProxy mAppWsProxy;
	private MyIntentReceiver mRecv = new MyIntentReceiver();
	private MyLocaleChangedReceiver mLocaleRecv = new MyLocaleChangedReceiver();
	private String mBlurVersion;
	private Locale mLocale;
	/**
	 * Incremented by pushHavingConnectIssues and compared with mMaxServiceDownCount.
	 */
	private int mServiceDownCount;
	private UserAuthService mUserAuthService;
	private int mMaxServiceDownCount;
	private PollingManagerService mPollingManager;
	private ExecutorService mThreadPool;
	private PendingIntent mPendingIntent;

	private long mProvisionTime;
	/**
	 * Becomes true on the successful-login broadcast; while false, each connectivity-up event
	 * triggers another login request.
	 */
	private boolean mLoggedInSinceStarted;
	/**
	 * Registry of named stats; ConcurrentHashMap lets registerStat use an atomic putIfAbsent and
	 * lets reports iterate while other threads register.
	 */
	private ConcurrentHashMap<String, StatWrapper> mStats = new ConcurrentHashMap<String, StatWrapper>();
    private boolean mLocaleChanged;
	private IPlatform mIPlatform;
	private IWsENV mIWebServiceENV;
	private MMApiWebService mMMApiWebService;
	private MMApiProvisionService mDMService;
	private ModsUtil mModsUtil;
	/**
	 * Read once in _init; mDMService is created, and later shut down, only when this is true.
	 */
	private boolean mGlobalProvisioningEnabled = false;
	/**
	 * Set only by _findMMApiMasterCloud when an override URL passes the whitelist; within _init it
	 * is still null when _setupDefaults runs, so it only takes effect in later _setupDefaults
	 * calls made by _resetDB.
	 */
	private String mMasterCloud;

	public IPlatform getPlatform() {
		return mIPlatform;
	}

	public MMApiWebService getMMApiWebService() {
		return mMMApiWebService;
	}

	public IWsENV getEnv() {
		return mIWebServiceENV;
	}

	private static final String SETTINGS_SESSION_TOKEN_NAME = "ccc.sst";
	private static final String SETTINGS_DEVICE_SECRET_NAME = "ccc.dsec";
	private static final String SETTINGS_DEVICE_ID_NAME = "ccc.did";

	/**
	 * Maps three credential configuration keys to their names in the settings provider; filled
	 * once by the static block below.
	 */
	private static final Map<String, String> CREDS_SETTINGS_TO_BACKUP = new HashMap<String, String>();
	static {
		// which settings should we put into the settings provider.
		CREDS_SETTINGS_TO_BACKUP.put(
				Configuration.MMAPI_SESSION_TOKEN.dbName(),
				SETTINGS_SESSION_TOKEN_NAME);
		CREDS_SETTINGS_TO_BACKUP.put(
				Configuration.MMAPI_DEVICE_SECRET.dbName(),
				SETTINGS_DEVICE_SECRET_NAME);
		CREDS_SETTINGS_TO_BACKUP.put(
				Configuration.MMAPI_DEVICE_ID.dbName(),
				SETTINGS_DEVICE_ID_NAME);
	}

	/**
	 * Initialization order matters: the platform object must exist before mPrefs can be read,
	 * defaults are written before numeric settings are parsed, and the web-service environment is
	 * built before the master-cloud lookup and the web service itself.
	 */
	private synchronized void _init() {
		_instance = this;

		Log.setContext(this);
		mIPlatform = new AndroidPlatformImpl(this, PREFS_NAME);
		mPrefs = mIPlatform.getSharedPreferences();

		// _setupDefaults only runs when CCEUtils.isNonMotoDevice reports true; other devices rely
		// on values already present.
		if (CCEUtils.isNonMotoDevice(this)) {
			_setupDefaults();
		}

		Log.setLogLevel(_getConfigValue(Configuration.CHECKIN_LOG_LEVEL
				.dbName()));
        _setupGlobalConfig();
		mGlobalProvisioningEnabled = _useGlobalDeviceProvisioning();

		// Integer.parseInt throws NumberFormatException if the stored value is missing or not
		// numeric, which aborts service creation.
		int numThreads = Integer.parseInt(_getConfigValue(Configuration.MOTHER_THREAD_POOL_SIZE.dbName()));
		if (numThreads < THREAD_POOL_MIN_THREAD_COUNT) {
            numThreads = THREAD_POOL_MIN_THREAD_COUNT;
		}
		// Core and maximum size are both numThreads, so the pool never grows past the configured
		// count.
		mThreadPool = new MyThreadPool(numThreads, THREAD_POOL_THREAD_TIMEOUT);

		int numSchedulerThreads = Integer.parseInt(_getConfigValue(Configuration.MOTHER_SCHEDULER_POOL_SIZE.dbName()));
		if (numSchedulerThreads < 1) {
		}

		mMaxServiceDownCount = Integer.parseInt(_getConfigValue(Configuration.MOTHER_MAX_SERVICE_DOWN_COUNT.dbName()));

		mBlurVersion = BSUtils.getBlurVersion();
		// A null or empty build version falls back to a fixed string, picking the development form
		// when the build brand starts with "generic".
		if (mBlurVersion == null || mBlurVersion.equals("")) {
			if(Build.BRAND.startsWith("generic")){
				mBlurVersion = "Blur_Version.0.0.1.MB200.Blurdev.en.US";					
			}else{
				// fall back to a fixed device version string
				mBlurVersion = "Blur_Version.1.0.8.MB200.Carrier.en.US";	
			}
		}
		Log.d(LOG_TAG, "blur version: " + mBlurVersion);
        try {
        	// Version.fromString is used only to validate the string; an IOException ends the
        	// whole process with exit code -1, not just this service.
        	Version.fromString(mBlurVersion);
        } catch (IOException e) {
        	Log.e(LOG_TAG, "invalid blur version :" + mBlurVersion + ":"+ e.toString());
        	// kill me dead
        	System.exit(-1);
		}

		mLocale = Locale.getDefault();

        String provTimeStr = _getConfigValue(PROVISION_TIME);
		// A missing or empty provision time means 0; any other text must parse as a long or
		// NumberFormatException propagates.
		if (provTimeStr == null || provTimeStr.isEmpty()) {
			mProvisionTime = 0;
		} else {
			mProvisionTime = Long.parseLong(provTimeStr);
		}

		mIWebServiceENV = new AndroidMMApiWSImpl(this, mIPlatform);

		// Runs before MMApiWebService.getInstance so that an accepted override URL is already
		// stored when the web service is created.
		_findMMApiMasterCloud();
		mMMApiWebService = MMApiWebService.getInstance(mIPlatform, mIWebServiceENV);

        Context context = getApplicationContext();
        if (CCEUtils.isAmpCompatibleDevice(context)) {
            ModsUtil.bindModManagerService(context);
        }

		mAppWsProxy = new AppWSProxy(mMMApiWebService, mIPlatform);

		//API  minimum required to use JobScheduler is 21
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
			mPendingIntent = PendingIntent.getBroadcast(this, 0,
					new Intent(CCE_RESTART_ACTION), 0);
		}
	}

	/**
	 * A device counts as provisioned as soon as a non-empty MMAPI device ID is stored.
	 */
	private boolean _isDeviceProvisioned() {
		String deviceID = mIPlatform.getConfiguration().getMMApiDeviceID();
		return (deviceID != null && !deviceID.isEmpty());
	}

	/**
	 * Looks for the override file in the SECONDARY_STORAGE directory, then on primary external
	 * storage if it is mounted, then in OVERRIDE_FILE_DIR; the returned File may not exist, so
	 * callers must check exists(), and any exception yields null.
	 */
	private File _getOverrideFileIfExists() {
		File file = null;
		try {
			String externalSDPath = System.getenv("SECONDARY_STORAGE");
			// If SECONDARY_STORAGE is unset the parent is null, and java.io.File then treats the
			// child name as a relative path.
			file = new File(externalSDPath, CLOUD_OVERRIDE_FILENAME);
	        if ((!file.exists()) && Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
	            File sdcardPath = Environment.getExternalStorageDirectory();
	            file = new File(sdcardPath, CLOUD_OVERRIDE_FILENAME);
	        }
	        if (!file.exists()) {
	        	file = new File(OVERRIDE_FILE_DIR, OVERRIDE_FILENAME);
	        }
		    Log.v(LOG_TAG, "Using cloud override file from : "+ file.getPath());
		} catch (Exception e) {
		    Log.e(LOG_TAG, "_getOverrideFileIfExists(): Exception while attempting to read override file: ", e);
		    file = null;
		}
		return file;
	}

	/**
	 * Applies an override master-cloud URL only while the device is unprovisioned; the URL is
	 * written to both the preferences and CCESettings together with an override flag of "true",
	 * which later stops _setupDefaults from wiping the configuration.
	 */
	private void _findMMApiMasterCloud() {
    	Resources res = getResources();

		// only want to do this when the device isn't yet provisioned.
		if (_isDeviceProvisioned()) {
			return;
		}
		synchronized (mPrefs) {
			SharedPreferences.Editor edit = mPrefs.edit();

			File overrideFile = _getOverrideFileIfExists();
			if (overrideFile != null && overrideFile.exists()) {

				String validIndigoMasters = res.getString(R.string.validIndigoMasters);
				// check to see if we have an override on whom the master is.
		        InputStream fileIn = null;

				try {

					fileIn = new FileInputStream(overrideFile);
			        Properties props = new Properties();
			        props.load(fileIn);
					String master = props.getProperty(Configuration.MMAPI_URL.dbName());
					if (master != null) {
						// The whitelist resource is split on runs of whitespace and must contain
						// the exact URL; for example, a list "a b" accepts "b" but rejects "b/".
						if (Arrays.asList(validIndigoMasters.split("\\s+")).contains(master)) {
							mMasterCloud = master;
							edit.putString(Configuration.MMAPI_URL.dbName(), mMasterCloud);
							edit.putString(Configuration.MMAPI_URL_OVERRIDE.dbName(), "true");
							CCESettings.insertValue(this.getApplicationContext(),
									Configuration.MMAPI_URL.dbName(), mMasterCloud);
							CCESettings.insertValue(this.getApplicationContext(),
									Configuration.MMAPI_URL_OVERRIDE.dbName(), "true");
						} else {
							Log.w(LOG_TAG, "_findMMApiMasterCloud(): ignoring override master cloud: " + master);
						}
					}
				} catch(IOException ioe) {
					Log.e(LOG_TAG, "override file, io ex", ioe);
				} finally {
					// apply runs in finally, but puts are only queued after a successful load and
					// whitelist match, so a failed read commits nothing new.
					edit.apply();
					if (fileIn != null) {
						try {
							fileIn.close();
						} catch (IOException ioe) {
							Log.e(LOG_TAG, "_findMMApiMasterCloud(): exception closing input stream", ioe);
						}
					}
				}
			}
		}
	}

	/**
	 * Merges defaults into the preferences: it clears everything when the stored URL differs from
	 * the default and was not set by an override, adds overlay values and non-empty defaults for
	 * missing keys, then forces a region-specific cloud URL with the override flag, and finally
	 * lets a discovered master cloud replace it.
	 */
	private void _setupDefaults() {
		synchronized (mPrefs) {
			SharedPreferences.Editor edit = mPrefs.edit();
	    	Resources res = getResources();
            String[] overlayedConfigs = null;
            String[] overlayedConfigsValues = null;
            try {
                overlayedConfigs = res.getStringArray(R.array.overlayed_configs);
                overlayedConfigsValues = res.getStringArray(R.array.overlayed_configs_values);
            } catch(Resources.NotFoundException e) {
            	Log.d(LOG_TAG, "No overlayed resource found");
			}
            // delete the config if urls don't match
			String localCloudUrl = mPrefs.getString(Configuration.MMAPI_URL.dbName(), null);
			// Clearing forces a fresh provisioning; single-parent mode is written back as "1" so
			// the device will create its own device ID.
			if (localCloudUrl != null
					&& !localCloudUrl.equals(Configuration.MMAPI_URL.defaultValue())
					&& (!mPrefs.getString(Configuration.MMAPI_URL_OVERRIDE.dbName(), "").equals("true"))) {
				Log.i(LOG_TAG, "Default cloud URL does not match to one in our config .. deleting config to force device to reprovision");
				edit.clear();
				edit.putString(Configuration.MOTHER_SINGLE_PARENT_MODE.dbName(), "1");  //default it to single parent
			}
            // check overlayed configs
            if (overlayedConfigs != null && overlayedConfigsValues != null && overlayedConfigs.length == overlayedConfigsValues.length) {
            	for (int i=0; i<overlayedConfigs.length; i++) {
            		String config = overlayedConfigs[i];
            		String value = overlayedConfigsValues[i];
                	
            		// An overlay entry is used only if its key is a known Configuration, its value
            		// is non-empty and the key is not stored yet, so existing values are never
            		// overwritten by an overlay.
            		if (Configuration.getConfig(config) != null && value.length() > 0 ) {
                		String currentValue = mPrefs.getString(config, null);
                		if (currentValue == null) {
                    		Log.d(LOG_TAG, "_setupDefaults() applying overlayed setting: " + config);
                			edit.putString(config, value);
                		}
            		} else {
                    	if (Log.isLoggable(LOG_TAG, android.util.Log.DEBUG)) {
                    		Log.d(LOG_TAG, "_setupDefaults() ignoring overlayed setting " + config + " as it is not defined in our Configuration");
                    	}
                	}
            	}
            }

			// if we didn't already have these set then fill them in.
			for (Configuration config : Configuration.values()) {
				// Configurations with an empty default are never written here, so lookups for
				// those keys keep finding no value until something else sets them.
				if (config.defaultValue().length() > 0) {
					// if we don't already have this set then write the current
					// value in.
					if (mPrefs.getString(config.dbName(), null) == null) {
						edit.putString(config.dbName(), config.defaultValue());
					}
				}
			}
			String country = BSUtils.getISOCountryCode(getApplicationContext());
			String cloud;
			// Two yes/no choices pick one of four URLs: a release-key signature picks production
			// over staging, and an ISO country equal to CN in any case picks the China host.
			if(isReleaseKey()) {
				if (Configuration.MMRegion.CN.name().equalsIgnoreCase(country)) {
					cloud = "prod-china.example";
				}else {
					cloud = "prod-global.example";
				}
			}
			else {
				if(Configuration.MMRegion.CN.name().equalsIgnoreCase(country)) {
					cloud= "staging-china.example";
				}
				else {
					cloud = "staging-global.example";
				}
			}
			edit.putString(Configuration.MMAPI_URL.dbName(), cloud);
			// The override flag is always set here, so on the next start the URL-mismatch check
			// above does not clear the configuration again.
			edit.putString(Configuration.MMAPI_URL_OVERRIDE.dbName(), "true");

			if (mMasterCloud != null) {
				// discovered this during onCreate - so put it in.
				edit.putString(Configuration.MMAPI_URL.dbName(), mMasterCloud);
			}
			edit.apply();
		}
	}
	/**
	 * Returns true only when the package has exactly one signature whose SHA-1 digest, written as
	 * uppercase hex, matches CERT_RELEASE_KEYS_SHA_1 in any case; a missing package or missing
	 * digest algorithm gives false.
	 */
	private boolean isReleaseKey() {

		PackageManager pm = this.getPackageManager();

	    try {
			PackageInfo pkgInfo = pm.getPackageInfo(this.getPackageName(), PackageManager.GET_SIGNATURES);
			Signature[] signatures = pkgInfo.signatures;
			if (signatures.length != 1) {
				Log.e(LOG_TAG, "Found " + signatures.length + " signatures");
				return false;
			}

			Signature sig = signatures[0];
			MessageDigest md;

	    	try {
				md = MessageDigest.getInstance("SHA1");
			} catch (NoSuchAlgorithmException e) {
				Log.e(LOG_TAG, "Got exception: " + e);
				return false;
			}

	    	byte[] cert = sig.toByteArray();
			byte[] sha1 = md.digest(cert);//key is not in binary directly, need some handling
			StringBuffer sb = new StringBuffer();
	        for (int i = 0; i < sha1.length; i++){
	            // Masking with 0xFF turns signed bytes into 0 to 255 before formatting, so byte -1
	            // becomes "FF" and byte 10 becomes "0A", always two characters each.
	            sb.append(String.format("%02X", 0xFF & sha1[i]));
	        }

			if ( sb.toString().equalsIgnoreCase(CERT_RELEASE_KEYS_SHA_1) ) {
				return true;
			}
	    } catch (PackageManager.NameNotFoundException ex) {
			Log.e(LOG_TAG, "package not found", ex);
		}
		return false;
	}
    /**
     * When global provisioning is enabled by default but a stored "0" disables it, the flag and
     * the cloud URL are reset to their defaults; _init reads the flag only after this runs.
     */
    private void _setupGlobalConfig() {
        synchronized (mPrefs) {
            SharedPreferences.Editor edit = mPrefs.edit();
            if (Configuration.MOTHER_GLOBAL_PROVISION_ENABLED.defaultValue().equals("1")) {
                if (mPrefs.getString(Configuration.MOTHER_GLOBAL_PROVISION_ENABLED.dbName(), "").equals("0")) {
                    // reset the provisioning settings to their defaults
                    Log.i(LOG_TAG, "_setupGlobalConfig() updating global provisioning settings");
                    edit.putString(Configuration.MOTHER_GLOBAL_PROVISION_ENABLED.dbName(), Configuration.MOTHER_GLOBAL_PROVISION_ENABLED.defaultValue());
                    edit.putString(Configuration.MMAPI_URL.dbName(), Configuration.MMAPI_URL.defaultValue());
                }
            }
            edit.apply();
        }
    }


	/**
	 * Re-sends external web-service requests as the app-proxy action with the same two extras, and
	 * hands auth requests to mUserAuthService if one exists; the service is sticky only for the
	 * proxy app on devices where isNonMotoDevice is true, so the system restarts it after a kill
	 * only in that case.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Context context = getApplicationContext();
		boolean mantaRayDevice = CCEUtils.isNonMotoDevice(context);

		// if we were launched ourselves - convert this
		// to the intent that we want to receive ourselves.
		if (intent != null) {
			if ("com.motorola.blur.service.blur.Actions.CCE_EXTERNAL_WS_REQUEST_ACTION".equals(intent.getAction())) {

				// reissue this request as an app proxy request.
				Intent wsIntent = new Intent("com.motorola.blur.APPWSPROXY_CCE_EXTERNAL_WS_REQUEST_ACTION");
				wsIntent.putExtra("wsRequest",
						intent.getStringExtra("wsRequest"));
				wsIntent.putExtra("respondTo",
						intent.getStringExtra("respondTo"));

				CCEUtils.sendIntent(this, wsIntent);
			} else if ("com.motorola.ccc.sso.action.USER_AUTH_SERVICE_REQUEST".equals(intent.getAction())) {
				if (mUserAuthService != null) {
					mUserAuthService.onStartCommand(intent);
				}
			}
		}
		return mantaRayDevice && CCEUtils.amIProxyApp(context) ? START_STICKY
				: START_NOT_STICKY;
	}

	/**
	 * Returning early for old or invalid devices skips _init, so _instance and most fields stay
	 * null for this service's lifetime.
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		CCESettings.setAppContext(getApplicationContext());
		if (CCEUtils.isOldMotoDevice(this)) {
			// we are an old moto device - don't start up
			return;
		}
		if (CCEUtils.isInvalidDevice(this)) {
			// we are a device that does not have correct equipment to use CCE
			return;
		}
		// On API 21+ the job-scheduling service is started before initialization; below that, the
		// restart uses the alarm intent prepared in _init.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			Intent newBlurCCEJobIntent = new Intent(this, JobSchedulerService.class);
			startService(newBlurCCEJobIntent);
		}
		_init();
		Log.v(LOG_TAG, "onCreate() called with custom bks");

		// The polling manager is created and initialized on the calling thread after _init, so
		// configuration and web service are ready first.
		mPollingManager = PollingManagerService.getInstance(this);

		//Now it is time to initialize it AND NOT IN ANOTHER THREAD.
		mPollingManager.init();

		//Finally register for the intents.
		IntentFilter findCloudFilter = new IntentFilter(
				"com.motorola.blur.service.blur.Actions.POLLINGMGR_CONNECTIVITY");
		findCloudFilter.addAction("com.motorola.blur.service.blur.Actions.MOTHER_RESET_DB");
		findCloudFilter.addAction("com.motorola.blur.service.blur.Actions.POLLINGMGR_BACKGROUND_DATA_CHANGE");
		findCloudFilter.addAction(CCE_CONFIG_UPDATED_ACTION);
        findCloudFilter.addAction("com.motorola.blur.service.mmapi.succesful.login");
        findCloudFilter.addAction("com.motorola.cce.Actions.CCE_SEND_DEVICE_INFO");
		findCloudFilter.addAction("com.motorola.blur.service.blur.Actions.PRIVACY_SELECTION_CHANGE");
		findCloudFilter.addAction(CCE_RESTART_ACTION);
		findCloudFilter.addAction("com.motorola.blur.service.blur.Actions.CCE_PROVISION_DEVICE_RESPONSE");
		// This receiver and the locale receiver are both unregistered in onDestroy, using the
		// matching BSUtils and framework calls.
		BSUtils.registerReceiver(this, mRecv, findCloudFilter);

		registerReceiver(mLocaleRecv, new IntentFilter(
				Intent.ACTION_LOCALE_CHANGED));

		if (CCEUtils.amIProxyApp(this) || CCEUtils.isNonMotoDevice(this)) {
			// if we're a proxy app or on a non-moto device - announce that the services have started
			Intent myIntent = new Intent("com.motorola.blur.service.blur.Actions.SERVICES_STARTED");
			BSUtils.sendBroadcast(this, myIntent);
		}

		if (getPackageName().equals("com.motorola.ccc.notification")) {
			Intent intent = new Intent("com.motorola.ccc.notification.monitor");
			intent.putExtra("persistent", true);
			sendBroadcast(intent);
			Log.d(LOG_TAG, "Persistent intent sent from notif.");
		}

		if (getPackageName().equals("com.motorola.targetnotif") || getPackageName().equals("com.motorola.omni")) {
			Intent checkinIntent = new Intent("com.motorola.cce.Actions.CCE_LAUNCH_CW_CHECKIN");
			CCEUtils.sendIntent(this, checkinIntent);
		}

		// mUserAuthService stays null when the account cannot be modified, and auth requests
		// arriving in onStartCommand are then dropped.
		if (MotoAccountManager.get(this).canModifyAccount()) {
			mUserAuthService = UserAuthService.getInstance(mIPlatform,
					mMMApiWebService);
		}

		// A single-parent device without a device ID asks to create one; every other case asks for
		// a login or update with the existing ID.
		if (mGlobalProvisioningEnabled) {
			mDMService = MMApiProvisionService.getInstance(mIPlatform, mMMApiWebService);
			IDeviceProvisioning.request_type reqType = IDeviceProvisioning.request_type.update_device;
			if(!mDMService.isDeviceProvisioned() && _amSingleParent()) {
				reqType = IDeviceProvisioning.request_type.create_device;
			}
			Log.d(LOG_TAG, "sending request: (" + reqType + ") to MMApiprovisionService");
			mDMService.createDeviceIdOrLogin(reqType);
		}

		// Checkin launches only from the checkin package and only when isCheckinEnabled reads
		// exactly 1.
		if (getPackageName().equals("com.motorola.ccc.checkin") && isCheckinEnabled()) {
			Log.d(LOG_TAG, "Checkin is enabled ... launching it.");
			BSUtils.sendBroadcast(this, new Intent("com.motorola.cce.Actions.CCE_LAUNCH_CHECKIN"));
		}

	}

	/**
	 * Hands out the polling-manager or app-proxy binder by intent action; an unknown action, or a
	 * component that was never created, returns null.
	 */
	@Override
	public IBinder onBind(Intent intent) {
		IBinder binder = null;
		Log.d(LOG_TAG, "onBind() called: " + intent.getAction());

		if (intent.getAction().equals("com.motorola.blur.service.blur.Actions.BIND_POLLINGMANAGER_WSPROXY_SVC")) {
			if (mPollingManager != null) {
				binder = mPollingManager.getBinder();
			}
		} else if (intent.getAction().equals("com.motorola.blur.service.blur.Actions.BIND_WSPROXY_SVC")) {
			if (mAppWsProxy != null) {
				binder = mAppWsProxy.getBinder();
			}
		}
		return binder;
	}

	@Override
	public void onDestroy() {
		// All teardown runs in one try block, so an exception in any step skips the remaining
		// steps and is only logged.
		try {
			mThreadPool.shutdown();
			BSUtils.unregisterReceiver(this, mRecv);
			unregisterReceiver(mLocaleRecv);
			mPollingManager.shutdown();
			if (mAppWsProxy != null) {
				mAppWsProxy.shutdown();
			}
			if (mUserAuthService != null) {
				mUserAuthService.shutdown();
			}
			Log.d(LOG_TAG, " who called destory " + getApplicationContext().getPackageName());

			// Cancels whichever restart mechanism _registerRestartAlarm would have used for this
			// API level.
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				JobSchedulerService.cancelJob(CCE_RESTART_ACTION, getApplicationContext());
			} else {
				AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
				alarmManager.cancel(mPendingIntent);
			}

			Context context = getApplicationContext();
			if (CCEUtils.isAmpCompatibleDevice(context)) {
				ModsUtil.unbindModManagerService(context);
			}
			if (mGlobalProvisioningEnabled) {
				mDMService.shutdown();
			}
			Log.d(LOG_TAG, "onDestroy() called");
		} catch (Exception e) {
			Log.e(LOG_TAG, "onDestroy() caught an exception - which is odd", e);
		}

	}

    /*
     * Applies changes needed when the settings are updated.
     */
   public synchronized void serverSettingsUpdated() {
        // Re-reads the log level from configuration; MyIntentReceiver calls this for every
        // config-updated broadcast.
        Log.setLogLevel(_getConfigValue(Configuration.CHECKIN_LOG_LEVEL.dbName()));
    }

	private synchronized void _setSingleParentMode(boolean on) {
		Log.d(LOG_TAG, "_setSingleParentMode(): setting single parent mode setting to:" + on);
		// Stored as "1" or "0" without a config-updated broadcast.
		_setConfigValue(Configuration.MOTHER_SINGLE_PARENT_MODE.dbName(), on?"1":"0", false);
	}
	private boolean _useGlobalDeviceProvisioning() {
		// Any stored value other than "0" counts as enabled.
		return !_getConfigValue(Configuration.MOTHER_GLOBAL_PROVISION_ENABLED.dbName()).equals("0");
	}
	private boolean _amSingleParent() {
		// Any stored value other than "0" counts as single-parent mode.
		return !_getConfigValue(Configuration.MOTHER_SINGLE_PARENT_MODE.dbName()).equals("0");
	}

    private boolean isCheckinEnabled() {
        // Integer.valueOf throws NumberFormatException on a missing or non-numeric value; only 1
        // enables checkin, so "2" gives false.
        Integer val = Integer.valueOf(_getConfigValue(Configuration.MOTHER_CHECKIN_ENABLED.dbName()));
        if (val != null && val == 1) {
            return true;
        }
        return false;
    }

	/**
	 *  Counts a failed connection attempt.
	 */
	public synchronized void pushHavingConnectIssues() {
		// Called once per failed connection attempt; the count is compared with
		// mMaxServiceDownCount read in _init.
		mServiceDownCount++;
		if (mServiceDownCount >= mMaxServiceDownCount) {
		}
	}


	private String _getConfigValue(String name) {
		// Passes null as the fallback value for keys that are not set.
		return CCESettings.getValue(BlurServiceMother.this, name, null);
	}


	/**
	 * Writes through CCESettings under the mPrefs lock so it is serialized with the other
	 * configuration edits; always returns true, and broadcasts CCE_CONFIG_UPDATED_ACTION only when
	 * sendUpdate is set.
	 */
	private boolean _setConfigValue(String name, String value,
			boolean sendUpdate) {

		synchronized (mPrefs) {
			CCESettings.insertValue(BlurServiceMother.this, name, value);

			if (sendUpdate) {
				BSUtils.sendBroadcast(this, new Intent(CCE_CONFIG_UPDATED_ACTION));
			}
			return true;
		}
	}

	/**
	 * Removes a key under the same lock as _setConfigValue and follows the same broadcast rule;
	 * always returns true.
	 */
	private boolean _removeConfigValue(String name, boolean sendUpdate) {
		synchronized (mPrefs) {
			CCESettings.removeValue(BlurServiceMother.this, name);
			if (sendUpdate) {
				BSUtils.sendBroadcast(this, new Intent(CCE_CONFIG_UPDATED_ACTION));
			}
			return true;
		}
	}

	private void _runTask(Runnable task) {
		// Tasks submitted after onDestroy shut the pool down are logged and dropped instead of
		// being handed to the executor.
		if (!mThreadPool.isShutdown()) {
			mThreadPool.execute(task);
		} else {
			Log.e(LOG_TAG, "_runTask(): trying to execute task after I've been killed: " + task);
		}
	}

	private String _getBlurVersion() {
		return mBlurVersion;
	}

	/**
	 * Builds a plain-text diagnostic dump; the cloud, device ID, token, settings version and
	 * expiration lines appear only while global provisioning is enabled.
	 */
	private String _getVitalStats() {

		StringBuilder ret = new StringBuilder("\nBlur Version: ");
		ret.append(_getBlurVersion()).append("\n");

		String t = _getConfigValue(SERVER_VERSION);
		ret.append("Server Version: ").append(t).append("\n\n");

		if (_useGlobalDeviceProvisioning()) {
			t = _getConfigValue(Configuration.MMAPI_URL.dbName());
			ret.append("Master Cloud: ").append(t).append("\n\n");

			t = _getConfigValue(Configuration.MMAPI_DEVICE_ID.dbName());
			ret.append("DeviceID: ").append(t).append("\n\n");

			t = _getConfigValue(Configuration.MMAPI_SESSION_TOKEN.dbName());
			ret.append("Session Token: ").append(t).append("\n\n");

			t = _getConfigValue(Configuration.MMAPI_SETTINGS_VERSION.dbName());
			ret.append("Settings Version: ").append(t).append("\n\n");

			long sExpiration = 0;
			try {
				sExpiration = Long.parseLong(_getConfigValue(Configuration.MMAPI_SESSION_EXPIRATION.dbName()));
				long provisionTime = Long.parseLong(_getConfigValue(PROVISION_TIME));
				// The expiration is stored in seconds and added to the provision time in
				// milliseconds; for example, provision time 1000000 and expiration "3600" give
				// 1000000 + 3600000 = 4600000 ms.
				sExpiration = provisionTime + (1000 * sExpiration);
			} catch (Exception e) {
				Log.i(LOG_TAG, "_getVitalStats() Unable to parse the session expiration value");
			}
			Date dt = new Date(sExpiration);
			ret.append("Session Expiration: ").append(dt.toString()).append("\n\n");
		}

		t = _getConfigValue(Configuration.XMPP_HOST_PRIVATE.dbName());
		ret.append("Push host private: ").append(t).append("\n");

		t = _getConfigValue(Configuration.XMPP_PORT_PRIVATE.dbName());
		ret.append("Push port private: ").append(t).append("\n");

		t = _getConfigValue(Configuration.XMPP_HOST_PUBLIC.dbName());
		ret.append("Push host public: ").append(t).append("\n");

		t = _getConfigValue(Configuration.XMPP_PORT_PUBLIC.dbName());
		ret.append("Push port public: ").append(t).append("\n");

		t = _getConfigValue(Configuration.XMPP_SERVICE.dbName());
		ret.append("Push service: ").append(t).append("\n");

		t = _getConfigValue(Configuration.HEARTBEAT_INTERVAL_PRIVATE.dbName());
		ret.append("Push heartbeat interval private: ").append(t).append("\n");
		
		t = _getConfigValue(Configuration.HEARTBEAT_INTERVAL_PUBLIC.dbName());
		ret.append("Push heartbeat interval public: ").append(t).append("\n");

		t = _getConfigValue(Configuration.MOTHER_NOTIFICATION_MECHANISM
				.dbName());
		ret.append("Notification mechanism: " + "current value: ").append(t)
				.append("\n\n");

		return ret.toString();
	}

	/**
	 * Wipes all preferences, restores defaults only where isNonMotoDevice is true, and broadcasts
	 * a config update; all of it runs under the mPrefs lock so no other edit can interleave.
	 */
	private void _resetDB() {
		Log.i(LOG_TAG, "resetDB(): say bye bye to mother's settings.");
		synchronized (mPrefs) {
			SharedPreferences.Editor edit = mPrefs.edit();
			edit.clear();
			edit.apply();

	        if (CCEUtils.isNonMotoDevice(this)) {
	        	// non-moto devices get their defaults restored.
				_setupDefaults();
			}

			BSUtils.sendBroadcast(this, new Intent(
					BlurServiceMother.CCE_CONFIG_UPDATED_ACTION));
		}
	}

	/**
	 * Order of the sections in _getRunningStats: HIGH first, LOW last.
	 */
	public static enum StatLevels {
		HIGH, MEDIUM, LOW
	}

	/*
	 * wrapper for the stats to also store the level along with the stat.
	 */
	private static class StatWrapper {
		/**
		 * Pairs a stat with the section it is reported in.
		 */
		public final IStat mStat;
		public final StatLevels mLevel;

		public StatWrapper(IStat stat, StatLevels level) {
			this.mStat = stat;
			this.mLevel = level;
		}
	}

	private boolean _registerStat(String name, IStat stat, StatLevels level) {
		// Registration keeps the first stat under a name; a duplicate name returns false and
		// leaves the earlier registration in place.
		return mStats.putIfAbsent(name, new StatWrapper(stat, level)) == null;
	}

	private IStat _getStat(String name) {
		StatWrapper wrap = mStats.get(name);
		return wrap != null ? wrap.mStat : null;
	}

	/**
	 * Collects each stat's report into a sorted set per level, skipping null reports, then prints
	 * the HIGH, MEDIUM and LOW sections in that order, each followed by a blank line; sorted sets
	 * order reports alphabetically and merge identical report strings into one line.
	 */
	private String _getRunningStats(boolean dateFirst) {
		TreeSet<String> high = new TreeSet<String>();
		TreeSet<String> medium = new TreeSet<String>();
		TreeSet<String> low = new TreeSet<String>();

		for (Map.Entry<String, StatWrapper> entry : mStats.entrySet()) {
			StatWrapper stat = entry.getValue();
			String rep = stat.mStat.report(dateFirst);
			if (rep != null) {
				switch (stat.mLevel) {
				case HIGH:
					high.add(rep);
					break;
				case MEDIUM:
					medium.add(rep);
					break;
				case LOW:
					low.add(rep);
					break;
				}
			}
		}
		StringBuilder ret = new StringBuilder("\nRunning Stats\n");
		for (String v : high) {
			ret.append(v).append("\n");
		}
		ret.append("\n");

		for (String v : medium) {
			ret.append(v).append("\n");
		}
		ret.append("\n");
		for (String v : low) {
			ret.append(v).append("\n");
		}
		ret.append("\n");

		return ret.toString();
	}

	private void _pushAuthFailed() {
		// The request is sent only when the provisioning service was created at startup and the
		// flag still allows global provisioning.
		if (mDMService != null && _useGlobalDeviceProvisioning()) {
			Log.i(LOG_TAG, "push auth failed - sending login request to MMApiprovisionService");
			mDMService.createDeviceIdOrLogin(IDeviceProvisioning.request_type.update_device);
		}
	}

	private void _initiateWebRequest(MMApiWSRequest req,
			MMApiWebService.WSRequestCallback callback) {
		mMMApiWebService.initiateWebRequest(req,callback);
	}

	/*
	 * Static forwarding methods.
	 */
	public static BlurServiceMother getInstance() {
		// _instance is set only by _init, so any static forwarder called before onCreate, or after
		// an early return from it, ends up here.
		if (_instance == null) {
			throw new IllegalStateException(
					"Blur Services Mother is not initialized");
		}
		return _instance;
	}



	/**
	 * Integer.valueOf normalizes the value before storing, so "007" is saved as "7", and
	 * non-numeric input throws NumberFormatException before anything is written; the change is
	 * broadcast to listeners.
	 */
	public boolean setNotificationValue(String newValue) {
		int newVal = Integer.valueOf(newValue);

		_setConfigValue(Configuration.MOTHER_NOTIFICATION_MECHANISM.dbName(),
				String.valueOf(newVal), true);

		Log.i(LOG_TAG, "mother asked to change her notification "
				+ "mechanism to: " + newVal + " and it " );

		return true;
	}

	/**
	 * Static forwarders from here down each resolve the instance through getInstance and share its
	 * exception when the service is not initialized.
	 */
	public static void runTask(Runnable task) {
		getInstance()._runTask(task);
	}

	public static String getConfigValue(String name) {
		return getInstance()._getConfigValue(name);
	}

	public static boolean setConfigValue(String name, String value,
			boolean sendUpdate) {
		return getInstance()._setConfigValue(name, value, sendUpdate);
	}

	public static boolean removeConfigValue(String name, boolean sendUpdate) {
		return getInstance()._removeConfigValue(name,sendUpdate);
	}

	public static boolean registerStat(String name, IStat stat,
			StatLevels level) {
		return getInstance()._registerStat(name, stat, level);
	}

	public static IStat getStat(String name) {
		return getInstance()._getStat(name);
	}

	public static PollingManagerService getPollingManager() {
		return getInstance().mPollingManager;
	}

	public static String getBlurVersion() {
		return getInstance()._getBlurVersion();
	}

	public static String getVitalStats() {
		return getInstance()._getVitalStats();
	}

	public static void resetDB() {
		getInstance()._resetDB();
	}

	public static String getRunningStats(boolean dateFirst) {
		return getInstance()._getRunningStats(dateFirst);
	}

	public static void pushAuthFailed() {
		getInstance()._pushAuthFailed();
	}

	public static long getProvisionTime() {
		return getInstance().mProvisionTime;
	}

	public static void setSingleParentMode(boolean on) {
		getInstance()._setSingleParentMode(on);
	}

	public static void initiateWebRequest(MMApiWSRequest req,
			MMApiWebService.WSRequestCallback callback) {
		getInstance()._initiateWebRequest(req,callback);
	}

	public static boolean useGlobalDeviceProvisioning() {
		return getInstance()._useGlobalDeviceProvisioning();
	}

    /**
     * Compares the default locale with the last one seen under the service lock, and on a change
     * records the new locale and sets mLocaleChanged.
     */
    private class MyLocaleChangedReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            synchronized (BlurServiceMother.this) {
                Locale newLocale = Locale.getDefault();
                if (!mLocale.equals(newLocale)) {
                    mLocale = newLocale;
                    Log.i(LOG_TAG, "MyLocaleChangedReceiver(): locale changed, logging in to tell server: " + BSUtils.composeLangString());
                    mLocaleChanged = true;
                    if (mPollingManager.isConnected()) {
                    }
                }
            }
        }
    }

	/**
	 * Dispatches registered actions while holding the service lock, so handling is serialized with
	 * _init and the other synchronized methods.
	 */
	private class MyIntentReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			synchronized (BlurServiceMother.this) {

				String action = intent.getAction();

				if(action.equals("com.motorola.blur.service.blur.Actions.PRIVACY_SELECTION_CHANGE")) {
					String privBitfield = intent
							.getStringExtra("com.motorola.cce.Actions.KEY_EXTRA");
					if (privBitfield != null) {
						_setConfigValue(Configuration.MMAPI_PRIVACY_BITFIELD.dbName(),
								privBitfield, false);
						Log.d(LOG_TAG, "CCE got new privacy settings");
					} else {
						Log.e(LOG_TAG, "CCE missing extra in PRIVACY_SELECTION_CHANGE intent!");
					}
				} else if (action.equals("com.motorola.cce.Actions.CCE_SEND_DEVICE_INFO")) {
		    		Log.v(LOG_TAG, "CCE received request to broadcast deviceInfo!");
		    		Intent devInfoIntent = new Intent("com.motorola.cce.Actions.CCE_SEND_DEVICE_INFO_RESPONSE");
		    		String extra = intent.getStringExtra("com.motorola.cce.Actions.KEY_EXTRA");
					devInfoIntent.putExtra("com.motorola.cce.Actions.KEY_DEVICE_INFO",
							DeviceInfo.getDeviceInfoJsonObj(false).toString());
		    		if(extra!=null){
		    			devInfoIntent.putExtra("com.motorola.cce.Actions.KEY_EXTRA", extra);
		    		}
		    		BSUtils.sendBroadcast(BlurServiceMother.this, devInfoIntent);
				} else if (action.equals("com.motorola.blur.service.blur.Actions.POLLINGMGR_CONNECTIVITY")) {
					// The connectivity extra defaults to false, so a broadcast without it is
					// treated as a disconnect and schedules a restart.
					boolean connected = intent.
							getBooleanExtra("com.motorola.blur.service.blur.pm.connectivity", false);
					if (connected) {
                        // the provisioning service exists only if enabled when the service started
                        if (mDMService != null && _amSingleParent()
                                && _useGlobalDeviceProvisioning()
                                && !mDMService.isDeviceProvisioned()) {
                            // first time in, have mothernature take care of things.
                            mDMService
                                    .createDeviceIdOrLogin(
                                            IDeviceProvisioning.request_type.create_device);

                            Log.i(LOG_TAG, "trying to provision device since I haven't yet and the radio is up now");
                        }
						if (mDMService != null && !mLoggedInSinceStarted
								&& _useGlobalDeviceProvisioning()) {
							Log.d(LOG_TAG, "trying to auto login since I haven't yet and the radio is up now");
							mDMService
							.createDeviceIdOrLogin(
									IDeviceProvisioning.request_type.update_device);
						}
					} else {
						_registerRestartAlarm();
					}
				} else if (action.equals(CCE_CONFIG_UPDATED_ACTION)) {
                    serverSettingsUpdated();
				} else if (action.equals("com.motorola.blur.service.mmapi.succesful.login")) {
					// Stops the connectivity handler from sending further login requests.
					mLoggedInSinceStarted = true;

				} else if (action.equals("com.motorola.blur.service.blur.Actions.POLLINGMGR_ROAMING_CHANGE")) {
					boolean roaming = intent.
							getBooleanExtra("com.motorola.blur.service.blur.pm.roaming", false);
					boolean dataRoaming = intent
							.getBooleanExtra(
									"com.motorola.blur.service.blur.pm.dataroaming",
									false);
				} else if (action.equals("com.motorola.blur.service.blur.Actions.MOTHER_RESET_DB")) {
					Log.i(LOG_TAG,
							"mother asked to reset her db from outside source!");
					_resetDB();
				} else if (action.equals(CCE_RESTART_ACTION)) {
					// Reschedules only while still disconnected, so restarts repeat every
					// CCE_WAKE_UP_ALARM_TIME until the polling manager reports a connection.
					if (!mPollingManager.isConnected()) {
						_registerRestartAlarm();
					}
				} else if (action.equals("com.motorola.blur.service.blur.Actions.CCE_PROVISION_DEVICE_RESPONSE")) {
					// The provisioning response is acknowledged and logged only.
					Log.d(LOG_TAG, "NOT Backing up config to settings provider");
				} else {
					Log.w(LOG_TAG, "ignoring intent with action: "
							+ intent.getAction());
				}
			}

		}
	}
/*
 * on API 21+ using JobScheduler instead of AlarmManager
 */
    private void _registerRestartAlarm() {

		// Schedules one restart CCE_WAKE_UP_ALARM_TIME from now, through JobSchedulerService on
		// API 21+ or through AlarmManager with the PendingIntent built in _init.
		Log.d(LOG_TAG, "Registering with Alarm Manager to restart CCE");
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			JobSchedulerService.schedule(CCE_RESTART_ACTION, getApplicationContext(), CCE_WAKE_UP_ALARM_TIME);
		} else {
			AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
			// ELAPSED_REALTIME_WAKEUP measures time since boot and wakes the device; setting the
			// same PendingIntent again replaces the earlier alarm instead of adding a second one.
			alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + CCE_WAKE_UP_ALARM_TIME, mPendingIntent);

		}
	}

	/**
	 * Fixed-size pool with an unbounded LinkedBlockingQueue, so extra tasks wait in the queue
	 * instead of being rejected while the pool is running; threads are named and prioritized by
	 * BlurThreadFactory.
	 */
	private static class MyThreadPool extends ThreadPoolExecutor {
		MyThreadPool(int maxPoolSize, int threadTimeOut) {
			super(maxPoolSize, maxPoolSize, threadTimeOut, TimeUnit.SECONDS,
					new LinkedBlockingQueue<Runnable>(),
					new BlurThreadFactory("Mother-MyThreadPool", Thread.MAX_PRIORITY));
		}

		@Override
		protected void afterExecute(Runnable r, Throwable t) {
			super.afterExecute(r, t);
			// Tasks passed to execute deliver their uncaught exception here as t, where it is
			// logged with its stack trace.
			if (t != null) {
				Log.i(LOG_TAG, "got uncaught exception: " + t
						+ " from runnable: " + r + " stack: "
						+ android.util.Log.getStackTraceString(t));
			}
		}
	}

	/**
	 * 1000 ms × 60 × 30 = 1,800,000 ms, used as the restart delay.
	 */
	private static final int CCE_WAKE_UP_ALARM_TIME = 1000 * 60 * 30; //30minutes

	/**
	 * Configuration key names for stored credential and token values.
	 */
	public static class CREDENTIAL_CONFIG_NAMES {
	    public static final String EMAIL = "blur.service.cred.email";
        public static final String PASSWORD = "blur.service.cred.password";
        public static final String USERS_NAME = "blur.service.cred.usersName";
        public static final String ACCOUNT_ID = "blur.service.cred.accountID";
        public static final String SERIAL_NUM = "blur.service.cred.serialNum";
        public static final String IMSI = "blur.service.cred.imsi";
        public static final String PHONE_NUM = "blur.service.cred.phoneNum";

 	    public static final String DEVICE_ID = "blur.service.cred.deviceID";

 	    public static final String TIMESKEW = "blur.service.cred.timeskew";

	 	public static final String LOCATION_TOKEN = "blur.service.cred.locationToken";

        public static final String CHUNK_TOKEN = "blur.service.cred.chunkToken";
        public static final String CHUNK_TOKEN_SECRET = "blur.service.cred.chunkTokenSecret";

        public static final String OAUTH_TOKEN = "blur.service.cred.oauthToken";
        public static final String OAUTH_TOKEN_SECRET = "blur.service.cred.oauthTokenSecret";

        public static final String LB_INFO = "blur.service.cred.lbInfo";

        public static final String AUTO_LOGIN_KEY = "blur.service.cred.autoLoginKey";
	}
}
