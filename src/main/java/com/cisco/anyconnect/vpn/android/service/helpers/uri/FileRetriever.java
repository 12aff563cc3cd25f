/*
 * Reads the resource named by a location string and a scheme name into a byte array, with an
 * optional byte limit. getFile checks the scheme against SupportedURISchemes and dispatches it:
 * https goes through getHttps, which builds a TLS socket factory and hands it to getRemoteFile;
 * http and ftp go straight to getRemoteFile; file goes to getLocalFile. Failures surface as a
 * FileRetrieverException carrying a FileResultCode, and getFile collapses checked I/O and TLS
 * setup errors into failure_generic. getFileNameFromUrl and getFileLocationFromUri separately
 * derive a name or a filesystem path from the same location strings.
 */
package com.cisco.anyconnect.vpn.android.service.helpers.uri;

import android.content.Context;

import com.cisco.anyconnect.vpn.android.util.AppLog;
import com.cisco.anyconnect.vpn.android.util.AppLog.Severity;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;

public class FileRetriever  {
	    // Capture TAGs for logging purposes
	    private static final String ENTITY_NAME = "FileRetreiver";
	    
	    // Read buffer size
		private static final int mReadBufferSize = 2048;
		
		/**
		 * The constant names are lowercase so that valueOf(scheme.toLowerCase()) matches them;
		 * valueOf throws for an unknown name, which is why callers test isValid first.
		 */
		public static enum SupportedURISchemes {
			http,
			https,
			ftp,
			file;
			
			/**
			 * Case-insensitive match against each constant name; a null scheme matches none, since
			 * equalsIgnoreCase(null) is false.
			 */
			public static boolean isValid(String scheme) {
				
				for(SupportedURISchemes tmp : SupportedURISchemes.values()) {
					if(tmp.toString().equalsIgnoreCase(scheme)) {
						return true;
					}
				}
				
				return false;
			}
				
		}
		
		public static String getFileNameFromUrl(String location, String scheme) {
			String fileName = null;
			
			if(location == null) {
				AppLog.logDebugMessage(Severity.DBG_ERROR, ENTITY_NAME, "unexpected null URL passed to getFileNameFromUrl()");
			}
			else if(!SupportedURISchemes.isValid(scheme.toLowerCase())) {
				AppLog.logDebugMessage(Severity.DBG_ERROR, ENTITY_NAME, "unexpected uri scheme: " + scheme);
			}
			else {
				
				SupportedURISchemes uriScheme = SupportedURISchemes.valueOf(scheme.toLowerCase());
				switch(uriScheme) {			
			        case http:
			        case https:
			        case ftp:
						try {
							URL url = new URL(location);
							fileName = new File(url.getPath()).getName(); // a name, not the path
							// File("").getName() yields an empty string, which is turned into null
							// so callers test a single value.
							if(fileName == null || fileName.equals("")) {
								fileName = null;
							}
						} catch (MalformedURLException e) {
							AppLog.logDebugMessage(Severity.DBG_ERROR, ENTITY_NAME, "MalformedURLException thrown: ", e);
						}
						break;
			        case file:
			        	File file = new File(location);
			        	fileName = file.getName();
			        	break;
			        default:
			        	break;
				}
			}
			
			return fileName;
		}
		
		public static String getFileLocationFromUri(String location, SupportedURISchemes scheme) {
			String uri = location;
			switch(scheme) {			
		        case http:
		        case https:
		        case ftp:
		        	break;
		        case file:
		        	uri = location.replaceFirst("file:[/]*", "/");
		        	break;
		        default:
		        	break;
			}
			
			return uri;
		}
        
