package com.cisco.android.nchs.exception;

import com.cisco.android.nchs.codes.IOpcode;

/**
 * This exception is used by the NCHSIPCProtocol to signal a 
 * Disconnet/Shutdown command was received from the clinet.
 *
 */
public class NCHSDisconnectCommandReceivedException extends Exception
{
    private static final long serialVersionUID = 1L;
	
	/**
	 * Opcode sent with the disconnect command. Catchers read it through getCode() to decide what
	 * happens to the VPN. Every constructor sets it, and null is not rejected.
	 */
	private IOpcode mCode;
	
	/**
	 * Simpel constructor to signal to callers they should initiate
	 * shutdown procedures
	 */
    public NCHSDisconnectCommandReceivedException(IOpcode exitCode)
    {
    	// No detail message reaches the superclass here, so getMessage() returns null for
    	// exceptions built this way.
    	mCode = exitCode;
    }
    
    /**
     * Constructs a new NCHSDisconnectCommanReceivedException with the specified detail message.
     * 
     * @param exitCode The exit code passed by the client, which determines what will happen to the
     * VPN
     * @param message A detail message to go with the exception. A call to getMessage()
     * will return this message.
     */
    public NCHSDisconnectCommandReceivedException(IOpcode exitCode, String message)
    {
    	super(message);
    	mCode = exitCode;
    }
    
    /**
     * Constructs a new NCHSDisconnectCommanReceivedException with the specified cause.
     * 
     * @param exitCode The exit code passed by the client, which determines what will happen to the
     * VPN
     * @param cause The original exception which caused this exception.
     */
    public NCHSDisconnectCommandReceivedException(IOpcode exitCode, Throwable cause)
    {
    	// With only a cause, the superclass builds the detail message from cause.toString() when
    	// the cause is not null.
    	super(cause);
    	mCode = exitCode;
    }
    
    /**
     * Constructs a new NCHSDisconnectCommanReceivedException with the specified detail message
     * and cause.
     * 
     * @param exitCode The exit code passed by the client, which determines what will happen to the
     * VPN
     * @param message A detail message to go with the exception. A call to getMessage()
     * will return this message.
     * @param cause The original exception which caused this exception.
     */
    public NCHSDisconnectCommandReceivedException(IOpcode exitCode, String message, Throwable cause)
    {
    	super(message, cause);
    	mCode = exitCode;
    }

    /**
     * Returns the code which was passed with the exit command.
     * 
     * @return The exit code
     */
	public IOpcode getCode()
	{
		return mCode;
	}
}
