package com.cisco.anyconnect.vpn.jni;

/** Imports localization data into the native layer. Results arrive through IACImporterCB. */
public interface IACImporter {

	public interface IACImporterCB {
		public void ImportL10nArchiveCB(boolean success);

		public void ImportSGL10nDataCB(boolean success);
	}

	public boolean RequestImportL10nArchive(String absolutePath);

	public boolean RequestImportSGL10nData(String hostname, String language);

	public boolean CanImport();

	/** Releases the native importer */
	public void Invalidate();
}
