/*
 * Holds string constants used as action identifiers, grouped by name prefix: BIND_, BLUR_SYNC_,
 * POLLINGMGR_, UPGRADE_, MOTHER_, CCE_, LITTLESISTER_ and PUSH_. Most values are this interface's
 * fully qualified name, a dot, and the constant name. The rest differ from that pattern in prefix
 * or wording, and those cases are marked below. Code that sends or matches an action compares the
 * string value, not the Java name, so a constant can be renamed freely but its value cannot change
 * without breaking whatever matches on it. Fields declared in an interface are implicitly public,
 * static and final, so the modifiers written here add nothing.
 */
package com.motorola.blur.service.blur;

public interface Actions {
    /**
     * The BIND_ values follow the usual qualified-name-plus-constant-name form, which keeps them
     * distinct from one another and from the other groups.
     */
    public static final String BIND_ADMINFLUNKY =
            "com.motorola.blur.service.blur.Actions.BIND_ADMINFLUNKY";

    public static final String BIND_MOTHER_ACCOUNT_SERVICE =
        "com.motorola.blur.service.blur.Actions.BIND_MOTHER_ACCOUNT_SERVICE";

    public static final String BIND_POLLINGMANAGER_WSPROXY_SVC =
        "com.motorola.blur.service.blur.Actions.BIND_POLLINGMANAGER_WSPROXY_SVC";

    public static final String BIND_SYNC_WSPROXY_SVC =
        "com.motorola.blur.service.blur.Actions.BIND_SYNC_WSPROXY_SVC";

    public static final String BIND_SYNC_SERVICE =
        "com.motorola.blur.service.blur.Actions.BIND_SYNC_SERVICE";

    public static final String BIND_XMPP_CLIENT =
        "com.motorola.blur.service.blur.Actions.BIND_XMPP_CLIENT";

    public static final String BLUR_SYNC_POLLING_NOTIFICATION =
        "com.motorola.blur.service.blur.Actions.BLUR_SYNC_POLLING_NOTIFICATION";

    /**
     * The contacts handler and adapter values use the prefix
     * com.motorola.blur.contacts.sync.Actions instead of this interface's name. Their tails are
     * BLUR_SYNC_HANDLER and BLUR_SYNC_ADAPTER, not the constant names.
     */
    public static final String BLUR_SYNC_CONTACTS_HANDLER =
        "com.motorola.blur.contacts.sync.Actions.BLUR_SYNC_HANDLER";

    public static final String BLUR_SYNC_CONTACTS_ADAPTER =
        "com.motorola.blur.contacts.sync.Actions.BLUR_SYNC_ADAPTER";

    /**
     * This value has the same BLUR_SYNC_HANDLER tail as BLUR_SYNC_CONTACTS_HANDLER. Only the
     * package prefix (snfriends versus contacts) keeps the two strings apart.
     */
    public static final String BLUR_SYNC_SNFRIENDS_HANDLER =
        "com.motorola.blur.snfriends.sync.Actions.BLUR_SYNC_HANDLER";

    public static final String BLUR_SYNC_REGISTRATION_BROADCAST =
        "com.motorola.blur.service.blur.Actions.BLUR_SYNC_REGISTRATION_BROADCAST";

    /**
     * The value omits the ON_ that the constant name carries, ending in
     * BLUR_SYNC_BATCH_UPDATE_RECEIVED, so a search for the name's text will not find the value.
     */
    public static final String ON_BLUR_SYNC_BATCH_UPDATE_RECEIVED =
        "com.motorola.blur.service.blur.Actions.BLUR_SYNC_BATCH_UPDATE_RECEIVED";

    public static final String START_BLUR_SERVICES =
        "com.motorola.blur.service.blur.Actions.START_BLUR_SERVICES";

    public static final String SEND_SESSION_UPDATE =
        "com.motorola.blur.service.blur.Actions.SEND_SESSION_UPDATE";

