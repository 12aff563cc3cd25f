package com.cisco.anyconnect.vpn.android.io;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.webkit.MimeTypeMap;

import com.cisco.anyconnect.vpn.android.util.AppLog;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * 
 * Content Provider extension, created in order to open up read access
 * to internal app files, like .zip log archives. Because this
 * content provider runs in the context of our application, it can
 * access the app's files. When an attachment is given an uri from
 * this content provider, the receiving app can then open that attachment. 
 * 
 */
public class FileProvider extends ContentProvider
{
	private static final String ENTITY_NAME = "FileProvider";
	private static final String AUTHORITY = "com.cisco.anyconnect.vpn.android.io.fileprovider";
	private static final String CONTENT_TEXT =  "content://" + AUTHORITY;
	
	private static final String ALLOWED_FILE_PREFIX = "logs";
	private static final String ALLOWED_FILE_SUFFIX = ".zip";
	
    public FileProvider() {
    }
    
    /**
	 *
	 * Abstract a .zip log file location into a fabricated content uri, with our
	 * Content Provider authority prefix in front
	 *
	 * @param fileWithPath
	 *            absolute filename with path
	 */
	public static Uri GetUriForFile(final String fileWithPath)
	{
		return Uri.parse(CONTENT_TEXT + fileWithPath );
	}

