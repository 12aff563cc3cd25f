/*
 * Holds the shared strings that the app's components pass to each other: intent action names and
 * the keys under which values are stored as extras inside those intents. A sender and a receiver
 * only meet when both use the same value, so the string value, not the constant's name, is the
 * contract between them. Most members are static final String literals, which Java copies into
 * every class that uses them at compile time, so changing a value means rebuilding those users. A
 * few members are plain static fields or int ids, and these are noted where they appear.
 */
package com.cisco.anyconnect.vpn.android.service;

/**
 * Only static members are declared, so there is no instance state; the class still has Java's
 * default public constructor and is not final.
 */
public class VpnActivityGlobals {
    /**
     * These four keys name the extras of a popup request and carry the full package prefix, unlike
     * short keys such as "ParentInfo" further down.
     */
    public static final String POPUP_TEXT_KEY = "com.cisco.anyconnect.vpn.android.POPUP_TEXT_KEY";
    public static final String POPUP_TEXT_IS_ERROR_KEY = "com.cisco.anyconnect.vpn.android.POPUP_TEXT_IS_ERROR_KEY";
    public static final String POPUP_NEUTRAL_BUTTON_LABEL_KEY = "com.cisco.anyconnect.vpn.android.POPUP_NEUTRAL_BUTTON_LABEL_KEY";
    public static final String POPUP_NEUTRAL_BUTTON_INTENT_KEY = "com.cisco.anyconnect.vpn.android.POPUP_NEUTRAL_BUTTON_INTENT_KEY";
    public static final String CONNECTION_ACTIVITY_ACTION_CONNECT_INTENT = "com.cisco.anyconnect.vpn.android.CONNECTION_ACTIVITY_ACTION_CONNECT_INTENT";
    public static final String CONNECTION_ACTIVITY_CREDENTIALS_PREFILL_KEY = "com.cisco.anyconnect.vpn.android.CONNECTION_ACTIVITY_CREDENTIALS_PREFILL_KEY";
    public static final String CONNECTION_ACTIVITY_CONNECT_KEY = "com.cisco.anyconnect.vpn.android.CONNECTION_ACTIVITY_CONNECT_KEY";
	public static final String CONNECTION_ACTIVITY_ONERROR_KEY = "com.cisco.anyconnect.vpn.android.CONNECTION_ACTIVITY_ONERROR_KEY";
    public static final String CONNECTION_ACTIVITY_ONSUCCESS_KEY = "com.cisco.anyconnect.vpn.android.CONNECTION_ACTIVITY_ONSUCCESS_KEY";
    public static final String CONNECTION_ACTIVITY_EXIT_APPLICATION = "com.cisco.anyconnect.vpn.android.CONNECTION_ACTIVITY_EXIT_APPLICATION";
    public static final String IKE_AUTHENTICATION_TYPE_KEY = "com.cisco.anyconnect.vpn.android.IKE_AUTHENTICATION_TYPE_KEY";
    public static final String CONNECTION_ACTIVITY_SHOW_MMS_IMPACT_WARNING = "com.cisco.anyconnect.vpn.android.CONNECTION_ACTIVITY_SHOW_MMS_IMPACT_WARNING";
    public static final String CONNECTION_ACTIVITY_SHOW_INTENT = "com.cisco.anyconnect.vpn.android.CONNECTION_ACTIVITY_SHOW_INTENT";
    public static final String AUTHENTICATION_SHOW_INTENT = "com.cisco.anyconnect.vpn.android.AUTHENTICATION_SHOW_INTENT";
    public static final String AUTHENTICATION_SHOW_KEY_USER_PROMPTS = "com.cisco.anyconnect.vpn.android.AUTHENTICATION_SHOW_KEY_USER_PROMPTS";
    /**
     * BANNER_SHOW_KEY_PARENT_INFO reuses the same short value, so both constants read and write
     * one and the same extra in a bundle.
     */
    public static final String AUTHENTICATION_SHOW_KEY_PARENT_INFO = "ParentInfo";
    public static final String AUTHENTICATION_RESULT_USER_PROMPTS = "com.cisco.anyconnect.vpn.android.AUTHENTICATION_RESULT_USER_PROMPTS";
    public static final String AUTHENTICATION_RESULT_INTENT = "com.cisco.anyconnect.vpn.android.AUTHENTICATION_RESULT_USER_PROMPTS";
    /**
     * The update actions each sit next to a short key: UPDATE_NOTICE_INTENT with "NoticeInfo",
     * UPDATE_STATE_INTENT with "StateInfo" and UPDATE_STATS_INTENT with "VpnStats". Those keys
     * have no prefix, so they are only unique within one intent's extras.
     */
    public static final String UPDATE_NOTICE_INTENT = "com.cisco.anyconnect.vpn.android.UPDATE_NOTICE";
    public static final String UPDATE_NOTICE_KEY_NOTICEINFO = "NoticeInfo";
    public static final String UPDATE_STATE_INTENT = "com.cisco.anyconnect.vpn.android.UPDATE_STATE";
    public static final String UPDATE_STATE_KEY_STATEINFO = "StateInfo";
    public static final String UPDATE_STATS_INTENT = "com.cisco.anyconnect.vpn.android.UPDATE_STATS";
    public static final String UPDATE_STATS_KEY_STATS = "VpnStats";
    public static final String UPDATE_CONNECTION_LIST_KEY_CONNECTION = "ConnList";
    public static final String UPDATE_ACTIVE_CONNECTION_INTENT = "com.cisco.anyconnect.vpn.android.UPDATE_ACTIVE_CONNECTION";
    public static final String UPDATE_ACTIVE_CONNECTION_KEY_CONNECTION = "ActiveConnection";
    /**
     * "State" here and "Boolean" in UPDATE_DISCONNECT_IN_PROGRESS_KEY_BOOLEAN are generic words,
     * so a receiver has to check the intent's action first to know what the extra holds.
     */
    public static final String UPDATE_CONNECT_IN_PROGRESS_KEY_STATE = "State";
    public static final String UPDATE_CONNECT_IN_PROGRESS_INTENT = "com.cisco.anyconnect.vpn.android.UPDATE_CONNECT_IN_PROGRESS";
    public static final String UPDATE_DISCONNECT_IN_PROGRESS_KEY_BOOLEAN = "Boolean";
    public static final String UPDATE_DISCONNECT_IN_PROGRESS_INTENT = "com.cisco.anyconnect.vpn.android.UPDATE_DISCONNECT_IN_PROGRESS";
    /**
     * Readers and writers match this value letter for letter, so it must stay exactly as written
     * wherever it is produced or read.
     */
    public static final String CREDENTIAL_DISPLAY_PROPERTIES = "CredentialDisplayPropterties";
    public static final String USER_PROMPT_DISPLAY_PROPERTY_EDITABLE = "editable";
    public static final String USER_PROMPT_DISPLAY_PROPERTY_VISIBLE = "visible";
    /**
     * Each *_SHOW_INTENT is a fully qualified action string. Renaming a constant is harmless, but
     * changing its value breaks any sender or receiver that still holds the old string.
     */
    public static final String STATS_SHOW_INTENT = "com.cisco.anyconnect.vpn.android.STATS_SHOW_INTENT";
    public static final String DETAILED_STATS_SHOW_INTENT = "com.cisco.anyconnect.vpn.android.DETAILED_STATS_SHOW_INTENT";
    public static final String CONNECTION_EDITOR_SHOW_INTENT = "com.cisco.anyconnect.vpn.android.CONNECTION_EDITOR_SHOW_INTENT";
    public static final String CONNECTION_EDITOR_SHOW_KEY_CONNECTION_NAME = "com.cisco.anyconnect.vpn.android.CONNECTION_EDITOR_SHOW_KEY_CONNECTION_NAME";
    public static final String CONNECTION_SUMMARY_SHOW_INTENT = "com.cisco.anyconnect.vpn.android.CONNECTION_SUMMARY_SHOW_INTENT";
    public static final String PROFILE_MANAGEMENT_SHOW_INTENT = "com.cisco.anyconnect.vpn.android.PROFILE_MANAGEMENT_SHOW_INTENT";
    public static final String DIAGNOSTICS_SHOW_INTENT = "com.cisco.anyconnect.vpn.android.DIAGNOSTICS_SHOW_INTENT";
    public static final String LOGGING_SHOW_INTENT = "com.cisco.anyconnect.vpn.android.LOGGING_SHOW_INTENT";
    public static final String LOGGING_PROBLEM_STEPS_SHOW_INTENT = "com.cisco.anyconnect.vpn.android.LOGGING_PROBLEM_STEPS_SHOW_INTENT";
    public static final String VPNCONNECTION_KEY = "VpnConnection";
    /**
     * These are plain names without the package prefix, unlike the intent actions around them.
     */
    public static final String VPN_AGENT_SERVICE_NAME = "vpnagentd";
    public static final String VPN_AGENT_VERSION = "vpnagentver";
    public static final String VPN_AGENT_DETACHED_INTENT = "com.cisco.anyconnect.vpn.android.VPN_AGENT_DETACHED_INTENT";
    public static final String ACTION_SHOW_POPUP = "com.cisco.anyconnect.vpn.android.ACTION_SHOW_POPUP";
    public static final String ACTION_CHECKBOXPREF_RESULT = "com.cisco.anyconnect.vpn.android.ACTION_CHECKBOXPREF_RESULT";
    public static final String ACTION_LISTPREF_RESULT = "com.cisco.anyconnect.vpn.android.ACTION_LISTPREF_RESULT";
    public static final String ACTION_APP_INSTALL_COMPLETE = "com.cisco.anyconnect.vpn.android.ACTION_APP_INSTALL_COMPLETE";

