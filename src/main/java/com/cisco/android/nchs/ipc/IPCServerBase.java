package com.cisco.android.nchs.ipc;

import android.net.LocalSocket;

import com.cisco.android.nchs.codes.IOpcode;
import com.cisco.android.nchs.exception.NCHSClientInteractionFailedException;
import com.cisco.anyconnect.vpn.android.util.AppLog;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;

/**
 * What is a server - a mapping of opcodes to method calls.
 * 
 */
public abstract class IPCServerBase extends IPCServerThread {
	protected static final String ENTITY_NAME = "IPCServerBase";
	// 2 seconds
	protected static final int THREAD_WAIT_MILLIS = 2000;
	private final LinkedList<IPCInteractionThread> mWorkerThreads = new LinkedList<IPCInteractionThread>();
	
	
	protected IPCServerBase(String serverName, String sockAddr, IIPCServerCB callback) {
		super(serverName, sockAddr, callback);
	}
	@Override
	protected synchronized void cleanupServerResources() {
		/*
		 * Issue interrupt on all of the worker threads and clear the list.
		 */
		if (mWorkerThreads.size() !=0) {
			for (IPCInteractionThread thread : this.mWorkerThreads) {
				if (thread.isAlive()) {
					thread.interrupt();
					try {
						thread.join(THREAD_WAIT_MILLIS);
					} catch (InterruptedException e) {
						AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "interrupted during join for workerThread.", e);
					}
				}
			}
			this.mWorkerThreads.clear();
		}
	}
	
	// This must be synchronized or we will get a modification exception
	@Override
	protected synchronized void handleNewConnection(LocalSocket socket) {
		for (Iterator<IPCInteractionThread> it = mWorkerThreads.iterator(); it.hasNext();) {
			if (!it.next().isAlive()) {
				it.remove();
			}
		}
		IPCInteractionThread to = new IPCInteractionThread(socket, this);
		to.start();
		mWorkerThreads.add(to);
	}
	
	
	/**
	 * Call the method that maps to this operation code.
	 * 
	 * @param code
	 * @param args
	 * @param responseMessage OUT parameter - result code and return list encapsulated in this object.
	 */
	protected abstract void callServiceMethod(IOpcode code, ArrayList<ArgumentMapping> args,
			LocalSocket socket, IPCReturnMessage responseMessage) throws IOException, NCHSClientInteractionFailedException;
	
	
}
