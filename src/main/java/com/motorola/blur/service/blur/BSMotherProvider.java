/*
 * Serves a fixed set of configuration values as a content provider keyed by URI path. query turns
 * the path into an integer code through a static UriMatcher. It then reads the value from
 * BlurServiceMother's static configuration lookups, except for one key that comes from a string
 * resource, and returns it as a one-column, one-row cursor. update accepts three of the keys and
 * returns 1 or 0 so that BSSettings.setSetting can report success. insert and delete change
 * nothing.
 */
package com.motorola.blur.service.blur;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.util.Log;

import com.motorola.ccc.cce.R;

/**
 * Gives access to a small subset of the BlurService Mother configuration values,
 * keyed by the BSSettings key names.
 */
public class BSMotherProvider extends ContentProvider {

    private static final String LOG_TAG = "BSMotherProvider";

    private static final UriMatcher URI_MATCHER =
        new UriMatcher(UriMatcher.NO_MATCH);

    /**
     * These codes only need to be distinct from each other and from UriMatcher.NO_MATCH (-1). The
     * numbering gaps carry no meaning in this code.
     */
    private final static int NotificationMechanismCurrentValue = 2;
    private final static int SendPersonalInfo = 3;
    private final static int SingleParentMode = 4;
    private final static int DeviceId = 8;
    private final static int GlobalMode = 9;
    private final static int UserIdentityProviders = 10;
    private final static int GoogleTokenValidityInterval = 11;
    private final static int ForgotPasswordHelpUrl = 12;

    static {
        // Each path is the ReadableKeys constant's name, for example "DeviceId", because that enum
        // does not override toString. Renaming an enum constant therefore changes the URI the
        // provider answers.
        URI_MATCHER.addURI(BSSettings.AUTHORITY,
            BSSettings.ReadableKeys.NotificationMechanismCurrentValue.toString(),
                NotificationMechanismCurrentValue);
        URI_MATCHER.addURI(BSSettings.AUTHORITY,
            BSSettings.ReadableKeys.SendPersonalInfo.toString(),
                SendPersonalInfo);
        URI_MATCHER.addURI(BSSettings.AUTHORITY,
            BSSettings.ReadableKeys.SingleParentMode.toString(),
                SingleParentMode);
        URI_MATCHER.addURI(BSSettings.AUTHORITY,
            BSSettings.ReadableKeys.DeviceId.toString(),
                DeviceId);
        URI_MATCHER.addURI(BSSettings.AUTHORITY,
            BSSettings.ReadableKeys.GlobalMode.toString(),
                GlobalMode);
        URI_MATCHER.addURI(BSSettings.AUTHORITY,
            BSSettings.ReadableKeys.UserIdentityProviders.toString(),
                UserIdentityProviders);
        URI_MATCHER.addURI(BSSettings.AUTHORITY,
            BSSettings.ReadableKeys.GoogleTokenValidityInterval.toString(),
                GoogleTokenValidityInterval);
        URI_MATCHER.addURI(BSSettings.AUTHORITY,
            BSSettings.ReadableKeys.ForgotPasswordHelpUrl.toString(),
                ForgotPasswordHelpUrl);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // Reports zero rows deleted and leaves the store untouched.
        Log.i(LOG_TAG, "delete(): called, but we don't do deletes..." + uri);
        return 0;
    }

    @Override
    public String getType(Uri uri) {
        // The same single-item type is returned for every URI, whether it matches a key or not.
        return "vnd.android.cursor.item/vnd.bsmother.settings";
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        Log.i(LOG_TAG, "insert(): called, but we don't do inserts..." + uri);
        // Returning null tells the resolver that no row was inserted.
        return null;
    }