    /**
     * The first two are actions. VPN_SERVICE_KEY_DISABLE_NOTIFICATIONS is an extra key, not an
     * action, even though it uses the same prefixed form.
     */
    public static final String VPN_SERVICE_START_INTENT = "com.cisco.anyconnect.vpn.android.VPN_SERVICE_START_INTENT";
    public static final String VPN_SERVICE_SHUTDOWN_INTENT = "com.cisco.anyconnect.vpn.android.VPN_SERVICE_SHUTDOWN_INTENT";
    public static final String VPN_SERVICE_KEY_DISABLE_NOTIFICATIONS = "com.cisco.anyconnect.vpn.android.VPN_SERVICE_KEY_DISABLE_NOTIFICATIONS";

    public static final String CHECKBOXPREFERENCE_RESULT_TYPE_KEY = "com.cisco.anyconnect.vpn.android.CHECKBOXPREFERENCE_RESULT_TYPE_KEY";
    public static final String LISTPREFERENCE_RESULT_TYPE_KEY = "com.cisco.anyconnect.vpn.android.LISTPREFERENCE_RESULT_TYPE_KEY";
    public static final String CERTIFICATE_MANAGEMENT_SHOW_INTENT = "com.cisco.anyconnect.vpn.android.CERTIFICATE_MANAGEMENT_SHOW_INTENT";
    public static final String IMPORT_CERTIFICATE_SHOW_INTENT = "com.cisco.anyconnect.vpn.android.IMPORT_CERTIFICATE_SHOW_INTENT";
    /**
     * "cert_hash" differs from CERTIFICATE_EDITOR_SHOW_CERT_HASH_KEY ("CertHash"), so the two are
     * separate extras even though both name a certificate hash.
     */
    public static final String IMPORT_CERTIFICATE_RESULT_KEY_CERT_HASH = "cert_hash";
    public static final String LOCALIZATION_MANAGEMENT_SHOW_INTENT = "com.cisco.anyconnect.vpn.android.LOCALIZATION_MANAGEMENT_SHOW_INTENT";
    public static final String LOCALIZATION_MANAGEMENT_SERVER_IMPORT = "com.cisco.anyconnect.vpn.android.LOCALIZATION_MANAGEMENT_SERVER_IMPORT";

