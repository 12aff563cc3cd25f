package com.cisco.android.nchs.support;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.cisco.anyconnect.vpn.android.util.AppLog;
import com.cisco.anyconnect.vpn.android.util.SystemPropertyUtil;

/**
 * Builds a hashed device ID from the Android ID, telephone ID and Wi-Fi MAC, and caches it.
 * Everything except the Android ID is saved in the DeviceInfo preferences, so later lookups
 * rebuild the same hash.
 */
public class DeviceInfoManager {

    private static final String ENTITY_NAME = "DeviceInfoManager";

    // Salts used for device ID generation. A salt mask is saved to indicate whether a salt exists
    // or not.
    private static final String KEY_DEVICE_ID_SALTS_FLAG     = "device-id-salts-flag";
    private static final String KEY_DEVICE_ID_STORED         = "device_id_stored_portion";

    private static final String KEY_GEN_ID                   = "generated-device-id";

    /**
     * These bits are ORed into the salts flag to record which sources went into the ID. Android ID
     * plus MAC gives 8|2 = 10. A flag of 0 means no ID has been generated yet.
     */
    private static final int    MASK_RANDOM_NUM              = 1;
    private static final int    MASK_MAC_ID                  = 2;
    private static final int    MASK_TEL_ID                  = 4;
    private static final int    MASK_ANDROID_ID              = 8;

    // Keys of the device values saved in the shared preferences.
    private static final String KEY_TELEPHONE_ID             = "telephone-id";
    private static final String KEY_WIFI_ID                  = "wifi-mac";

    private static final String PROP_CIUS_DEV_TYPE           = "vpn.anyconnect.devicetype";
    private static final String PROP_CIUS_DEV_ID             = "vpn.anyconnect.deviceuniqueid";

    // Shared preferences used to save the stable device information.
    public static final String  DEVICE_INFO_PREFS            = "DeviceInfo";

    // Cached device ID returned by GetDeviceID().
    private String mDeviceID;

    private Context mContext;

    
    protected class NotAvailableException extends Exception {
        public NotAvailableException(String reason) {
            super(reason);
        }
    }

