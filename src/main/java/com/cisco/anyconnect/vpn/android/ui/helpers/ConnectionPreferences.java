/*
 * Adapts a VpnConnection to the SharedPreferences and IPersistenceManager interfaces so preference
 * screens can edit it. SetConnection snapshots the connection into mValues and notifies the
 * listeners. Every later write, whether from the IPersistenceManager setters or from a committed
 * ConnectionEditor, goes through set. set normalizes the certificate mode, updates mValues, writes
 * changed connection keys back through writeThrough, then notifies. Reads consult only mValues,
 * never the connection, and all access to mValues and the listener list happens under this
 * object's monitor.
 */
package com.cisco.anyconnect.vpn.android.ui.helpers;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;

import com.cisco.anyconnect.vpn.android.R;
import com.cisco.anyconnect.vpn.android.service.VpnConnection;
import com.cisco.anyconnect.vpn.android.ui.preferences.IPersistenceManager;
import com.cisco.anyconnect.vpn.jni.CertAuthMode;
import com.cisco.anyconnect.vpn.jni.IPsecAuthMode;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Preferences backed by a VpnConnection. The values are held in memory; the
 * connection keys (name, host, ipsec_active, ipsec_auth_mode, ike_identity,
 * cert_auth_mode, cert_name, cert_hash) are written through to the
 * connection. cert_auth_mode reads as the CertAuthMode name and accepts
 * either that name or the mode's display string. Listeners are told of every
 * set.
 */
public class ConnectionPreferences implements SharedPreferences, IPersistenceManager
{
	private static final String KEY_NAME = "name";
	private static final String KEY_HOST = "host";
	private static final String KEY_IPSEC_ACTIVE = "ipsec_active";
	private static final String KEY_IPSEC_AUTH_MODE = "ipsec_auth_mode";
	private static final String KEY_IKE_IDENTITY = "ike_identity";
	private static final String KEY_CERT_AUTH_MODE = "cert_auth_mode";
	private static final String KEY_CERT_SUMMARY = "cert_summary";
	private static final String KEY_CERT_NAME = "cert_name";
	private static final String KEY_CERT_HASH = "cert_hash";

	/**
	 * Parallel to CERT_AUTH_MODE_STRINGS: entry i of one matches the display string at entry i of
	 * the other, so both need the same length and order. Modes outside this list have no display
	 * string and are never parsed.
	 */
	private static final CertAuthMode[] CERT_AUTH_MODES = {
		CertAuthMode.Automatic, CertAuthMode.Manual, CertAuthMode.Disabled };
	private static final int[] CERT_AUTH_MODE_STRINGS = {
		R.string.cert_auth_mode_automatic, R.string.cert_auth_mode_manual, R.string.cert_auth_mode_disabled };

	private VpnConnection mConnection;
	/**
	 * Holds only non-null values; putValue removes a key instead of storing null, so contains is
	 * false for any key whose value is null.
	 */
	private final Map<String, Object> mValues = new HashMap<String, Object>();
	private final List<OnSharedPreferenceChangeListener> mListeners =
		new ArrayList<OnSharedPreferenceChangeListener>();

	public ConnectionPreferences(VpnConnection connection)
	{
		SetConnection(connection);
	}

	/**
	 * Reloads every value from the given connection and notifies the listeners.
	 */
	public synchronized void SetConnection(VpnConnection connection)
	{
		if (connection == null) {
			throw new IllegalArgumentException("null connection");
		}
		mConnection = connection;
		mValues.clear();

		CertAuthMode certMode = connection.GetCertAuthMode();
		String certSummary = certAuthModeDisplayString(certMode);
		// cert_summary shows the mode's display string, except in Manual mode with a known common
		// name. Example: Manual with common name "CN1" gives "CN1", while Automatic gives the
		// automatic display string.
		if (CertAuthMode.Manual == certMode && connection.GetCertCommonName() != null) {
			certSummary = connection.GetCertCommonName();
		}
		IPsecAuthMode ipsecMode = connection.GetIPsecAuthMode();

		// Values go in through putValue rather than set, so loading never writes back to the
		// connection.
		putValue(KEY_NAME, connection.GetName());
		putValue(KEY_HOST, connection.GetHost());
		putValue(KEY_IPSEC_ACTIVE, Boolean.valueOf(connection.GetIsIPsecUsed()));
		// The IPsec mode is stored by toString(), which writeThrough matches against; the cert
		// mode is stored by name().
		putValue(KEY_IPSEC_AUTH_MODE, (ipsecMode == null) ? null : ipsecMode.toString());
		putValue(KEY_IKE_IDENTITY, connection.GetIKEIdentity());
		putValue(KEY_CERT_AUTH_MODE, (certMode == null) ? null : certMode.name());
		putValue(KEY_CERT_SUMMARY, certSummary);
		putValue(KEY_CERT_NAME, connection.GetCertCommonName());
		putValue(KEY_CERT_HASH, connection.GetCertHash());

		// Keys are copied first so a listener that writes back cannot disturb the iteration, and
		// only keys with a non-null value are announced. When the constructor calls this, no
		// listener is registered yet.
		for (String key : new ArrayList<String>(mValues.keySet())) {
			notifyListeners(key);
		}
	}

