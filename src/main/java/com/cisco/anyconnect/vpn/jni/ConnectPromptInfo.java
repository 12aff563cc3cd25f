package com.cisco.anyconnect.vpn.jni;

/** ConnectPromptInfo contains all the relevant information for a connection prompt
 *  and provides a vessel for reporting along the user input information. */
public class ConnectPromptInfo {

	/** Possible connection prompts */
	public enum ConnectPromptType {
		CERTIFICATE,
		CREDENTIALS,
		PROXY,
		MANUAL_IMPORT_PKCS12,
		STATUS
	}
	
	public PromptEntry[] entries;
	public ConnectPromptType type; /**< Prompt type */
	public boolean isCancelled; /**< Whether the prompt was cancelled */
	
	/**  Prompt string or status message to display  */
	public String message;
	/**  Whether the prompt is empty  */
	public boolean isEmpty;
	/**  If present, the connect button should instead be labeled with this name */
	public String submitButtonName;

	/**
	* Only ever used for Credentials prompts.  Indicates if the current user credentials
	* are invalid due to a passwod expired or other error.
	*/
	public boolean hasAuthenticationError;
	
	/**
	* Only ever used for Credential prompts.  If true (and useEnrollmentCA) indicates
	* that there is a Certificate Enrollment required for the connection.
	* That is there is a registered CA
	*/
	public boolean hasEnrollmentCA;
	
	/**
	* Only ever present on Credential prompts.
	* Indicates if the hasEnrollmentCA field is true,  that the user has opted to
	* enroll the certificate.  If not then the user has elected to cancel the certificate enrollment.
	*/
	public boolean useEnrollmentCA;

	/** Returns string representation of this prompt */
	public String toString() {
	
	    // entries must be non-null here. An empty array adds nothing after the header fields.
	    String returnStr = "ConnectPromptInfo:\ntype: " +  type +
	                       "\nmessage: " + message +
	                       "\nhasEnrollmentCA: " + hasEnrollmentCA +
	                       "\nuseEnrollmentCA: " + useEnrollmentCA;
	
		for(int i = 0; i < entries.length; i++) {
		    // Each entry's text follows the previous text with no separator added here.
		    returnStr += entries[i].toString();
		}
		return returnStr;
	}
}
