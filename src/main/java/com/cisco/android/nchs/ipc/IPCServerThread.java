package com.cisco.android.nchs.ipc;

import android.net.LocalServerSocket;
import android.net.LocalSocket;
import android.net.LocalSocketAddress;

import com.cisco.android.nchs.aidl.NCHSReturnCode;
import com.cisco.android.nchs.codes.IOpcode;
import com.cisco.anyconnect.vpn.android.util.AppLog;

import java.io.IOException;

/**
 * Sets up a server listening on the specified socket address.
 * 
 * 
 */
public abstract class IPCServerThread extends Thread implements IIPCServer {
	protected static final String ENTITY_NAME = "IPCServerThread";
	/*
	 * callback to the service that is implementing this server.
	 */
	private final IIPCServerCB mCallback;
	/**
	 * Object to synchronize on while waiting for a requested operation to complete.
	 */
	private final Object mRequestedOperationLock = new Object();
	/**
	 * Boolean flag to hold the status of the operation after completion.
	 */
	protected boolean mRequestedOperationCompletedSuccessfully;
	/** Set by a signal until a wait takes it, so a signal given before the wait is not lost. */
	private boolean mRequestedOperationSignalled;

	
	protected Object getLockObject() {
		return mRequestedOperationLock;
	}

	@Override
	public void signalRequestedOperationCompleted(boolean success) {
		synchronized (mRequestedOperationLock) {
			mRequestedOperationCompletedSuccessfully = success;
			mRequestedOperationSignalled = true;
			mRequestedOperationLock.notify();
		}
	}

	/**
	 * Waits on the mRequestedOperationLock object monitor until the requested
	 * operation is signalled as completed.
	 * 
	 * @return the result code of the requested operation.
	 */
	protected NCHSReturnCode waitForRequestedEvent() {
		AppLog.logDebugMessage(AppLog.Severity.DBG_INFO, ENTITY_NAME,"waiting for requested operation to occur...");
		try {
			synchronized (mRequestedOperationLock) {
				while (!mRequestedOperationSignalled) {
					mRequestedOperationLock.wait();
				}
				mRequestedOperationSignalled = false;
			}
		} catch (InterruptedException e) {
			AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME,"InterruptedException while waiting for package operation to complete");
			return NCHSReturnCode.RESULT_OPERATION_ERROR;
		}
		boolean success;
		synchronized (mRequestedOperationLock) {
			AppLog.logDebugMessage(AppLog.Severity.DBG_INFO, ENTITY_NAME,"checking flag");
			success = mRequestedOperationCompletedSuccessfully;
			mRequestedOperationCompletedSuccessfully = false;
		}
		return (success) ? NCHSReturnCode.RESULT_OPERATION_COMPLETED : NCHSReturnCode.RESULT_OPERATION_FAILED;
	}

	/**
	 * Close the server socket, then connect to it so a blocked accept() call
	 * returns.
	 */
	@Override
	public synchronized void shutdownServer() {
		AppLog.logDebugMessage(AppLog.Severity.DBG_INFO, ENTITY_NAME, "Shutting down server.");
		this.setQuitFlag(true);
		try {
			if (mServerSocket != null) {
				mServerSocket.close();
			}
		} catch (IOException e) {
			AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "Unexpected IOException while shutting server down", e);
		} finally {
			mServerSocket = null;
			connectToServerSocket();
		}
		AppLog.logDebugMessage(AppLog.Severity.DBG_INFO, ENTITY_NAME, "server shutdown");
	}
	
	/**
	 * For this to work, the blocked accept() call on the ServerSocket must have its accept() call
	 * unBlock by recving a connection. So we send a connection, then close it again.
	 */
	protected void connectToServerSocket() {
		LocalSocket s = new LocalSocket();
		try {
			s.connect(new LocalSocketAddress(mSockAddr, LocalSocketAddress.Namespace.ABSTRACT));
			// immediately close the socket, and let accept() handle it
			s.close();
		} catch (IOException e) {
			// nothing listening on the socket, so there is nothing to unblock
			try {
				s.close();
			} catch (IOException e1) {
				// the socket could not be closed, nothing more to do
			}
		}
	}
	/**
	 * The socket to listen on.
	 */
	private final String mSockAddr;
	/**
	 * The name of the server.
	 */
	private final String mServerName;

	protected synchronized boolean getQuitFlag() {
		return mQuit;
	}

	protected synchronized void setQuitFlag(boolean quit) {
		this.mQuit = quit;
	}

	/**
	 * Whether or not the thread is ready to quit.
	 */
	protected boolean mQuit;
	/**
	 * The server socket to create.
	 */
	protected LocalServerSocket mServerSocket;

	protected IPCServerThread(String serverName, String sockAddr, IIPCServerCB callback) {
		this.mServerName = serverName;
		this.mSockAddr = sockAddr;
		mRequestedOperationCompletedSuccessfully = false;
		this.mCallback = callback;
	}

	/**
	 * Setup the local server socket.
	 */
	@Override
	public void run() {
		setQuitFlag(false);

		AppLog.logDebugMessage(AppLog.Severity.DBG_INFO, ENTITY_NAME, mServerName + ": starting listening on socket="
				+ this.mSockAddr);
		// try statement to catch any ioexceptions with the socket
		try {
			if (this.mServerSocket == null) {
				this.mServerSocket = new LocalServerSocket(this.mSockAddr);
			}
	
		} catch (IOException e) {
			AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, mServerName + ": IOException occured while creating localserversocket, attempting to clear socket and try again");
			connectToServerSocket();
			try {
				this.mServerSocket = new LocalServerSocket(this.mSockAddr);
			} catch (IOException e1) {
				AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, mServerName + ": IOException occured while creating local server socket=" + mSockAddr, e1);
				return;
			}
		}

		// signal the callback that the server is now ready.
		this.mCallback.onIPCServerStarted();
		// just listen on the socket until we're told to hang up
		while (!getQuitFlag()) {
			// shutdownServer() connects to the socket so that accept() returns;
			// the quit flag is checked again once it has returned
			try {
				if (mServerSocket == null) {
					AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, mServerName + ": ServerSocket was null BEFORE accept() call, exiting");
					break;
				} else {
					LocalSocket socket = mServerSocket.accept();
					if (!getQuitFlag()) {
						this.handleNewConnection(socket);
					} else {
						AppLog.logDebugMessage(AppLog.Severity.DBG_INFO, ENTITY_NAME, mServerName + ": quit requested after accept call returned, quitting.");
						break;
					}
				}
			} catch (IOException e) {
				// log the error and stop listening
				AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, mServerName + ": IOException during accept of localsocket", e);
				break;
			}
		}
		cleanupServerResources();
		AppLog.logDebugMessage(AppLog.Severity.DBG_INFO, ENTITY_NAME, "closing " + mServerName + " listening socket=" + this.mSockAddr);
	}

	/**
	 * Cleanup all server specific (subclass) resources.
	 */
	protected abstract void cleanupServerResources();

	/**
	 * Handles a new connection to the server socket. Effectively this gives the
	 * signal to create an interactionthread for the socket.
	 * 
	 * @param socket the socket to interact with.
	 */
	protected abstract void handleNewConnection(LocalSocket socket);

	/**
	 * Creates a new OpCode Interface.
	 * @param opCode the opCode to bind.
	 * @return the new OpCode Interface.
	 */
	protected abstract IOpcode getNewOpCodeInterface(byte opCode);
	
	public String getServerName() {
		return mServerName;
	}
}
