/*
 * Callback through which BinaryFile and TLV report errors.
 */
package com.cisco.android.filesignerlib;

public interface LogInterface {
	public void log(String str);
	public void debuglog(String str);
}
