package com.cisco.android.nchs.ipc;

import android.net.LocalSocket;

import com.cisco.android.nchs.aidl.NCHSReturnCode;
import com.cisco.android.nchs.codes.IOpcode;
import com.cisco.android.nchs.exception.NCHSClientInteractionFailedException;
import com.cisco.android.nchs.exception.NCHSDisconnectCommandReceivedException;
import com.cisco.anyconnect.vpn.android.util.AppLog;

import java.io.FileDescriptor;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.SocketException;
import java.util.ArrayList;

/**
 * A simple interaction for the client with the server.
 * 
 */
public class IPCInteractionThread extends Thread {
	private static final String ENTITY_NAME = "IPCInteractionThread";
	// hold the name of the last opCode issued
	private String mLastOpcodeName = "nothing";
	// only wait 10 seconds for the message to be completed once we've read the opCode
	private final static int UNFINISHED_MESSAGE_TIMEOUT_MILLIS = 10000;
	// A timeout of 0 is interpreted as an infinite timeout
	private final static int NO_TIMEOUT = 0;
	private LocalSocket mSocket;
	private boolean mQuit;
	private IPCServerBase mServer;
	private final String mName;
	
	
	
	/**
	 * Create an interaction thread.
	 * @param socket the accepted socket from <code>LocalServerSocket.accept()</code>
	 */
	public IPCInteractionThread(LocalSocket socket, IPCServerBase server) {
		this.mSocket = socket;
		this.mQuit = false;
		this.mServer = server;
		this.mName = server.getServerName();
	}
	
	/**
	 * Request that this thread stop before handling the next client message.
	 */
	public synchronized void shutdownThread() {
		this.mQuit = true;
	}
	
	@Override
	public void run() {
		boolean bClientInteractionFailureOcurred = false;
		while (true) {
			synchronized (this) {
				if (mQuit) {
					break;
				}
			}
			IPCReturnMessage message;
			// read the contents
			try {
				message = handleClientInteraction(mSocket);
			} catch (IOException e) {
				AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, this.mName + ": IOException occured during socket Interaction, exiting", e);
				break;
			} catch (NCHSClientInteractionFailedException e) {
				AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, this.mName + ": NCHSClientInteractionException. ", e);
				message = e.getSocketIPCMessage();
				bClientInteractionFailureOcurred = true;
			} catch (NCHSDisconnectCommandReceivedException e) {
				IOpcode code = e.getCode();
				if(code.validateCode()) {
					AppLog.logDebugBuildDebugMessage(AppLog.Severity.DBG_TRACE, ENTITY_NAME, this.mName + ": Client passed disconnect command, code: " + (int) code.getCode() + ", name: " + code.getName());
				}
				
				break;
			} catch (Exception e) {
				//catch-all for other exceptions (like illegal state exceptions)
				AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, this.mName + ": General Exception occured, telling client ", e);
				message = new IPCReturnMessage(NCHSReturnCode.RESULT_OPERATION_ERROR);
			}

			if (message != null) {
				AppLog.logDebugBuildDebugMessage(AppLog.Severity.DBG_TRACE, ENTITY_NAME, this.mName + ": responding to client");
			} else {
				AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, this.mName + ": No message specified to relay to client, exiting interaction");
				break;
			}
			
			try {
				respondToClient(mSocket, message);
				if (bClientInteractionFailureOcurred) {
					// the client has been told about the failure - drop the connection
					AppLog.logDebugMessage(AppLog.Severity.DBG_INFO, ENTITY_NAME, this.mName + ": Due to client interaction failure, dropping client: " + mSocket.toString());
					break;
				}
					
			} catch (IOException e) {
				AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, this.mName + ": IOException occurred while responding to client, closing socket", e);
				break;
			} catch (Exception e) {
				AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, this.mName + ": General Exception occurred in responding to client, closing connection", e);
				break;
			}
		}
		try {
			mSocket.close();
		} catch (IOException e) {
			AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, this.mName + ": Could not interact with client (accept or close failed)", e);
		}
	}
	
	/**
	 * Handle the message sent by a client - this does the work of the interaction thread
	 * @return The message to return to the client.
	 */
	private IPCReturnMessage handleClientInteraction(LocalSocket socket) 
		throws IOException, NCHSClientInteractionFailedException, NCHSDisconnectCommandReceivedException
	{
		IPCReturnMessage rv = new IPCReturnMessage(NCHSReturnCode.RESULT_OPERATION_ERROR);
		InputStream clientStream = socket.getInputStream();
		if (clientStream == null) {
			throw new SocketException(this.mName + ": inputStream could not be retrieved from socket");
		}
		//block on the opCode being sent, with no timeout.
		socket.setSoTimeout(NO_TIMEOUT);
		int opCodeByte = clientStream.read();
		if (-1 == opCodeByte) {
			throw new SocketException(this.mName + ": end of stream reached while reading opCode after " + this.mLastOpcodeName);
		}

		
		//after we've read the opCode the rest of the message must arrive within the timeout
		socket.setSoTimeout(UNFINISHED_MESSAGE_TIMEOUT_MILLIS);
		
		//perform the opcode specific action
		IOpcode code = mServer.getNewOpCodeInterface((byte) opCodeByte);
		if (!code.validateCode()) {
			throw new NCHSClientInteractionFailedException(rv, this.mName + ": invalid OpCode passed: " + opCodeByte);
		}
		this.mLastOpcodeName = code.getName();
		
		if (code.shouldDisconnect()) {
			throw new NCHSDisconnectCommandReceivedException(code);
		}
		// parse the arguments
		ArrayList<ArgumentMapping> args = IPCHelpers.parseArgsFromClientInputStream(clientStream, rv);
		if (args == null) {
			throw new NCHSClientInteractionFailedException(rv, this.mName +  ": could not parse the arguments from client stream");
		}
		
		// now make sure they verify
		if (!code.validateArguments(args)) {
			throw new NCHSClientInteractionFailedException(rv, this.mName +  ": arguments were invalid");
		}
		
		
		//call the specificMethod in the sub class.
		this.mServer.callServiceMethod(code, args, this.mSocket, rv);
		
		
		return rv;
	}

	/**
	 * Respond to the client with the specified return message
	 * @param socket socket to send return message on.
	 * @param returnMessage message to send to the client.
	 * @throws IOException
	 */
	private void respondToClient(LocalSocket socket, IPCReturnMessage returnMessage)
		throws IOException
	{
		OutputStream out = socket.getOutputStream();
		
		if (returnMessage.hasFileDescriptorsForSend()) {
			//set the fileDescriptors to return
			socket.setFileDescriptorsForSend(returnMessage.getFileDescriptors());	
		}
		
		//send 1 byte of return code
		out.write(returnMessage.getCode().getCode());
		
		if (returnMessage.hasFileDescriptorsForSend()) {
			//clear the fileDescriptors to return
			socket.setFileDescriptorsForSend(new FileDescriptor[0]);
		}
		
		if (returnMessage.getArguments() != null && returnMessage.getArguments().size() >= 1) {
			byte[] nArgs = IPCHelpers.shortToByteArray( (short) returnMessage.getArguments().size() );
			//send 1 short n representing the number of arguments
			out.write(nArgs);
			//send each argument's data in order
			for (ArgumentMapping map : returnMessage.getArguments()) {
				out.write(map.getSerializedData());
			}
		} else {
			byte[] zero = IPCHelpers.shortToByteArray( (short) 0 );
			out.write(zero);
			// no arguments otherwise
		}
		
		out.flush();
		returnMessage.onSendComplete();
		
	}
}
