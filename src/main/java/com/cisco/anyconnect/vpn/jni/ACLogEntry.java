package com.cisco.anyconnect.vpn.jni;

import java.text.SimpleDateFormat;
import java.util.Date;

/** One entry of the native AnyConnect log. */
public class ACLogEntry {

	/** Travels by ordinal, so keep the order. */
	public enum Severity {
		ERROR,
		WARNING,
		INFO,
		DEBUG
	}

	public String tag;
	public Severity severity;
	/** Seconds since the epoch */
	public long time;
	/** Milliseconds within that second */
	public long timeMs;
	public String message;

	public ACLogEntry() {
	}

	/** Returns the entry as one log line: time, severity, tag and message */
	public String toString() {
		SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
		return f.format(new Date(time * 1000 + timeMs)) + " " + severity + " " + tag + ": " + message;
	}
}
