package com.cisco.anyconnect.vpn.android.ui.preferences;

/**
 * Defines the interface that needs to be implemented by persistence managers
 * for integration with the AnyConnect UI.
 */
public interface IPersistenceManager
{
    /**
     * Get a string value using the default value passed in if one
     * does not exist.
     */
    public String GetStringProperty(final String key, final String defVal);
    /**
     * Setters return whether the value was stored. AnyConnectPreference logs a false result and
     * skips the summary refresh.
     */
    public boolean SetStringProperty(final String key, final String val);
    public boolean GetBooleanProperty(final String key, final boolean defVal);
    public boolean SetBooleanProperty(final String key, final boolean val);
    public byte[] GetBytesProperty(final String key, final byte[] defVal);
    public boolean SetBytesProperty(final String key, final byte[] val);
}