    public static final String POLLINGMGR_GOING_AWAY =
        "com.motorola.blur.service.blur.Actions.POLLINGMGR_GOING_AWAY";

    public static final String POLLINGMGR_ROAMING_CHANGE =
        "com.motorola.blur.service.blur.Actions.POLLINGMGR_ROAMING_CHANGE";

    public static final String POLLINGMGR_CONNECTIVITY =
        "com.motorola.blur.service.blur.Actions.POLLINGMGR_CONNECTIVITY";

    public static final String POLLINGMGR_BACKGROUND_DATA_CHANGE =
        "com.motorola.blur.service.blur.Actions.POLLINGMGR_BACKGROUND_DATA_CHANGE";

    /**
     * UPGRADE_UPDATE_NOTIFICATION and UPGRADE_CHECK_FOR_UPDATE each have a counterpart below whose
     * value adds the suffix _RESPONSE, giving four distinct strings.
     */
    public static final String UPGRADE_UPDATE_NOTIFICATION =
        "com.motorola.blur.service.blur.Actions.UPGRADE_UPDATE_NOTIFICATION";

    public static final String UPGRADE_UPDATE_NOTIFICATION_RESPONSE =
        "com.motorola.blur.service.blur.Actions.UPGRADE_UPDATE_NOTIFICATION_RESPONSE";

    public static final String UPGRADE_CHECK_FOR_UPDATE =
        "com.motorola.blur.service.blur.Actions.UPGRADE_CHECK_FOR_UPDATE";

    public static final String UPGRADE_CHECK_FOR_UPDATE_RESPONSE =
        "com.motorola.blur.service.blur.Actions.UPGRADE_CHECK_FOR_UPDATE_RESPONSE";

    /**
     * The value ends in UPGRADE_DOWNLOAD_STATUS, without the UPDATE_ found in the constant name.
     */
    public static final String UPGRADE_UPDATE_DOWNLOAD_STATUS =
        "com.motorola.blur.service.blur.Actions.UPGRADE_DOWNLOAD_STATUS";

    public static final String UPGRADE_UPDATE_STATUS =
        "com.motorola.blur.service.blur.Actions.UPGRADE_UPDATE_STATUS";

    public static final String UPGRADE_UPDATE_RESULT =
        "com.motorola.blur.service.blur.Actions.UPGRADE_UPDATE_RESULT";

    public static final String UPGRADE_EXECUTE_UPGRADE =
        "com.motorola.blur.service.blur.Actions.UPGRADE_EXECUTE_UPGRADE";

    public static final String SERVICES_STARTED =
        "com.motorola.blur.service.blur.Actions.SERVICES_STARTED";

    public static final String SERVICES_DIED =
        "com.motorola.blur.service.blur.Actions.SERVICES_DIED";

    /**
     * The MOTHER_ values share the standard prefix. MOTHER_IS_PASSWORD_CORRECT and
     * MOTHER_PASSWORD_ANSWER are separate strings, so a sender and a listener must each use the
     * right one.
     */
    public static final String MOTHER_ACCOUNT_CREATED =
        "com.motorola.blur.service.blur.Actions.MOTHER_ACCOUNT_CREATED";

    public static final String MOTHER_IS_PASSWORD_CORRECT =
        "com.motorola.blur.service.blur.Actions.MOTHER_IS_PASSWORD_CORRECT";

    public static final String MOTHER_PASSWORD_ANSWER =
        "com.motorola.blur.service.blur.Actions.MOTHER_PASSWORD_ANSWER";

    public static final String MOTHER_CLOUD_CHANGED =
        "com.motorola.blur.service.blur.Actions.MOTHER_CLOUD_CHANGED";

    public static final String MOTHER_RESET_DB =
        "com.motorola.blur.service.blur.Actions.MOTHER_RESET_DB";