    /* (non-Javadoc)
     * @see android.content.ContentProvider#delete(android.net.Uri, java.lang.String, java.lang.String[])
     */
    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) 
    {
    	return 0;
    }
  
   /* (non-Javadoc)
    * @see android.content.ContentProvider#getType(android.net.Uri)
    */
   @Override
   public String getType(Uri uri)
   {
	   String intent = null;
	   if (isAllowedUri(uri))
	   {
		  String myUri = uri.toString(); 
	      String extension = MimeTypeMap.getFileExtensionFromUrl(myUri);
	      if ((null != extension) && (extension.length() != 0))
	      {
	    	  // Returns null if no mime type registered for extension.
	         intent = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
	         
	         if (null == intent)
	         {
	        	 AppLog.logDebugMessage(AppLog.Severity.DBG_INFO, 
	        			 				FileProvider.ENTITY_NAME,
	        			                "no mimetypes registered for uri=" + myUri
	        			               );	        	
	         }
	         else AppLog.logDebugBuildDebugMessage(AppLog.Severity.DBG_TRACE, 
	        			 				FileProvider.ENTITY_NAME,
	        			                "got mimetype=" + intent + " for URI=" + myUri
	        			                );
	      }
	      else 
	      {
	    	  AppLog.logDebugMessage(AppLog.Severity.DBG_INFO, 
		        			 		FileProvider.ENTITY_NAME,
		        			             "no extension for uri=" + myUri
		        			             );
	      }
	   }
       return intent;
   }
 
   /* (non-Javadoc)
    * @see android.content.ContentProvider#insert(android.net.Uri, android.content.ContentValues)
    */
   @Override
   public Uri insert(Uri uri, ContentValues values) 
   {
      return null;
   }
 
   /* (non-Javadoc)
    * @see android.content.ContentProvider#onCreate()
    */
   @Override
   public boolean onCreate() 
   {
      return true;
   }
 
   /* (non-Javadoc)
    * @see android.content.ContentProvider#query(android.net.Uri, java.lang.String[], java.lang.String, java.lang.String[], java.lang.String)
    */
   @Override
   public Cursor 	query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder)
   {
	   if (false == isAllowedUri(uri))
	   {
		   throw new RuntimeException("Uri Not Allowed!");
	   }
	   
	   final String filePath = uri.getPath();
	   
	   if ((null == projection) || (0 == projection.length))
	   {
		   projection = new String[] 
		         {
				      android.provider.MediaStore.MediaColumns.DATA,
				      android.provider.MediaStore.MediaColumns.MIME_TYPE,
				      android.provider.MediaStore.MediaColumns.DISPLAY_NAME,
				      android.provider.MediaStore.MediaColumns.SIZE
		         };
	   }
	   
	   final MatrixCursor cursor = new MatrixCursor(projection);
	   final MatrixCursor.RowBuilder row = cursor.newRow();
	   
	   // parse the file name
	   final int separatorIndex = filePath.lastIndexOf(File.separatorChar)+1;
	   
	   if (separatorIndex >= filePath.length())
	   {
		   throw new RuntimeException("No file name specified: " + filePath);
	   }
	   
	   final String fileName;
	   if (separatorIndex > 0) 
	   {
		   fileName = filePath.substring(separatorIndex);
	   } 
	   else 
	   {
		   fileName = filePath;
	   }	   
	   
	   final String mimeType = getType(uri);	   
	   
	   long fileSize = -1;
	   final File targetFile = new File(filePath);	 
	   if (targetFile.exists() && targetFile.isFile())
	   {
		   fileSize = targetFile.length();
	   }
	   
	   for (final String col : projection) 
	   {
           if (col.equals(android.provider.MediaStore.MediaColumns.DATA))
           {
             row.add(filePath);
           }
           else 
           if (col.equals(android.provider.MediaStore.MediaColumns.MIME_TYPE))
           {
               row.add(mimeType);
           }
           else 
           if (col.equals(android.provider.MediaStore.MediaColumns.DISPLAY_NAME) )
           {
               row.add(fileName);
           }
           else
           if (col.equals(android.provider.MediaStore.MediaColumns.SIZE))
           {
        	   if (fileSize >= 0)
        	   {
        		   row.add(Long.valueOf(fileSize));
        	   }
        	   else
        	   {
        		   row.add(null);
        	   }
           }
           else
           {
        	   row.add(null);
           }
	   }
	   
	   AppLog.logDebugBuildDebugMessage(AppLog.Severity.DBG_INFO, 
	        			 				FileProvider.ENTITY_NAME,
	        			                "got " + cursor.getCount() + " rows with "
	        			                + cursor.getColumnCount() + " columns"
	        			                );
      return cursor;
   }
 
   /**
    * 
    * Check validity of the uri, and only provide access to files whose
    * name starts with the allowed prefix and ends with the allowed suffix.
    * 
    * @param uri request for contentProvider
    * @return true iff this content provider can support the uri
    */
   private boolean isAllowedUri(Uri uri)
   {
	   boolean isAllowed = false;
	   
	   if ( null == uri || null == uri.toString() || uri.toString().length() == 0)
	   {
		   AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, 
  			 			              FileProvider.ENTITY_NAME,
  			                          "null or empty uri provided" 
  			                         );		   
	   }
	   
	   
	   else if (false == uri.toString().startsWith(CONTENT_TEXT))
	   {	
		   AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, 
 			 			              FileProvider.ENTITY_NAME,
 			                          "Unsupported uri: " + uri.toString() 
 			                         );		   
	   }
	   else
	   {
		   // check the file path is not somehow malformed
		   String filePath = uri.getPath();
		   
		   if (null == filePath)
		   {
			   AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, 
	 			                       FileProvider.ENTITY_NAME,
	 			                       "null uri path"  
	 			                      );	
		   }
		   else
		   {
			   final String[] chunks = filePath.split("/");
			   
			   final String name = chunks[chunks.length-1];
			   
			   if (true == isAllowedName(name) &&
				   true == isAllowedName(getResolvedFileName(filePath)))
			   {
				   isAllowed = true;
			   }
			   else AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, 
			                              FileProvider.ENTITY_NAME,
			                              "illegal request for " + filePath
			                             );
		   }	   
	   }

	   return isAllowed;
   }

   private static boolean isAllowedName(final String name)
   {
	   final String lowerName = name.toLowerCase();
	   return lowerName.startsWith(ALLOWED_FILE_PREFIX) && lowerName.endsWith(ALLOWED_FILE_SUFFIX);
   }

   private static String getResolvedFileName(final String filePath)
   {
	   try
	   {
		   return new File(filePath).getCanonicalFile().getName();
	   }
	   catch (IOException e)
	   {
		   return "";
	   }
   }
   
   /* (non-Javadoc)
    * @see android.content.ContentProvider#update(android.net.Uri, android.content.ContentValues, java.lang.String, java.lang.String[])
    */
   @Override
   public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs)
   {
      return 0;
   }
 
   /* (non-Javadoc)
    * @see android.content.ContentProvider#openFile(android.net.Uri, java.lang.String)
    */
   @Override
   public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException
   {
      if (false == isAllowedUri(uri)) 
      {
          throw new FileNotFoundException("Uri Not Allowed!");
      }

      AppLog.logDebugMessage(AppLog.Severity.DBG_INFO, 
  			                 FileProvider.ENTITY_NAME,
  			                 "opening URI=" + uri.toString()
  			                );
      // files are always opened read-only, regardless of the requested mode
      int imode = ParcelFileDescriptor.MODE_READ_ONLY;
      
      final File targetFile;
      try
      {
          targetFile = new File(uri.getPath()).getCanonicalFile();
      }
      catch (IOException e)
      {
          throw new FileNotFoundException("Uri Not Allowed!");
      }
      if (false == isAllowedName(targetFile.getName()))
      {
          throw new FileNotFoundException("Uri Not Allowed!");
      }

  	  final ParcelFileDescriptor pfd = ParcelFileDescriptor.open(targetFile, imode);
   
      return pfd;
   }
}
