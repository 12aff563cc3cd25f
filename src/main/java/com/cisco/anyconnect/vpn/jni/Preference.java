package com.cisco.anyconnect.vpn.jni;

/** One preference setting; it may have child preferences. */
public class Preference {

	/** Travels by ordinal, so keep the order. */
	public enum PreferenceId {
		AutomaticVPNPolicy
	}

	public PreferenceId id;
	/** Holds the value of the preference */
	public PromptEntry promptEntry;
	public Preference[] children;
}
