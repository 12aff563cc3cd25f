package com.cisco.android.filesignerlib;

/**
 * Checked exception raised for files that cannot be signed, such as unsupported names.
 */
public class CodeSignException extends Exception{
	/**
	 * Serialize unique tag
	 */
	public static final long serialVersionUID = 1L;

	/**
	 * Constructor with exception message 
	 */
	public CodeSignException(String message) {
		super(message);
	}
}
