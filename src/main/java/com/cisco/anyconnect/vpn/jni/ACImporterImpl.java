/*
 * Wraps a native importer handle and forwards each request, together with that handle, to native
 * code. Invalidate releases the native side and zeroes the handle, so the object must not be used
 * afterwards.
 */
package com.cisco.anyconnect.vpn.jni;

public class ACImporterImpl implements IACImporter {

	private long mHandle;

	ACImporterImpl(long importerHandle) {
		mHandle = importerHandle;
	}

	@Override
	public boolean RequestImportL10nArchive(String absolutePath) {
		return nativeRequestImportL10nArchive(mHandle, absolutePath);
	}

	@Override
	public boolean RequestImportSGL10nData(String hostname, String language) {
		return nativeRequestImportSGL10nData(mHandle, hostname, language);
	}

	@Override
	public boolean CanImport() {
		return nativeCanImport(mHandle);
	}

	@Override
	public void Invalidate() {
		nativeInvalidate(mHandle);
		// Zeroing marks the object as invalidated; any later call passes 0 to native code.
		mHandle = 0;
	}

	native boolean nativeRequestImportL10nArchive(long handle, String absolutePath);

	native boolean nativeRequestImportSGL10nData(long handle, String hostname, String language);

	native boolean nativeCanImport(long handle);

	native void nativeInvalidate(long handle);
}