		/**
		 * A max_size above 0 caps the result in bytes; 0 or below means no cap. A
		 * FileRetrieverException thrown by a helper is not caught here and keeps its own code.
		 * Only IOException and TLS setup exceptions are logged and become failure_generic.
		 */
		public static byte[] getFile(String location, String scheme, Context context, IImportOperationCB callback, int max_size) throws FileRetrieverException
		{
			if((location == null) || (context == null) || (callback == null)) {
				AppLog.logDebugMessage(Severity.DBG_ERROR, ENTITY_NAME, "Null param(s) passed to getFile()");
				throw new FileRetrieverException(FileResultCode.failure_generic);
			}
			if(!SupportedURISchemes.isValid(scheme.toLowerCase())) {
				AppLog.logDebugMessage(Severity.DBG_ERROR, ENTITY_NAME, "unexpected uri scheme");
				throw new FileRetrieverException(FileResultCode.failure_generic);
			}
			
			// isValid has confirmed that the lowercased name matches a constant, so valueOf does
			// not throw here.
			SupportedURISchemes uriScheme = SupportedURISchemes.valueOf(scheme.toLowerCase());
			try {
				switch(uriScheme) {
				
                case https:
                	return getHttps(location, context, callback, max_size);
                case http:
                case ftp:
                	return getRemoteFile(location, max_size);
				case file:
		        	return getLocalFile(location, max_size);
		        default:
				    AppLog.logDebugMessage(Severity.DBG_ERROR, ENTITY_NAME, "URI scheme: '" + uriScheme.name().toString() + "' not supported.");
		        	break;
				}
			} 
			catch (IOException e) {
				AppLog.logDebugMessage(Severity.DBG_ERROR, ENTITY_NAME, "Failed to get " + location, e);
			} 
			catch (KeyManagementException e) {
				AppLog.logDebugMessage(Severity.DBG_ERROR, ENTITY_NAME, "Failed to set custom TrustManager, cannot get: " + location, e);
			} catch (NoSuchAlgorithmException e) {
				AppLog.logDebugMessage(Severity.DBG_ERROR, ENTITY_NAME, "No https protocol present on system, cannot get: " + location, e);
			}
			    
			// every failure ends in a generic error
			throw new FileRetrieverException(FileResultCode.failure_generic);
		}
		
		public static enum FileResultCode {
			failure_generic,
			failure_file_too_big,
			failure_file_not_found,
			failure_invalid_uri
		}
		
		public static class FileRetrieverException extends Exception {
			
			private static final long serialVersionUID = 1L;
			private FileResultCode mResult;			
			private String mDetailMessage;
						
            public FileRetrieverException(FileResultCode result){
            	mResult = result;
            }
            
            public FileRetrieverException(FileResultCode result, String detailMessage ){
            	mResult = result;
            	mDetailMessage = detailMessage;
            }
			
            /**
             * Returns only the detail string, which is null when the one-argument constructor was
             * used; the caller reads the failure kind from getResult.
             */
            @Override
            public String getMessage()  {
            	return mDetailMessage;
            }
            
            public FileResultCode getResult() {
            	return mResult;
            }
            
		}
		
		private static byte[] getRemoteFile(String uri, int max_size) throws IOException, FileRetrieverException {
			return getRemoteFile(uri, max_size, null);
		}
		
		/**
		 * With max_size above 0, the limit is enforced twice: first against the advertised
		 * Content-Length, then by counting bytes as they arrive, because that header may be absent
		 * or wrong. The factory is applied only when the connection is HTTPS.
		 */
		private static byte[] getRemoteFile(String uri, int max_size, SSLSocketFactory factory) throws IOException, FileRetrieverException {
			AppLog.logDebugBuildFunctionEntry(ENTITY_NAME, "getRemoteFile()");
			
			if(uri == null) {
				AppLog.logDebugMessage(Severity.DBG_ERROR, ENTITY_NAME, "uri param was null");
				throw new FileRetrieverException(FileResultCode.failure_generic);
			}
			
			URL url = new URL(uri);
			if(url.getHost().length() == 0) {
                AppLog.logDebugMessage(Severity.DBG_ERROR, ENTITY_NAME, "Invalid URL, " + uri + ", no host specified.");
                throw new IOException("Invalid URL, no host specified.");
            }
            
			URLConnection uc = url.openConnection();
			if(factory != null && uc instanceof HttpsURLConnection) {
				((HttpsURLConnection) uc).setSSLSocketFactory(factory);
			}
			
			boolean checkSize = false; 
			int file_size = -1;
			if(max_size > 0 ) {
				// calculations made based on file size if > 0
				checkSize = true;
			}
			
			if(checkSize) {
				try {
					// getContentLength returns -1 when the length is unknown, so the file_size > 0
					// test skips this early check and leaves it to the counting loop.
					file_size = uc.getContentLength();
					if((file_size > 0) && (file_size > max_size)) {
						// reported file size too large, return error
						AppLog.logDebugMessage(Severity.DBG_ERROR, ENTITY_NAME, "file size:" + file_size +" exceeded max size "+ max_size);
						throw new FileRetrieverException(FileResultCode.failure_file_too_big);
					}
				} catch (NullPointerException e) {
					AppLog.logDebugMessage(Severity.DBG_INFO, ENTITY_NAME, "Invalid URI specified");
					throw new FileRetrieverException(FileResultCode.failure_invalid_uri);
				}
			}

            InputStream in = null;
            ByteArrayOutputStream out = null;
            if(checkSize) {
            	// we are verifying file size while reading,
            	// so count the bytes actually read starting from 0
            	file_size = 0;
            }
           
            try {
            	in = new BufferedInputStream(uc.getInputStream());
            	out = new ByteArrayOutputStream();
                byte[] data = new byte[mReadBufferSize];
                
                int bytesRead = 0;
                while((bytesRead = in.read(data, 0, mReadBufferSize)) >= 0) {                   
                    out.write(data, 0, bytesRead);
                    
                    if(checkSize) {
                    	//determine size of buffer after each read
                    	file_size += bytesRead;
                        // The test is strictly greater, so a body of exactly max_size passes. With
                        // max_size 256000 and full 2048-byte reads, 125 reads reach exactly
                        // 256000, and the 126th makes 258048 and fails.
                        if(file_size > max_size) {
                    		//too large, return error
                    		AppLog.logDebugMessage(Severity.DBG_ERROR, ENTITY_NAME, "file size:" + file_size + " exceeded max size " + max_size);
                    		throw new FileRetrieverException(FileResultCode.failure_file_too_big);
                        }
                    }
                    
                }
                                
            } catch (FileNotFoundException e) {
                // HttpURLConnection throws FileNotFoundException from getInputStream for a 404
                // response, and that maps to failure_file_not_found.
                AppLog.logDebugMessage(Severity.DBG_INFO, ENTITY_NAME, "File Not Found");
                throw new FileRetrieverException(FileResultCode.failure_file_not_found);
            } catch (IOException e) {
                AppLog.logDebugMessage(Severity.DBG_INFO, ENTITY_NAME, "I/O Error");
                throw new FileRetrieverException(FileResultCode.failure_generic);
            } finally {
            	// Runs on every exit, including the too-big exception, which is not an IOException
            	// and so passes through the catches unchanged.
            	if (in != null) {
            		in.close();
            	}
            	if(out != null) {
            		out.close();
            	}
            }
            
            // Closing a ByteArrayOutputStream has no effect, so its bytes are still available
            // after the finally block.
            return out.toByteArray();
		}
		