	//-------------------------------------------------------------------
	// value handling

	private void putValue(String key, Object value)
	{
		if (value == null) {
			mValues.remove(key);
		} else {
			mValues.put(key, value);
		}
	}

	private synchronized void set(String key, Object value)
	{
		// A display string, such as the manual-mode label, is replaced by the enum name, so
		// mValues holds the name for known modes. An unknown string is stored as given, and
		// writeThrough then ignores it.
		if (KEY_CERT_AUTH_MODE.equals(key) && value != null) {
			CertAuthMode mode = parseCertAuthMode(value.toString());
			if (mode != null) {
				value = mode.name();
			}
		}
		Object old = mValues.get(key);
		// Example: old "host1" and new "host1" give false, so the connection is not written, but
		// listeners are still told.
		boolean changed = (value == null) ? (old != null) : !value.equals(old);
		putValue(key, value);
		if (changed) {
			writeThrough(key, value);
		}
		notifyListeners(key);
	}

	private void writeThrough(String key, Object value)
	{
		// Keys not matched here, such as cert_summary, live only in mValues. Each branch casts to
		// the type its setter needs, so for example a Boolean under name throws
		// ClassCastException.
		if (KEY_NAME.equals(key)) {
			mConnection.SetName((String) value);
		} else if (KEY_HOST.equals(key)) {
			mConnection.SetHost((String) value);
		} else if (KEY_IPSEC_ACTIVE.equals(key)) {
			// A non-Boolean value stays in mValues but is not written.
			if (value instanceof Boolean) {
				mConnection.SetIsIPsecUsed(((Boolean) value).booleanValue());
			}
		} else if (KEY_IPSEC_AUTH_MODE.equals(key)) {
			for (IPsecAuthMode mode : IPsecAuthMode.values()) {
				String name = mode.toString();
				// Modes whose toString is empty never match, and an unmatched value leaves the
				// connection's mode unchanged.
				if (name.length() != 0 && name.equals(value)) {
					mConnection.SetIPsecAuthMode(mode);
					break;
				}
			}
		} else if (KEY_IKE_IDENTITY.equals(key)) {
			// A removed identity is written as the empty string.
			mConnection.SetIKEIdentity((value == null) ? "" : (String) value);
		} else if (KEY_CERT_AUTH_MODE.equals(key)) {
			CertAuthMode mode = (value == null) ? null : parseCertAuthMode(value.toString());
			if (mode != null) {
				mConnection.SetCertAuthMode(mode);
			}
		} else if (KEY_CERT_NAME.equals(key)) {
			mConnection.SetCertCommonName((String) value);
		} else if (KEY_CERT_HASH.equals(key)) {
			mConnection.SetCertHash((byte[]) value);
		}
	}

	private void notifyListeners(String key)
	{
		// Iterates a copy so a listener may register or unregister from its own callback;
		// callbacks run while this object's monitor is held.
		for (OnSharedPreferenceChangeListener listener :
				new ArrayList<OnSharedPreferenceChangeListener>(mListeners)) {
			listener.onSharedPreferenceChanged(this, key);
		}
	}

	private static String certAuthModeDisplayString(CertAuthMode mode)
	{
		if (mode == null) {
			return null;
		}
		// The context is null until GlobalAppHelpers.acquireResources has run, and the enum name
		// is used in that case.
		Context context = GlobalAppHelpers.GetAppContext();
		for (int i = 0; i < CERT_AUTH_MODES.length; i++) {
			if (CERT_AUTH_MODES[i] == mode && context != null) {
				try {
					return context.getString(CERT_AUTH_MODE_STRINGS[i]);
				} catch (Resources.NotFoundException e) {
					// A missing resource also falls back to the enum name.
					break;
				}
			}
		}
		return mode.name();
	}

	/**
	 * @return the mode named by its enum name or display string, or null
	 */
	private static CertAuthMode parseCertAuthMode(String value)
	{
		// value must be non-null, and both callers check this. For each mode, the enum name is
		// tried before the display string.
		for (CertAuthMode mode : CERT_AUTH_MODES) {
			if (mode.name().equals(value) || value.equals(certAuthModeDisplayString(mode))) {
				return mode;
			}
		}
		return null;
	}

	//-------------------------------------------------------------------
	// IPersistenceManager

	public String GetStringProperty(String key, String defVal)
	{
		return getString(key, defVal);
	}

	public boolean SetStringProperty(String key, String val)
	{
		set(key, val);
		return true;
	}

	public boolean GetBooleanProperty(String key, boolean defVal)
	{
		return getBoolean(key, defVal);
	}