    public static final String LOCALIZATION_SERVER_IMPORT_SHOW_INTENT = "com.cisco.anyconnect.vpn.android.LOCALIZATION_SERVER_IMPORT_SHOW_INTENT";
    /**
     * The server import screen returns the address and the language code as two separate extras
     * under these bare keys.
     */
    public static final String LOCALIZATION_SERVER_IMPORT_RESULT_ADDRESS = "address";
    public static final String LOCALIZATION_SERVER_IMPORT_RESULT_LANGCODE = "langcode";

    /**
     * KEY_BANNER_STRING and KEY_BANNER_CERTIFICATE are bare names with no package prefix.
     * KEY_BANNER_CONFIRM_REASONS has the same value, "CONFIRM_REASONS", as
     * CERTIFICATE_SUMMARY_SHOW_KEY_CONFIRM_REASONS.
     */
    public static final String KEY_BANNER_STRING = "KEY_BANNER_STRING";
    public static final String KEY_BANNER_CONFIRM_REASONS = "CONFIRM_REASONS";
    public static final String KEY_BANNER_IMPORT_ALLOWED = "IMPORT_ALLOWED";
    public static final String KEY_BANNER_CERTIFICATE = "KEY_BANNER_CERTIFICATE";
    public static final String BANNER_ACTIVITY_SHOW_INTENT = "com.cisco.anyconnect.vpn.android.BANNER_ACTIVITY_SHOW_INTENT";
    public static final String BANNER_SHOW_KEY_PARENT_INFO = "ParentInfo";
    public static final String BANNER_RESULT_BANNER_ACCEPTED_INTENT = "com.cisco.anyconnect.vpn.android.BANNER_RESULT_BANNER_ACCEPTED";
    public static final String BANNER_RESULT_BANNER_ACCEPTED_KEY_CERT = "com.cisco.anyconnect.vpn.android.BANNER_RESULT_BANNER_ACCEPTED_KEY_CERT";