    /**
     * The three *_NOTIFICATION_CLEAR values and UPGRADE_UPDATER_STATE_CLEAR differ only in their
     * middle word, so they must be matched by exact value.
     */
    public static final String UPGRADE_UPDATER_UPDATE_NOTIFICATION_CLEAR =
        "com.motorola.blur.service.blur.Actions.UPGRADE_UPDATER_UPDATE_NOTIFICATION_CLEAR";

    public static final String UPGRADE_UPDATER_DOWNLOAD_NOTIFICATION_CLEAR =
            "com.motorola.blur.service.blur.Actions.UPGRADE_UPDATER_DOWNLOAD_NOTIFICATION_CLEAR";

    public static final String UPGRADE_UPDATER_INSTALL_NOTIFICATION_CLEAR =
            "com.motorola.blur.service.blur.Actions.UPGRADE_UPDATER_INSTALL_NOTIFICATION_CLEAR";

    public static final String UPGRADE_UPDATER_STATE_CLEAR =
            "com.motorola.blur.service.blur.Actions.UPGRADE_UPDATER_STATE_CLEAR";

    public static final String UPGRADE_LAUNCH_UPGRADE =
        "com.motorola.blur.service.blur.Actions.UPGRADE_LAUNCH_UPGRADE";

    /**
     * This value sits outside the com.motorola.blur namespace, under com.motorola.notification. It
     * is spelled RETREIVE exactly as the constant name is, and any counterpart must use the
     * identical string.
     */
    public static final String RETREIVE_NOTIFICATIONS =
        "com.motorola.notification.RETREIVE_NOTIFICATIONS";

    public static final String PUSH_ACTION =
        "com.motorola.blur.service.blur.Actions.PUSH_ACTION";

    public static final String LITTLESISTER_LOCATION_UPDATED =
        "com.motorola.blur.service.blur.Actions.LITTLESISTER_LOCATION_UPDATED";

    public static final String LITTLESISTER_TRIGGER_UPDATE =
        "com.motorola.blur.service.blur.Actions.LITTLESISTER_TRIGGER_UPDATE";

    /**
     * The CCE_GET_LEGAL_TEXT and CCE_PROVISION_DEVICE values each pair with a *_RESPONSE value.
     * CCE_PROVISION_ACCESSORIES, CCE_BROADCAST_DB and CCE_UPDATE_DB have no response constant
     * here.
     */
    public static final String CCE_GET_LEGAL_TEXT =
        "com.motorola.blur.service.blur.Actions.CCE_GET_LEGAL_TEXT";

    public static final String CCE_GET_LEGAL_TEXT_RESPONSE =
        "com.motorola.blur.service.blur.Actions.CCE_GET_LEGAL_TEXT_RESPONSE";

    public static final String CCE_PROVISION_DEVICE =
        "com.motorola.blur.service.blur.Actions.CCE_PROVISION_DEVICE";

    public static final String CCE_PROVISION_DEVICE_RESPONSE =
        "com.motorola.blur.service.blur.Actions.CCE_PROVISION_DEVICE_RESPONSE";

    public static final String CCE_PROVISION_ACCESSORIES =
        "com.motorola.blur.service.blur.Actions.CCE_PROVISION_ACCESSORIES";

    public static final String CCE_BROADCAST_DB =
        "com.motorola.blur.service.blur.Actions.CCE_BROADCAST_DB";

    public static final String CCE_UPDATE_DB =
        "com.motorola.blur.service.blur.Actions.CCE_UPDATE_DB";

    /**
     * The value ends in OUT_OF_SEQUENCE_DETECTED, without the PUSH_ prefix of the constant name.
     */
    public static final String PUSH_OUT_OF_SEQUENCE_DETECTED =
        "com.motorola.blur.service.blur.Actions.OUT_OF_SEQUENCE_DETECTED";

    public static final String MOTHER_ACCOUNT_LOGGED_IN =
        "com.motorola.blur.service.blur.Actions.MOTHER_ACCOUNT_LOGGED_IN";
}
