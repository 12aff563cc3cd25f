package com.cisco.android.nchs.ipc;

import android.net.LocalServerSocket;
import android.net.LocalSocket;

import com.cisco.anyconnect.vpn.android.util.AppLog;

import java.io.IOException;
import java.io.OutputStream;
import java.util.LinkedList;

/**
 * This class is a base class for IPC protocols that don't communicate in a request response fashion;
 * rather they send messages to numerous clients connected in parallel. The main purpose of this 
 * class is to manage adding new clients and sending broadcast messages to them; the message
 * itself decides which bytes are put on the wire.
 * 
 *
 */
public abstract class IPCBroadcastServerBase extends IPCServerThread
{	
	protected static final String ENTITY_NAME = "IPCBroadcastServerBase";
	
	protected static final int SOCKET_TIMEOUT_MILLIS = 10000;
	/**
	 * Guarded by the instance lock: add, broadcast and cleanup all synchronize on this, so the
	 * list never changes while it is being iterated.
	 */
	private final LinkedList<LocalSocket> mClientSockets = new LinkedList<LocalSocket>();
	
	protected static final int THREAD_WAIT_MILLIS = 2000;
	protected boolean mQuit;
	
	protected LocalServerSocket mServerSocket;
	
	/**
	 * Base implementation of the LocalSocketServer which allows for 
	 * multiple clients to be added. It forces any new connections
	 * added to be safely added to the current list of clients connected.
	 * 
	 * @param tag The tag which signals the purpose of the IPCBroadcast server
	 * @param serverSocketName The name of the abstract UNIX socket to create
	 * the LocalServerSocket with.
	 */
	protected IPCBroadcastServerBase(String tag,
			String serverSocketName,
			IIPCServer.IIPCServerCB ipcCB)
	{
		super(tag, serverSocketName, ipcCB);
	}
	
	/**
	 * Closes all currently connected clients' sockets.
	 * 
	 * {@inheritDoc}
	 */
	@Override
	protected synchronized void cleanupServerResources()
	{
		//close each Client socket
		if (mClientSockets.size() != 0)
		{
			for (LocalSocket clientSocket : mClientSockets)
			{
				try 
				{
					// A failed close is logged and the loop goes on, so the remaining sockets are
					// still closed. The list is cleared afterwards either way.
					clientSocket.close();
				} 
				catch (IOException e) 
				{
					AppLog.logDebugMessage(
							AppLog.Severity.DBG_ERROR, 
							ENTITY_NAME, 
							"could not close client socket", 
							e);
				}
			}
			
			mClientSockets.clear();
		}
	}

	/**
	 * When a new connection comes in it will be added to the system to track
	 * who is connected, so that messages can be broadcasted to them easily.
	 * 
	 * {@inheritDoc}
	 */
	@Override
	protected void handleNewConnection(LocalSocket newClient)
	{
		AppLog.logDebugMessage(
				AppLog.Severity.DBG_INFO,
				ENTITY_NAME,
				"Adding new client to our broadcast list");
		
		synchronized(this)
		{
			mClientSockets.add(newClient);
		}
	}

	/**
	 * Broadcasts a message to the list of clients current connected to the IPC 
	 * server's Unix socket. The only requirements on the message are it returns
	 * a valid opcode, which will signal the client how the byte array should
	 * be processed at the client end. How the bytes are put onto the wire is up
	 * to the sub class of this message implementation.
	 * 
	 * Any clients whose streams throw an IOException will be removed, and are
	 * expected to perform cleanup work to reflect they have been disconnected
	 * from the local UNIX socket.
	 * 
	 * @param msg The message which will be sent to all clients
	 */
	public synchronized void broadcastMessageToClients(IIPCBroadcastMessage msg)
	{		
		LinkedList<LocalSocket> badSockets = new LinkedList<LocalSocket>();
		if (msg == null)
		{
			AppLog.logDebugMessage(
					AppLog.Severity.DBG_ERROR,
					ENTITY_NAME,
					"Caller passed a null message, not broadcasting");
		}
		else if (msg.getOpCode() == null)
		{
			AppLog.logDebugMessage(
					AppLog.Severity.DBG_ERROR,
					ENTITY_NAME,
					"Caller passed a message which returned a null opcode, not broadcasting");
		}
		else
		{
			byte[] bytesToSend = msg.getMessageBytes();
			if (bytesToSend == null)
			{
				AppLog.logDebugMessage(
						AppLog.Severity.DBG_ERROR,
						ENTITY_NAME,
						"Caller passed a message which returned a null payload, not broadcasting");
			}
			else
			{
				// The lock is held for the whole loop, so handleNewConnection waits until every
				// client has been written to.
				for (LocalSocket clientSocket : mClientSockets)
				{
					try
					{
						OutputStream outstream = clientSocket.getOutputStream();
						// write(int) keeps only the low 8 bits, so each client gets one opcode
						// byte followed by the payload.
						outstream.write(msg.getOpCode().getCode());
						outstream.write(bytesToSend);
						outstream.flush();
					}
					catch (IOException ioe)
					{
						AppLog.logDebugMessage(
								AppLog.Severity.DBG_ERROR,
								ENTITY_NAME,
								"IOException thrown when writing to socket, removing client socket from list");
						
						//Make hard reference to the client who was disconnsected,
						//and remove them from the list so we don't keep trying to write to them
						badSockets.add(clientSocket);
						try
						{
							clientSocket.close();
						}
						catch (IOException closeException)
						{
							AppLog.logDebugMessage(
									AppLog.Severity.DBG_ERROR,
									ENTITY_NAME,
									"could not close client socket",
									closeException);
						}
					}
				}
				
				mClientSockets.removeAll(badSockets);
			}
		}
	}
}
