package com.cisco.android.nchs.ipc;

import com.cisco.android.nchs.codes.BroadcastOpcode;

/**
 * This interface is used for messages to be send to a bunch of clients
 * at once, where the logic of forming a byte array which can be put on the wire is hidden
 * behind the interface.
 * 
 *
 */
public interface IIPCBroadcastMessage
{
	/**
	 * Payload only. The broadcaster writes the opcode byte first and sends nothing when this
	 * returns null.
	 */
	public byte[] getMessageBytes();
	
	/**
	 * Its code becomes the first byte of every broadcast; a null opcode means nothing is sent.
	 */
	public BroadcastOpcode getOpCode();
}
