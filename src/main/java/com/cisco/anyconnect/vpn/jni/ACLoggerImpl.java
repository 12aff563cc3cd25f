package com.cisco.anyconnect.vpn.jni;

import java.util.Arrays;
import java.util.List;

/** AnyConnect logger implementation */
class ACLoggerImpl implements IACLogger {

	private long mHandle;

	ACLoggerImpl(long acloggerHandle) {
		mHandle = acloggerHandle;
	}

	/** Retrieve all messages being logged. */
	@Override
	public List<ACLogEntry> GetAllMessages() throws Exception {

		// A zero handle means Invalidate has already run, so the call fails here before reaching
		// native code.
		if (0 == mHandle)
			throw new Exception("IACLogger has been invalidated.");

		ACLogEntry[] msgList = nativeGetAllMessages(mHandle);

		// The result is a fixed-size view of the native array. add or remove on it throws
		// UnsupportedOperationException.
		return Arrays.asList(msgList);
	}


	/** Invalidates the object and releases the native handle. */
	@Override
	public void Invalidate() {
		nativeInvalidate(mHandle);
		// Zeroing the handle makes GetAllMessages throw from now on instead of using a released
		// handle.
		mHandle = 0;
	}


	native ACLogEntry[] nativeGetAllMessages(long handle);

	native void nativeInvalidate(long handle);
}