	public boolean SetBooleanProperty(String key, boolean val)
	{
		set(key, Boolean.valueOf(val));
		return true;
	}

	public synchronized byte[] GetBytesProperty(String key, byte[] defVal)
	{
		Object value = mValues.get(key);
		// Only a byte[] stored under key is returned, and it is the stored array itself.
		return (value instanceof byte[]) ? (byte[]) value : defVal;
	}

	public boolean SetBytesProperty(String key, byte[] val)
	{
		set(key, val);
		return true;
	}

	//-------------------------------------------------------------------
	// SharedPreferences

	public synchronized Map<String, ?> getAll()
	{
		// Returns a copy, so callers cannot change mValues through it.
		return new HashMap<String, Object>(mValues);
	}

	public synchronized String getString(String key, String defValue)
	{
		Object value = mValues.get(key);
		return (value instanceof String) ? (String) value : defValue;
	}

	@SuppressWarnings("unchecked")
	public synchronized Set<String> getStringSet(String key, Set<String> defValues)
	{
		Object value = mValues.get(key);
		// Returns the stored set itself, not a copy.
		return (value instanceof Set) ? (Set<String>) value : defValues;
	}

	public synchronized int getInt(String key, int defValue)
	{
		Object value = mValues.get(key);
		return (value instanceof Integer) ? ((Integer) value).intValue() : defValue;
	}

	public synchronized long getLong(String key, long defValue)
	{
		Object value = mValues.get(key);
		return (value instanceof Long) ? ((Long) value).longValue() : defValue;
	}

	public synchronized float getFloat(String key, float defValue)
	{
		Object value = mValues.get(key);
		return (value instanceof Float) ? ((Float) value).floatValue() : defValue;
	}

	public synchronized boolean getBoolean(String key, boolean defValue)
	{
		Object value = mValues.get(key);
		return (value instanceof Boolean) ? ((Boolean) value).booleanValue() : defValue;
	}

	public synchronized boolean contains(String key)
	{
		return mValues.containsKey(key);
	}

	public Editor edit()
	{
		// Each call gets its own editor, and its pending changes reach nothing until commit.
		return new ConnectionEditor();
	}

	public synchronized void registerOnSharedPreferenceChangeListener(OnSharedPreferenceChangeListener listener)
	{
		// Null and already-registered listeners are ignored, so each listener is called once per
		// change.
		if (listener != null && !mListeners.contains(listener)) {
			mListeners.add(listener);
		}
	}

	public synchronized void unregisterOnSharedPreferenceChangeListener(OnSharedPreferenceChangeListener listener)
	{
		mListeners.remove(listener);
	}

	/**
	 * Collects changes and applies them on commit. Removed keys are only
	 * forgotten here; the connection keeps its values.
	 */
	private class ConnectionEditor implements Editor
	{
		private final Map<String, Object> mChanges = new HashMap<String, Object>();
		private final Set<String> mRemoved = new HashSet<String>();
		private boolean mClear = false;

		private Editor put(String key, Object value)
		{
			// A put after a remove of the same key cancels the removal.
			mRemoved.remove(key);
			mChanges.put(key, value);
			return this;
		}

		public Editor putString(String key, String value) { return put(key, value); }
		public Editor putStringSet(String key, Set<String> values) { return put(key, values); }
		public Editor putInt(String key, int value) { return put(key, Integer.valueOf(value)); }
		public Editor putLong(String key, long value) { return put(key, Long.valueOf(value)); }
		public Editor putFloat(String key, float value) { return put(key, Float.valueOf(value)); }
		public Editor putBoolean(String key, boolean value) { return put(key, Boolean.valueOf(value)); }

		public Editor remove(String key)
		{
			// A remove after a put drops the pending value.
			mChanges.remove(key);
			mRemoved.add(key);
			return this;
		}

		public Editor clear()
		{
			// Takes effect at commit against the values present then, before any puts, whatever
			// the call order.
			mClear = true;
			return this;
		}

		public boolean commit()
		{
			synchronized (ConnectionPreferences.this) {
				Set<String> removed = new HashSet<String>(mRemoved);
				if (mClear) {
					removed.addAll(mValues.keySet());
				}
				for (String key : removed) {
					// Keys with a pending change are skipped here because set below replaces them
					// anyway. A removal touches only mValues and is announced, but it is never
					// written through.
					if (!mChanges.containsKey(key)) {
						mValues.remove(key);
						notifyListeners(key);
					}
				}
				// Goes through set, so changed connection keys are written through and every
				// changed key is announced.
				for (Map.Entry<String, Object> change : mChanges.entrySet()) {
					set(change.getKey(), change.getValue());
				}
			}
			// mChanges, mRemoved and mClear are kept after commit, so committing this editor again
			// reapplies them.
			return true;
		}

		public void apply()
		{
			// Runs the commit synchronously on the calling thread.
			commit();
		}
	}
}