    public static final String CERTIFICATE_SUMMARY_SHOW_INTENT = "com.cisco.anyconnect.vpn.android.CERTIFICATE_SUMMARY_SHOW_INTENT";
    public static final String CERTIFICATE_SUMMARY_SHOW_KEY_VPN_CERTIFICATE = "VpnCertificate";
    public static final String CERTIFICATE_SUMMARY_SHOW_KEY_CONFIRM_REASONS = "CONFIRM_REASONS";
    /**
     * Unlike its neighbours, this field is not final: any code can assign it a new value at run
     * time, and every later reader then sees that value. Because it is not a compile-time
     * constant, it also cannot be used as a switch case label. The same holds for
     * CERTIFICATE_SUMMARY_RESULT_IMPORT and EXTRA_ACTIVITY_TITLE.
     */
    public static String CERTIFICATE_SUMMARY_SHOW_KEY_ALLOW_IMPORT = "allow_import";
    public static String CERTIFICATE_SUMMARY_RESULT_IMPORT = "import_cert";

    public static final String CERTIFICATE_EDITOR_SHOW_INTENT = "com.cisco.anyconnect.vpn.android.CERTIFICATE_EDITOR_SHOW_INTENT";
    public static final String CERTIFICATE_EDITOR_SHOW_CERT_HASH_KEY = "CertHash";
    public static final String CERTIFICATE_EDITOR_CERTIFICATE_AUTHENTICATION_MODE = "CertAuthMode";
    public static final String CERTIFICATE_EDITOR_RESULT_KEY_SELECTED_CERTIFICATE = "SelectedCertificate";

    public static final String ABOUT_SHOW_INTENT = "com.cisco.anyconnect.vpn.android.ABOUT_SHOW_INTENT";
    public static final String SETTINGS_SHOW_INTENT = "com.cisco.anyconnect.vpn.android.SETTINGS_SHOW_INTENT";

    public static final String FILE_PICKER_SHOW_INTENT = "com.cisco.anyconnect.vpn.android.FILE_PICKER_SHOW_INTENT";
    public static final String FILE_PICKER_KEY_INSTRUCTION_TEXT = "INSTRUCTION_TEXT";
    public static final String FILE_PICKER_KEY_FILE = "PICKED_FILE";