		/**
		 * Builds a TLS context whose only TrustManager is a CustomTrustManager made from the
		 * context and callback, so that object decides whether the server's certificate chain is
		 * accepted. getRemoteFile then applies the resulting factory to the connection.
		 */
		private static byte[] getHttps(String uri, Context context, IImportOperationCB callback, int max_size) throws IOException, KeyManagementException, NoSuchAlgorithmException, FileRetrieverException {
			AppLog.logDebugBuildFunctionEntry(ENTITY_NAME, "getHttps()");
			
			if((uri == null) || (context == null) || (callback == null)) {
				AppLog.logDebugMessage(Severity.DBG_ERROR, ENTITY_NAME, "Null param(s) passed to getHttps");
				throw new FileRetrieverException(FileResultCode.failure_generic);
			}
			
			SSLContext sc = SSLContext.getInstance("TLS");
            sc.init(null, new TrustManager[]{new CustomTrustManager(context, callback)}, new java.security.SecureRandom());
            
            SSLSocketFactory factory;
            try {
            	factory = sc.getSocketFactory();
            }
            catch(IllegalArgumentException e)
            {
            	AppLog.logDebugMessage(Severity.DBG_ERROR, ENTITY_NAME, "No socket factory found", e);
            	throw new FileRetrieverException(FileResultCode.failure_generic);
            }
            
            return getRemoteFile(uri, max_size, factory);
		}
		
		/**
		 * Uses the path as given, with no file: prefix stripped. It checks a positive max_size
		 * once, against f.length() before reading, rather than counting bytes while reading as the
		 * remote path does.
		 */
		private static byte[] getLocalFile(String file, int max_size) throws IOException, FileRetrieverException {
			AppLog.logDebugBuildFunctionEntry(ENTITY_NAME, "getLocalFile()");
			
			if(file == null) {
				AppLog.logDebugMessage(Severity.DBG_ERROR, ENTITY_NAME, "file param was null");
				throw new FileRetrieverException(FileResultCode.failure_generic);
			}
			
			File f = new File(file);
			if(!f.exists()) {
				throw new FileRetrieverException(FileResultCode.failure_file_not_found);
			} else if((max_size > 0) && (f.length() > max_size)) {
				// a max_size of 0 indicates that we do NOT have a max size.
				// a max_size of > 0 means we only acquire the file if the file size does not exceed max_size.
				AppLog.logDebugMessage(Severity.DBG_ERROR, ENTITY_NAME, "file size:" + f.length() + " exceeded max size " + max_size);
				throw new FileRetrieverException(FileResultCode.failure_file_too_big);
			}
			// the file exists; get the bytes
			FileInputStream in = new FileInputStream(f);
            byte[] data = new byte[mReadBufferSize];
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            int bytesRead = 0;
            try {
                while((bytesRead = in.read(data, 0, mReadBufferSize)) >= 0) {
                    out.write(data, 0, bytesRead);
                }
            } finally {
                out.close();
                in.close();
            }
            return out.toByteArray();
		}
		
	}