    @Override
    public boolean onCreate() {
        // No setup is needed here, because every lookup goes through static BlurServiceMother
        // methods.
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
        String sortOrder) {
        String value = null;
        switch(URI_MATCHER.match(uri.buildUpon().authority(BSSettings.AUTHORITY).build())) {
        case NotificationMechanismCurrentValue:
            value = BlurServiceMother.getConfigValue(
                Configuration.MOTHER_NOTIFICATION_MECHANISM.dbName());
            break;

        case SendPersonalInfo:
            value = BlurServiceMother.getConfigValue(
                Configuration.MOTHER_SEND_PERSONAL_INFO.dbName());
            break;

        case SingleParentMode:
            value = BlurServiceMother.getConfigValue(
                Configuration.MOTHER_SINGLE_PARENT_MODE.dbName());
            break;

        case DeviceId:
            // The device id source depends on the provisioning mode: the MMAPI_DEVICE_ID config
            // entry when global provisioning is in use, otherwise a fixed config key.
            if (BlurServiceMother.useGlobalDeviceProvisioning()) {
                value = BlurServiceMother.getConfigValue(Configuration.MMAPI_DEVICE_ID.dbName());
            }
            else {
                value = BlurServiceMother.getConfigValue("blur.service.cred.deviceID");
            }
            break;

        case GlobalMode:
            value = BlurServiceMother.getConfigValue(
                Configuration.MOTHER_GLOBAL_PROVISION_ENABLED.dbName());
            break;

        case UserIdentityProviders:
            // This key is read from a bundled string resource, not from the configuration store.
            value = getContext().getString(R.string.motoid_supported_providers);
            break;

        case GoogleTokenValidityInterval:
            value = BlurServiceMother.getConfigValue(
                Configuration.MOTOID_GOOGLE_TOKEN_VALIDITY_INTERVAL.dbName());
            break;

        case ForgotPasswordHelpUrl:
            value = BlurServiceMother.getConfigValue("com.motorola.ccc.sso.forgotPasswordHelpUrl");
            break;

        // An unmatched path leaves value null, which leads to the null return below.
        default:
        }

        MatrixCursor ret = null;
        // A null cursor is returned both for unknown keys and for known keys whose config lookup
        // gave null. Both cases log "invalid key", and BSSettings.getSetting turns either into a
        // null setting.
        if(null != value) {
            ret = new MatrixCursor(new String [] {BSSettings.VALUE_COL});
            ret.addRow(new String [] {value});
        } else {
            Log.e(LOG_TAG, "query() called on an invalid key: " + uri);
        }

        return ret;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection,
        String[] selectionArgs) {
        // ret starts at 1, so the SendPersonalInfo and SingleParentMode paths report one updated
        // row without checking the outcome. Only the notification path takes its result from
        // setNotificationValue's boolean.
        int ret = 1;
        switch(URI_MATCHER.match(uri.buildUpon().authority(BSSettings.AUTHORITY).build())) {
        case NotificationMechanismCurrentValue:
            String mechanism = values.getAsString(BSSettings.VALUE_COL);
            ret = BlurServiceMother.getInstance().setNotificationValue(mechanism) ? 1 : 0;
            break;

        case SendPersonalInfo:
            String sendPersonalInfo = values.getAsString(BSSettings.VALUE_COL);
            BlurServiceMother.setConfigValue(Configuration.MOTHER_SEND_PERSONAL_INFO.dbName(),
                sendPersonalInfo, true);
            break;

        case SingleParentMode:
            String singleParentMode = values.getAsString(BSSettings.VALUE_COL);
            // Any value other than exactly "0" turns the mode on; "1", "false" and "" all give
            // true. If the value column is missing, getAsString returns null and equals throws a
            // NullPointerException.
            BlurServiceMother.setSingleParentMode(!singleParentMode.equals("0"));
            break;

        // Keys that are readable but not writable, such as DeviceId or GlobalMode, also land here
        // and return 0.
        default:
            Log.e(LOG_TAG, "update() called on non-writeable value: " + uri);
            ret = 0;
        }
        return ret;
    }
}
