package com.cisco.android.nchs.exception;

import com.cisco.android.nchs.ipc.IPCReturnMessage;

/**
 * This exception should be thrown when the response from a client
 * does not match what is expected.
 * 
 */
public class NCHSClientInteractionFailedException extends Exception
{
	private static final long serialVersionUID = 1L;
	
	/**
	 * Reply message for the catcher to send back over the socket. It is stored exactly as passed,
	 * so it may be null.
	 */
	private IPCReturnMessage mSocketIPCMessage;

	/**
	 * This exception is used to indicate some part of the translation of a server/client
	 * socket to a script failed, and the generic/default message explaining that is 
	 * sufficient to get across the gravity of the situation.
	 * 
	 * @param msg The IPCMessage which caused the exception, and will be populated
	 * with the appropriate error information
	 */
	public NCHSClientInteractionFailedException(IPCReturnMessage msg)
    {
		// Fixed detail message used when the caller gives none; getMessage() returns this text.
		super("NCHS Client Interaction did not complete successfully");
		mSocketIPCMessage = msg;
    }

	/**
	 * This exception is used to indicate some part of the translation of a server/client
	 * socket to a script failed.
	 * 
	 * @param msg The IPCMessage which caused the exception, and will be populated
	 * with the appropriate error information
	 * @param message A detail message to go with the exception. A call to getMessage()
	 * will return this message.
	 */
	public NCHSClientInteractionFailedException(IPCReturnMessage msg, String message)
    {
		super(message);
		mSocketIPCMessage = msg;
	}
	
	/**
	 * Returns the message passed in the constructor to be sent back via the socket
	 * 
	 * @return A message which can be sent back
	 */
	public IPCReturnMessage getSocketIPCMessage()
	{
		return mSocketIPCMessage;
	}
}
