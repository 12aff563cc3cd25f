/*
 * Static helpers read a file's bytes by path: into a new array sized to the file, into a caller's
 * buffer, from an offset to the end, or chunk by chunk from a stream that openFile opens and
 * ReadNextChunk reads. Every IOException, including FileNotFoundException from opening, is caught
 * and logged through one shared static logger, so callers see null or -1 instead of an exception
 * when opening fails. Methods that take a path close their stream in finally.
 */
package com.cisco.android.filesignerlib;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class BinaryFile {

	/**
	 * Shared by all methods of this class; when null, caught errors are dropped silently.
	 */
	private static LogInterface mLogger = null;

	public static void setLogger(LogInterface instance) {
		BinaryFile.mLogger = instance;
	}

	public static byte[] Read(String filePath) throws FileNotFoundException {
		byte[] pbFile = null;

		if (filePath == null) {
			return pbFile;
		}

		FileInputStream inFile = null;
		File file = null;
		try {
			file = new File(filePath);
			inFile = new FileInputStream(file);
			// Sized to the file's current length; an empty file yields an empty array rather than
			// null.
			pbFile = new byte[(int) file.length()];
			inFile.read(pbFile);
		} catch (IOException e) {
			if (mLogger != null)
				mLogger.log("IOException " + e);
		} finally {
			if (inFile != null) {
				try {
					inFile.close();
				} catch (IOException e) {
					if (mLogger != null)
						mLogger.log("IOException " + e);
				}
			}
		}
		return pbFile;
	}
	
	public static int Read(String filePath, byte[] bufferFile) throws FileNotFoundException {
		int bytesRead = -1;

		if (filePath == null || bufferFile == null) {
			return bytesRead;
		}

		FileInputStream inFile = null;
		File file = null;
		try {
			file = new File(filePath);
			inFile = new FileInputStream(file);
			// Reads at most bufferFile.length bytes from the start of the file; -1 also covers a
			// null argument and an open failure.
			bytesRead = inFile.read(bufferFile);
		} catch (IOException e) {
			if (mLogger != null)
				mLogger.log("IOException " + e);
		} finally {
			if (inFile != null) {
				try {
					inFile.close();
				} catch (IOException e) {
					if (mLogger != null)
						mLogger.log("IOException " + e);
				}
			}
		}
		return bytesRead;
	}
	
	public static int ReadNextChunk(FileInputStream inFile, byte[] bufferFile) {
		int bytesRead = -1;

		if (inFile == null || bufferFile == null) {
			return bytesRead;
		}

		try {
			// Continues from the stream's current position, so repeated calls walk the file; -1
			// marks end of stream or an error.
			bytesRead = inFile.read(bufferFile);
		} catch (IOException e) {
			if (mLogger != null)
				mLogger.log("IOException " + e);
		}
		
		return bytesRead;
	}
	/**
	 * The caller owns the returned stream and must close it; null comes back for a null path or a
	 * file that cannot be opened.
	 */
	public static FileInputStream openFile(String filePath) throws FileNotFoundException {

		FileInputStream inFile = null;

		if (filePath == null) {
			return inFile;
		}

		File file = null;
		try {
			file = new File(filePath);
			inFile = new FileInputStream(file);
		} catch (IOException e) {
			if (mLogger != null)
				mLogger.log("IOException " + e);
		} 
		return inFile;
	}
	
	public static byte[] readFromOffsetToEndOfFile(String filePath, int offset) {
		byte[] bytesRead = null;

		if (filePath == null) {
			return bytesRead;
		}

		FileInputStream inFile = null;
		File file = null;
		try {
			file = new File(filePath);
			// An offset equal to the length yields an empty array, while a larger one returns null
			// without opening; e.g. a 10-byte file with offset 4 gives 6 bytes.
			if(file.length() < offset)
			{
				return bytesRead;
			}
			inFile = new FileInputStream(file);
			inFile.skip(offset);
			bytesRead = new byte[(int) (file.length() - offset)];
			inFile.read(bytesRead);
		} catch (IOException e) {
			if (mLogger != null)
				mLogger.log("IOException " + e);
		} finally {
			if (inFile != null) {
				try {
					inFile.close();
				} catch (IOException e) {
					if (mLogger != null)
						mLogger.log("IOException " + e);
				}
			}
		}
		return bytesRead;
	}
}