    /**
     * The widget actions put a ".service" segment in their prefix, unlike most actions here, so
     * they match only with that exact string. UPDATE_WIDGET_CONFIG_CHANGED lacks that segment.
     * ACTION_WIDGET_CHANGE_ACTIVE_KEY_ACTIVECONN is an unprefixed extra key, not an action.
     */
    public static final String ACTION_WIDGET_NEW_INSTANCE = "com.cisco.anyconnect.vpn.android.service.ACTION_WIDGET_NEW_INSTANCE";
    public static final String ACTION_WIDGET_SHOW_CONNECTIONS = "com.cisco.anyconnect.vpn.android.service.ACTION_WIDGET_SHOW_CONNECTIONS";
    public static final String ACTION_WIDGET_DISCONNECT = "com.cisco.anyconnect.vpn.android.service.ACTION_WIDGET_DISCONNECT";
    public static final String ACTION_WIDGET_CONNECT = "com.cisco.anyconnect.vpn.android.service.ACTION_WIDGET_CONNECT";
    public static final String ACTION_WIDGET_CHANGE_ACTIVE_AND_CONNECT = "com.cisco.anyconnect.vpn.android.service.ACTION_WIDGET_CHANGE_ACTIVE_AND_CONNECT";
    public static final String ACTION_WIDGET_CHANGE_ACTIVE_KEY_ACTIVECONN = "ACTION_WIDGET_CHANGE_ACTIVE_KEY_ACTIVECONN";
    public static final String UPDATE_WIDGET_CONFIG_CHANGED = "com.cisco.anyconnect.vpn.android.UPDATE_WIDGET_CONFIG_CHANGED";
    public static final String ACTION_WIDGET_INITIALIZE_ANYCONNECT = "com.cisco.anyconnect.vpn.android.service.ACTION_WIDGET_INITIALIZE_ANYCONNECT";

    public static final String CONNECTION_EDITOR_ADVANCED_SHOW_INTENT = "com.cisco.anyconnect.vpn.android.CONNECTION_EDITOR_ADVANCED_SHOW_INTENT";

    public static String EXTRA_ACTIVITY_TITLE = "activity_title";

    /**
     * These are short identifier words rather than actions and have no package prefix.
     */
    public static final String OPERATION_TIMED_OUT = "OperationTimedOut";
    public static final String DEVICE_NOT_SUPPORTED = "UnsupportedDevice";
    public static final String DEVICE_INFO_NOT_AVAILABLE = "DeviceInfoUnavailable";

    /**
     * These are two spellings of a close request. The first has an authority part ("//close"); the
     * second is an opaque URI whose scheme-specific part is "close". A check written for one form
     * does not match the other.
     */
    public final static String URI_CLOSE = "anyconnect://close";
    public final static String URI_CLOSE2 = "anyconnect:close";

    public final static String CERTIFICATE_URI_IMPORT_SHOW_INTENT = "com.cisco.anyconnect.vpn.android.CERTIFICATE_URI_IMPORT_SHOW_INTENT";
    /**
     * PROFILE_URI_IMPORT_RESULT_URI has the same value, "uri", so either import result keeps its
     * URI under the same key.
     */
    public final static String CERTIFICATE_URI_IMPORT_RESULT_URI = "uri";
    public final static String PROFILE_URI_IMPORT_SHOW_INTENT = "com.cisco.anyconnect.vpn.android.PROFILE_URI_IMPORT_SHOW_INTENT";
    public final static String PROFILE_URI_IMPORT_RESULT_URI = "uri";

    public static final String HIPRI_INTERFACE_UP = "com.cisco.anyconnect.vpn.android.service.HIPRI_INTERFACE_UP";
    public static final String MMS_INTERFACE_UP = "com.cisco.anyconnect.vpn.android.service.MMS_INTERFACE_UP";

    /**
     * These are integer ids rather than strings, and their two values are distinct.
     */
    public static final int MMS_IMPACT_NOTIFICATION_ID = 3332;
    public static final int SETTINGS_ID = 3333;

    public static final String NCHS_PACKAGE_NAME = "com.cisco.android.nchs";

    /**
     * These are relative paths to two files in the same directory that differ only in extension,
     * ".sign" and ".zip". COMPONENT_INSTALLER_INSTALL_NATIVE_ONLY is a prefixed action-style
     * string, not a path.
     */
    public static final String NATIVE_COMPONENT_SIGN_PATH = "NativeComponentArchives/vpnagentd/anyconnect_native_component.sign";
    public static final String NATIVE_COMPONENT_ZIP_PATH = "NativeComponentArchives/vpnagentd/anyconnect_native_component.zip";
    public static final String COMPONENT_INSTALLER_INSTALL_NATIVE_ONLY = "com.cisco.anyconnect.vpn.android.COMPONENT_INSTALLER_INSTALL_NATIVE_ONLY";
}
