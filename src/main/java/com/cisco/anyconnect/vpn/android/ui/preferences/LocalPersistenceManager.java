/*
 * Stores preference values in a SharedPreferences instance: strings and booleans are written as
 * they are, while byte arrays are kept as hex text through ByteUtils and decoded again on read.
 * Each setter opens an editor, puts one value and returns the result of commit, so the caller
 * learns right away whether the write succeeded. If the constructor was given null, every getter
 * logs and returns the caller's default and every setter logs and returns false.
 */
package com.cisco.anyconnect.vpn.android.ui.preferences;

import android.content.SharedPreferences;

import com.cisco.anyconnect.vpn.android.util.AppLog;
import com.cisco.anyconnect.vpn.android.util.ByteUtils;

/**
 * Implementation of the persistence manager where data
 * is fetched and set using the SharedPreferences associated
 * with the application.
 */
public class LocalPersistenceManager implements IPersistenceManager
{
    //-------------------------------------------------------------------
    // Private Constants
    private static final String ENTITY_NAME = "LocalPersistenceManager";

    //-------------------------------------------------------------------
    // Private Members
    private final SharedPreferences mPreferences;

    //-------------------------------------------------------------------
    // public Interface
    public LocalPersistenceManager(final SharedPreferences preferences)
    {
        // A null SharedPreferences is accepted here and handled in each call instead of being
        // rejected.
        mPreferences = preferences;
    }

    @Override
    public String GetStringProperty(String key, String defVal)
    {
        if (mPreferences == null)
        {
            AppLog.logDebugMessage(AppLog.Severity.DBG_WARN, ENTITY_NAME,
                "GetStringProperty: no persistence manager");

            return defVal;
        }
        return mPreferences.getString(key, defVal);
    }

    @Override
    public boolean SetStringProperty(String key, String val)
    {
        boolean ret = false;

        if (mPreferences == null)
        {
            AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME,
                "SetStringProperty: no persistence manager");
        }
        else
        {
            final SharedPreferences.Editor edit = mPreferences.edit();
            {
                edit.putString(key, val);
                // commit writes synchronously and reports success;
                // AnyConnectPreference.persistStringForKey refreshes the summary only when this
                // returns true.
                ret = edit.commit();
            }
        }
        return ret;
    }

    @Override
    public boolean GetBooleanProperty(String key, boolean defVal)
    {
        if (mPreferences == null)
        {
            AppLog.logDebugMessage(AppLog.Severity.DBG_WARN, ENTITY_NAME,
                "GetBooleanProperty: no persistence manager");
            return defVal;
        }

        return mPreferences.getBoolean(key, defVal);
    }

    @Override
    public boolean SetBooleanProperty(String key, boolean val)
    {
        boolean ret = false;

        if (mPreferences == null)
        {
            AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME,
                "SetBooleanProperty: no persistence manager");
        }
        else
        {
            final SharedPreferences.Editor edit = mPreferences.edit();
            {
                edit.putBoolean(key, val);
                // The boolean commit result is passed back unchanged, so a failed write shows up
                // as false to the caller.
                ret = edit.commit();
            }
        }
        return ret;
    }

    @Override
    public byte[] GetBytesProperty(String key, byte[] defVal)
    {
        byte[] toReturn = defVal;

        if (mPreferences == null)
        {
            AppLog.logDebugMessage(AppLog.Severity.DBG_WARN, ENTITY_NAME,
                "GetBytesProperty: no persistence manager");
            return defVal;
        }

        // An absent key falls through with toReturn still holding defVal, so the caller's default
        // is returned.
        if (!mPreferences.contains(key))
        {
            AppLog.logDebugMessage(AppLog.Severity.DBG_TRACE, ENTITY_NAME,
                "GetBytesProperty: no value for key=" + key);
        }
        else
        {
            // The value is read as a string because SetBytesProperty stores byte arrays as hex
            // text.
            final String hexVal = mPreferences.getString(key, "");
            if (hexVal == null)
            {
                AppLog.logDebugMessage(AppLog.Severity.DBG_TRACE, ENTITY_NAME,
                "GetBytesProperty: null value for key=" + key);
                // A stored null gives null rather than defVal, which keeps it apart from an absent
                // key.
                toReturn = null;
            }
            else
            {
                toReturn = ByteUtils.hexStringToBytes(hexVal);
            }
        }
        return toReturn;
    }

    @Override
    public boolean SetBytesProperty(String key, byte[] val)
    {
        boolean ret = false;

        if (mPreferences == null)
        {
            AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME,
                "SetBytesProperty: no persistence manager");
        }
        else
        {
            final SharedPreferences.Editor edit = mPreferences.edit();
            {
                // This hex form must match what GetBytesProperty decodes with hexStringToBytes, or
                // stored bytes cannot be read back.
                String hexStr = ByteUtils.bytesToHexString(val);
                edit.putString(key, hexStr);
                ret = edit.commit();
            }
        }
        return ret;
    }
}
