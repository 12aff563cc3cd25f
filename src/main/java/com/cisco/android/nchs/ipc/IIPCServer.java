package com.cisco.android.nchs.ipc;

/**
 * This interface defines the minimal functionality which to be provided
 * for anything which wants to be set up as an IPC Server in the NCHS service.
 * 
 *
 */
public interface IIPCServer
{
	/**
	 * This interface is used to notify the creator of the server
	 * that the server has started.
	 */
	public static interface IIPCServerCB
	{
		/**
		 * Callback the creator passes to the server's constructor, as IPCBroadcastServerBase
		 * forwards it to IPCServerThread, so the creator learns when the server has started.
		 */
		public void onIPCServerStarted();
	}
	
	/**
	 * This method will cause the server to stop accepting new connections and ideally
	 * clean up all currently created threads.
	 */
	public void shutdownServer();
	
	/**
	 * Thread accessor, used to decouple where this thread
	 * is running from the actual running of the thread. This gives the caller
	 * control of whether or not to spawn new threads for the server, or to use
	 * its own thread for the server call (e.g. the main thread).
	 */
	public void run();
	
	/**
	 * Thread accessor, used to decouple where this thread
	 * is running from the actual running of the thread. This gives the caller
	 * control of whether or not to spawn new threads for the server, or to use
	 * its own thread for the server call (e.g. the main thread). The behavior
	 * of using start and then calling it from somewhere else is undefined.
	 */
	public void start();
	
	/**
	 * Interrupt accessor, used to interrupt whatever state
	 * the server is currently in.
	 */
	public void interrupt();
	
	/**
	 * Join accessor, used to join the IPC server thread
	 * after it has stopped with a timeout in milliseconds. 
	 * 
	 * @param timeout a timeout value in milliseconds
	 * @throws InterruptedException If another thread has interrupted the current thread. The interrupted status of the current thread is cleared when this exception is thrown.
	 */
	public void join(long timeout) throws InterruptedException;
	
	/**
	 * In the case when the Client logic ends up being executed in the same thread context as the
	 * server itself, the logic will not be able to call join() to wait for the result of the command
	 * the client requested. When client commands come in this interface should be checked to see
	 * if it is client logic who is utilizing this IPC server. This way during a request, the 
	 * server will return from whatever it is blocking in, complete the request (which can
	 * alter the state of whatever is going on in this IPC server thread), determine if it should
	 * be shutdown, and then signal the requested action has been completed by calling this method.
	 * 
	 * @param success If the requested action (startup, shutdown) was successfully executed
	 */
	public void signalRequestedOperationCompleted(boolean success);
}