    /**
     * A null context is only logged and mContext stays null, so every method that reads
     * preferences or services needs a non-null context here.
     */
    public DeviceInfoManager(Context context) {
        // Parameter validation. 
        if (context == null) {
             AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "no context provided");
        } else {
            mContext = context;
        }
    }

    /**
     * Saves the current wifi MAC and telephone ID to the SharedPreference store if they are not
     * saved yet.
     * 
     * @return true if transaction is committed else false
     */
    public boolean refreshSavedDeviceInfo() {
        // Values already stored are kept. The first non-empty MAC and telephone ID seen stay fixed
        // even if the live values change later, and they serve as the fallback when the live value
        // is missing.
        SharedPreferences p = mContext.getSharedPreferences(DEVICE_INFO_PREFS, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = p.edit();
        String val = null;
        // first check if Android Mac ID is already present
        if (p.contains(KEY_WIFI_ID) == false) {
            val = getCurrentWifiMac();
            if (val != null && val.length() > 0) {
                editor.putString(KEY_WIFI_ID, val);
            }
        }
            
        if (p.contains(KEY_TELEPHONE_ID) == false) {
            val = getCurrentTelephoneID();
            if (val != null && val.length() > 0) {
                editor.putString(KEY_TELEPHONE_ID, val);
            }
        }
            
        // The commit runs even when nothing was added. It writes synchronously and returns false
        // on failure.
        return editor.commit();
    }

    /**
     * If there is no Device ID info currently available from Android or device, a random device ID
     * is generated and stored in the SharedPreferences file. If one already exists, then this
     * value is provided instead. So in other words repetitive calling always return the same
     * number, unless the setting is reset.
     * 
     * @return the special random string which is generated and saved if no useful device ID info is
     *         available
     */
    private String generateRandomID() {

        String random_number = null;
        SharedPreferences p = mContext.getSharedPreferences(DEVICE_INFO_PREFS, Context.MODE_PRIVATE);
        SharedPreferences.Editor e = null;

        // The ID is generated once and reused, so a device without a telephone ID or MAC keeps the
        // same fallback value on later calls.
        random_number = p.getString(KEY_GEN_ID, null);
        
        if (random_number == null) {
            // This is a random String that is generated if AndroidMAC and Imei does not exist
            e = p.edit();
            random_number = CryptoAlgorithms.GetRandomString();

            if (random_number != null && random_number.length() > 0) {
                e.putString(KEY_GEN_ID, random_number);
                if (e.commit() == false) {
                    AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME,
                            "random id is not commited");
                }
            } else {
                AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME,
                        "random id generation failed!");
            }
        } // otherwise random_number already holds the saved value.

        return random_number;

    }

    /**
     * Gets the current Android ID.
     * 
     * @return the current android id or null
     */
    private String getAndroidID() {

        String MacID = Settings.Secure.getString(mContext.getContentResolver(), Settings.Secure.ANDROID_ID);
        // An empty Android ID is treated the same as a missing one.
        if (MacID != null && MacID.length() > 0) {
            return MacID;
        }
        return null;
    }

    /**
     * Gets the string associated with a given key from the shared preferences
     * 
     * @param KeyID the key name of the stored value
     * @return the string stored in the shared preferences file for the given key
     */
    private String getPreferenceString(String KeyID) {

        SharedPreferences sP = mContext.getSharedPreferences(DEVICE_INFO_PREFS, Context.MODE_PRIVATE);
        String value = null;
        try {
            // A missing, empty or non-string value all yield null. A non-string value is caught as
            // ClassCastException.
            value = sP.getString(KeyID, null);
            if (value != null && value.length() > 0) {
                return value;
            }
        } catch (ClassCastException e) {
            AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME,
                    "Error in retrieving preference " + e.toString());
        }
        return null;
    }

    /**
     * Gets the int associated with a given key from the shared preferences
     *
     * @param KeyID the key name of the stored value
     * @return the int stored in the shared preferences file for the given key
     */
    private int getPreferenceInt(String KeyID) {
        int val = 0;

        SharedPreferences sP = mContext.getSharedPreferences(DEVICE_INFO_PREFS, Context.MODE_PRIVATE);
        try {
            // A missing or mistyped key yields 0, which getDeviceID reads as "no ID generated
            // yet".
            val = sP.getInt(KeyID,0);
        } catch (ClassCastException e) {
            AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME,
                    "Error in retrieving preference " + e.toString());
        }
        return val;
    }

    protected String getCiusProperty(String property) {
        return SystemPropertyUtil.get(property);
    }

    public String GetPlatformVersion() {
        return Build.VERSION.RELEASE;
    }

    /**
     * Gets the device type.
     * 
     * @return a string describing the device type
     */
    public String GetDeviceType() {

        String manufacturer = null;
        // If the CIUS system property describing the device
        // is available then it would be retrieved and used
        manufacturer = getCiusProperty(PROP_CIUS_DEV_TYPE);
        
        // An empty or missing property falls back to the manufacturer and model joined by a space.
        if (manufacturer == null || manufacturer.length() == 0) {
            manufacturer = Build.MANUFACTURER + " " + Build.MODEL;
        }

        return manufacturer;
    }

    /*
     * Get the latest Current Telephone ID currently available from the telephony service. If
     * phone is not available currently, null is returned
     * 
     * @return the current IMEI/MEID value
     */
    protected String getCurrentTelephoneID()
    {
        String telePhoneID = null;
        Object service = mContext.getSystemService(Context.TELEPHONY_SERVICE);
        if (service == null || (service instanceof TelephonyManager) == false) {

            AppLog.logDebugMessage(AppLog.Severity.DBG_WARN, ENTITY_NAME, "No telephone manager");
        } else {

            TelephonyManager manager = (TelephonyManager)service;
            // Devices without a phone radio report PHONE_TYPE_NONE. In that case null is returned
            // and the device ID is not queried.
            if ((manager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE)) {
                
                AppLog.logDebugMessage(AppLog.Severity.DBG_WARN, ENTITY_NAME, "No phone service");
            } else {

                String devID = manager.getDeviceId();
                telePhoneID = devID;
            }
        }
        return telePhoneID;
    }

    /**
     * Return the telephone ID from preference or current system services.
     *   
     * @return a string representing the phone's IMEI or MEID
     */
   private String getTelephoneID() {
        String telePhoneID = getCurrentTelephoneID();
        
        // The live value is preferred. The copy saved by refreshSavedDeviceInfo is used only when
        // the service returns nothing.
        if (telePhoneID == null || telePhoneID.length() <= 0) {
            
            telePhoneID = getPreferenceString(KEY_TELEPHONE_ID);
            if (telePhoneID == null || telePhoneID.length() <= 0) {
                telePhoneID = null;
            }
        }
        return telePhoneID;
    }

   /**
    * Return the WIFI mac address if available, else null.
    * 
    * @return the string of the current mac address.
    */
    protected String getCurrentWifiMac()
    {
        String MacID=null;
        Object service = mContext.getSystemService(Context.WIFI_SERVICE);
        if (service == null || (service instanceof WifiManager) == false) {

            AppLog.logDebugMessage(AppLog.Severity.DBG_WARN, ENTITY_NAME, "No wifi manager");
        } else {
            WifiManager manager = (WifiManager)service;
            WifiInfo info = manager.getConnectionInfo();
            if (info == null) {
                AppLog.logDebugMessage(AppLog.Severity.DBG_TRACE, ENTITY_NAME, "no wifi connection info");
            } else if (info.getMacAddress() != null) {
                MacID = info.getMacAddress();
            }
        }
        return MacID;
    }
    
    /**
     * Gets the WiFiMan's MAC address.
     * 
     * @return the current WiFi MAC address or the MAC address from a previous instance of the app
     */
    private String getWifiMac() {
        String MacID = getCurrentWifiMac();
        if (MacID == null || MacID.length() <= 0) {
            MacID = getPreferenceString(KEY_WIFI_ID);
            if (MacID == null || MacID.length() <= 0) {
                MacID = null;
            }
        }
        
        return MacID;
    }

    /**
     * This function collects different parameters from multiple sources such as Android MAC
     * identifier, Android ID, and phone IMEI/MEID. These values are then concatenated to a single
     * string and then hashed using the SHA-1 algorithm. If neither the phone ID nor the MAC is
     * available, then a randomly generated ID is used and stored as shared preferences
     * 
     * @return the SHA-1 hash of the concatenated values of device ID parameters, or the appropriate
     *         randomly generated value
     */
    private String generateDeviceID() {
        // The concatenation order is fixed: Android ID, telephone ID, MAC, then the random ID.
        // getDeviceID rebuilds the string as the current Android ID plus the stored portion, so
        // the stored portion must keep the rest in this order.
        String deviceIDString = "";
        String id = "";
        int  salts_flag = 0;
        boolean deviceInfo_ready = false;
        String device_id_salts_stored_portion = "";

        SharedPreferences p = mContext.getSharedPreferences(DEVICE_INFO_PREFS, Context.MODE_PRIVATE);
        SharedPreferences.Editor e = p.edit();
        id = getAndroidID();
         if (id != null && id.length() > 0) {
             // The Android ID is not part of the stored portion
             salts_flag |= MASK_ANDROID_ID;
             deviceIDString += id;
         }

         id = getTelephoneID();
         if (id != null && id.length() > 0) {
             salts_flag |= MASK_TEL_ID;
             deviceIDString += id;
             // Only a telephone ID or MAC counts as device info. An Android ID alone still gets
             // the random ID appended.
             deviceInfo_ready = true;
             device_id_salts_stored_portion += id;
         }

         id=getWifiMac();
         if (id != null && id.length() > 0) {
             salts_flag |= MASK_MAC_ID;
             deviceIDString += id;
             deviceInfo_ready = true;
             device_id_salts_stored_portion += id;
         }

       
         if (!deviceInfo_ready) {
             salts_flag |= MASK_RANDOM_NUM;
             id = generateRandomID();
             if (id != null && id.length() > 0) {
                 deviceIDString += id;
                 device_id_salts_stored_portion +=id;
             }
         }

         // salts_flag is never 0 here, since MASK_RANDOM_NUM is set whenever no device info was
         // found. The next lookup therefore takes the stored path. With only an Android ID the
         // flag is 8|1 = 9.
         e.putInt(KEY_DEVICE_ID_SALTS_FLAG, salts_flag);
         e.putString(KEY_DEVICE_ID_STORED, device_id_salts_stored_portion);

         if (false == e.commit()) {
             AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME,
                     "device ID salt is not commited");
         }
        
        // getBytes uses the platform default charset, so the hash depends on it.
        return CryptoAlgorithms.hashToHexString(deviceIDString.getBytes());
    }

    /**
     * A non-empty value set here is returned by GetDeviceID without any computation.
     */
    public void setDeviceID(String deviceID) {
        mDeviceID = deviceID;
    }

   /**
    * Gets the device hashed value, computing and caching it on first use.
    * 
    * @return the device ID
    */
    public String GetDeviceID() {
        // The cache lives in this instance only. A new DeviceInfoManager recomputes the ID or
        // reads it from preferences.
        if (mDeviceID == null || mDeviceID.length() == 0) {
            mDeviceID = getDeviceID();
        }
        return mDeviceID;
    }

    private String getDeviceID() {
        String deviceIDString = "";
        String deviceID=null;
        // A non-empty system property is returned unhashed and overrides every computed source.
        deviceID = getCiusProperty(PROP_CIUS_DEV_ID);
        
        if (deviceID == null || deviceID.length() == 0) {
            int  salts_flag = getPreferenceInt(KEY_DEVICE_ID_SALTS_FLAG);
            if (salts_flag == 0) { // device id has not been generated yet.
                deviceID = generateDeviceID();
            } else {
                // The Android ID is read again on each call. If it changes, the hash changes even
                // though the stored portion stays the same.
                if ((salts_flag & MASK_ANDROID_ID) > 0) { // the Android ID is the first salt
                    deviceIDString += getAndroidID();
                }
                String device_id_salts_stored_portion = getPreferenceString(KEY_DEVICE_ID_STORED);
                // With flag 10, this hashes the current Android ID followed by the saved MAC, the
                // same string generateDeviceID hashed.
                deviceIDString += device_id_salts_stored_portion;
                deviceID = CryptoAlgorithms.hashToHexString(deviceIDString.getBytes());
            }
        }

        return deviceID;
    }

    /**
     * Returns the older form of the device ID, taken from the saved or current telephone ID or
     * WiFi MAC.
     * 
     * @return Older version of the device ID created using Telephone/WIFi MAC ID
     */
    public String getRel25DeviceID()
    {
        // Saved values come before live ones, and the telephone ID comes before the MAC at each
        // stage. The result is null only when all four are missing.
        String deviceID = getPreferenceString(KEY_TELEPHONE_ID);
        if (deviceID == null) {
            deviceID = getPreferenceString(KEY_WIFI_ID);
            if (deviceID == null) {
                deviceID = getCurrentTelephoneID();
                if (deviceID == null) {
                    deviceID = getCurrentWifiMac();
                }
            }
        }

        return deviceID;
    }

    /**
     * Returns the older form of the device ID extracted using getDeviceId() in Telephony Manager.
     * Please note that this is a fallback lookup and this will not be reliable in case device
     * doesn't have phone capabilities
     * 
     * @return the device id.
     */
    public String GetRelease24DeviceID() {
        Object service = null;
        TelephonyManager manager = null;
        service = mContext.getSystemService(Context.TELEPHONY_SERVICE);

        // "unknownDevId" covers only a missing telephony service. Otherwise the result of
        // getDeviceId is returned as is.
        String deviceId = "unknownDevId";
        if (service != null && service instanceof TelephonyManager)
        {
            manager = (TelephonyManager)service;
            deviceId = manager.getDeviceId();
        }
        return deviceId;
    }
}
