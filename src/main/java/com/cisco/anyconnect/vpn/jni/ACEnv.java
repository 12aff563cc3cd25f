/*
 * Sets process environment variables through native code; both SetEnv overloads forward to one
 * native call, and the two-argument form always passes overwrite as true.
 */
package com.cisco.anyconnect.vpn.jni;

/** Interface for setting process environment variables */
public class ACEnv {

	static {

		System.loadLibrary("stlport_shared");
		System.loadLibrary("acenv");
	}

	public static void SetEnv(String env_var, String value) throws Exception {

		nativeSetEnv(env_var, value, true);
	}

	public static void SetEnv(String env_var, String value, boolean overwrite) throws Exception {

		nativeSetEnv(env_var, value, overwrite);
	}

	private static native void nativeSetEnv(String env_var, String value, boolean overwrite);
}
