package com.cisco.anyconnect.vpn.jni;

import java.util.List;

/** Access to the native AnyConnect log. */
public interface IACLogger {
	/** Returns all logged messages; throws once invalidated */
	public List<ACLogEntry> GetAllMessages() throws Exception;

	/** Releases the native logger */
	public void Invalidate();
}
