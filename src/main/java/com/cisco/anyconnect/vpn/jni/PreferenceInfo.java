package com.cisco.anyconnect.vpn.jni;

/**
* PreferenceInfo contains the list of preference settings.
* First retrieve the PreferenceInfo via GetPreferences, then modify 
* the settings you want to change and pass the updated 
* PreferenceInfo to SavePreferences.
*/
	
public class PreferenceInfo {
	/** List of preferences */
	public Preference[] prefs;
	/** Heading under which to store the preferences */
	public String heading;
	
	/** Returns the string representation of all preferences */
	public String toString() {
	    String returnStr = "";
	    // prefs and every promptEntry must be non-null. Each preference adds "id:value " with a
	    // trailing space. An empty prefs array gives an empty string.
	    for (Preference p : prefs) {
            returnStr += (p.id + ":" + p.promptEntry.value + " ");
        }
	    return returnStr;
	}
}
