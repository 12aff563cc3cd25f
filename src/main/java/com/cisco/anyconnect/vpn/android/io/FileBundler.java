package com.cisco.anyconnect.vpn.android.io;

import com.cisco.android.nchs.io.FileUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * 
 * Bundles several (text) files into a single .zip archive. The caller passes
 * objects of type {@link com.cisco.anyconnect.vpn.android.io.FileBundler.TextFile TextFile} for in-memory text files
 * and {@link java.io.File File} objects for files on the device's internal or external Storage.
 * Both kinds are written or copied to an application-owned temp dir passed to the constructor of the FileBundler class.
 * 
 */
public class FileBundler 
{
	// all temp files we create in the *addTextFile* and *addExistingFile* calls are 
	// written within this temp directory
	private final File mTempDir; 
	
	// our list of temp files. This list object should be manipulated with utmost caution, to ensure no
	// programmer generated tempfiles get deleted in the future (e.g. files that are not in the mTempDir)
	private final List<File> mFileList; 
	
	private File getTempFile(final String fileName)
	{
		return new File(mTempDir.getAbsolutePath() + File.separator + fileName);
	}

	/**
	 * Constructor 
	 * @param ownDir A writeable directory, owned by the calling application
	 * @throws IllegalArgumentException if the temp dir is null or does not exist or is not a directory
	 */
	public FileBundler(final File ownDir)
	{
		if(  ownDir == null )
		{
			throw new IllegalArgumentException("null temp dir");
		}
		if(!ownDir.exists() || !ownDir.isDirectory())
		{
			throw new IllegalArgumentException("invalid temp dir specified- either does not exist or is not a directory");
		}
		mTempDir = ownDir;
		mFileList = new ArrayList<File>(); 
	}
		
	/** 
	 * Wrapper for String-like objects.
	 * Serves as a container to pass a file name plus string content
	 * to {@link FileBundler#addTextFile(com.cisco.anyconnect.vpn.android.io.FileBundler.TextFile) addTextFile}
	 */
	public static class TextFile 
	{
		public final CharSequence content;
		public final CharSequence fileName;
		public final CharSequence header; // optional
		
		/**
		 * Constructor
		 * @param fileName the name of the file to be created (without extension). The .txt extension is automatically added.
		 * @param header (optional) a header to be written as the first row of the text file before the main content.
		 * @param content the main content of the text file.  
		 * @throws IllegalArgumentException if either content or filename is null
		 */
		public TextFile(final CharSequence fileName,
						final CharSequence header, // optional 
						final CharSequence content
						)
		{
			if((content == null) || (fileName == null)) 
			{
				throw new IllegalArgumentException("Unexpected null input");
			}
			this.content = content;
			this.fileName = fileName;
			this.header = header; // may be null
		}
	}//end of TextFile
	
	/**
	 * Converts this instance of TextFile into an actual text file
	 * in the owner directory passed to the constructor.
	 * A new file is then added, with name textFile.fileName + ".txt".
	 * This file is then also added to our internal list of temp files 
	 * that are managed by this FileBundler.
	 * @param textFile a {@link TextFile} object
	 * @throws IOException in case of write errors
	 * @throws IllegalArgumentException in case textFile is null
	 */
	public void addTextFile(final TextFile textFile) throws IOException
	{
		if(null == textFile)
		{
			throw new IllegalArgumentException("unexpected null TextFile");
		}
		
		final File tempFile = getTempFile(textFile.fileName.toString() + ".txt");
		FileWriter writer = new FileWriter(tempFile);
		try
		{
			if(null != textFile.header)
			{
			    writer.write(textFile.header.toString());
			    writer.write("\n");
			}
		
			writer.write(textFile.content.toString());
			writer.flush();
		}
		finally
		{
			writer.close();
		}
		
		// file is ready for compression, add it to our internal list of temp files
		mFileList.add(tempFile);
	}

	/**
	 * Adds an existing file to our internal list of temp files that are 
	 * managed by this FileBundler. The file is copied from the location the {@link File} describes
	 * (e.g. external or internal storage) to the owner temp dir passed to the constructor 
	 * of this FileBundler, in order to be compressed.
	 * The copy avoids a deletion of the *existingFile* passed into this method as  
	 * a side effect; the *existingFile* remains untouched.
	 * 
	 * @param existingFile A {@link File} that was allocated by
	 *        the caller and contains valid content. 
	 * @throws IOException in case the file does not exist, cannot be read, is not a file
	 *         or cannot be copied to the target temp dir
	 * @throws IllegalArgumentException in case existingFile is null
	 */
	public void addExistingFile(final File existingFile) throws IOException
	{
		if( existingFile == null )
		{
		    throw new IllegalArgumentException("unexpected null input");
		}
		
		if(!existingFile.exists())
		{
			throw new IOException("input file does not exist");
		}
		
		if(!existingFile.canRead())
		{
			throw new IOException("no permissions to read input file");
		}
		
		if(!existingFile.isFile())
		{
			throw new IOException("input is not a file!");
		}
		
		InputStream inputStream = null;
		OutputStream outputStream = null;
		
		try
		{
			inputStream = new FileInputStream(existingFile.getAbsoluteFile());
			File tempFile = getTempFile(existingFile.getName());
			outputStream = new FileOutputStream(tempFile.getAbsoluteFile());
			FileUtils.CopyStreams(inputStream, outputStream);
			mFileList.add(tempFile);
		}
		finally
		{
			if (null != inputStream)
			{
				inputStream.close();
			}
			
			if (null != outputStream)
			{
				outputStream.close();
			}
		}
	}//end of addExistingFile
		
	/**
	 * Generates a single zip output stream for all added files (all elements in our mFileList).
	 * A file compression on the fly is generated between the elements added to this FileBundler
	 * object and the passed in output zip stream. 
	 * Finally, this FileBundler removes all temp files it has added to its internal dir managed
	 * in mTempDir  
	 * @param outZipStream a stream to serve as the output zip stream
	 * @throws IOException if outZipStream is null or in case of read or write errors
	 */
	public void createBundle(final OutputStream outZipStream) throws IOException
	{
		if( null == outZipStream )
		{
		    throw new IOException("unexpected null input");
		}
		
		FileInputStream inStream = null;
		final ZipOutputStream outZippedStream = new ZipOutputStream(outZipStream);
		outZippedStream.setMethod(ZipOutputStream.DEFLATED); // alternative constant: ZipOutputStream.STORED
		try 
		{
			for (final File currFile : mFileList) 
			{
				inStream = new FileInputStream( currFile.getAbsolutePath() );
				outZippedStream.putNextEntry( new ZipEntry(currFile.getName()) );
				FileUtils.CopyStreams( inStream, outZippedStream );
				outZippedStream.closeEntry();
				inStream.close();
				inStream = null;
			} // end for each currFile
		} // end try
		finally 
		{
			if( null != inStream) 
			{
				inStream.close();
			}
			outZippedStream.close(); // this also closes the target stream
			clearTempFiles();
		}
	}
	
	/**
	 * Removes all temp files that are internally managed by this FileBundler.
	 * After this method is called, the internal list of temp files is cleared.
	 * However, the temp dir passed in the constructor will not be deleted.
	 */
	private void clearTempFiles()
	{
		for(final File currFile : mFileList)
		{
			currFile.delete();
		}
		mFileList.clear();
	}
}
