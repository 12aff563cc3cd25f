package com.cisco.android.nchs.ipc;

import android.os.ParcelFileDescriptor;

import com.cisco.android.nchs.aidl.NCHSReturnCode;
import com.cisco.android.nchs.codes.NCHSArgumentTypeCode;
import com.cisco.anyconnect.vpn.android.util.AppLog;

import java.io.FileDescriptor;
import java.io.IOException;
import java.util.LinkedList;
import java.util.List;

public class IPCReturnMessage {
	private static final String ENTITY_NAME = "IPCReturnMessage";
	private NCHSReturnCode mCode;
	private LinkedList<ArgumentMapping> mArgs = new LinkedList<ArgumentMapping>();
	private ParcelFileDescriptor[] mFileDescriptors;
	private boolean mCloseFdsAfterSend;
	/**
	 * By default the return is a RESULT_OPERATION_ERROR return type with no arguments.
	 */
	public IPCReturnMessage() {
		mCode = NCHSReturnCode.RESULT_OPERATION_ERROR;
		mFileDescriptors = null;
		mCloseFdsAfterSend = false; 
		
	}
	
	/**
	 * Constructor using the specified code.
	 * @param code
	 */
	public IPCReturnMessage(NCHSReturnCode code) {
		mCode = code;
		mFileDescriptors = null;
		mCloseFdsAfterSend = false;
	}
	
	public FileDescriptor[] getFileDescriptors() {
		return getFDArray();
	}
	/**
	 * If set, the file descriptors of this return message are closed after it
	 * has been sent to the client. By default they are left open.
	 * @param close whether the return message should close fds after it is sent
	 */
	public void setCloseFdsAfterSend(boolean close) {
		this.mCloseFdsAfterSend = close;
	}
	
	public void onSendComplete() {
		if (mCloseFdsAfterSend) {
			if (hasFileDescriptorsForSend()) {
				for( ParcelFileDescriptor pfd : mFileDescriptors ) {
					try {
						pfd.close();
					} catch (IOException e) {
						AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "ioexception closing fd: " + pfd.toString(), e);
					}
				}
				mFileDescriptors = null;
			}
		}
	}
	
	private FileDescriptor[] getFDArray() {
		FileDescriptor[] fds = new FileDescriptor[mFileDescriptors.length];
		for (int i = 0; i < mFileDescriptors.length; ++i) {
			fds[i] = mFileDescriptors[i].getFileDescriptor();
		}
		
		return fds;
	}
	
	public void setFileDesciptorsForSend(ParcelFileDescriptor[] fds) {
		this.mFileDescriptors = fds;
	}
	
	public boolean hasFileDescriptorsForSend() {
		return mFileDescriptors != null && mFileDescriptors.length > 0;
	}
	
	public List<ArgumentMapping> getArguments() {
		return mArgs;
	}
	public void clearArguments() {
		mArgs.clear();
	}
	// convenience methods
	public boolean addArgument(NCHSArgumentTypeCode type, Object data) {
		boolean rv = false;
		try {
			rv = this.mArgs.add(new ArgumentMapping(type, data));
		} catch (IllegalArgumentException iae) {
			rv = false;
		}
		return rv;
	}

	/**
	 * @param arg only adds the argument if it was successfully built
	 * @return true if the argument was successfully added, false otherwise
	 */
	public boolean addArgument(ArgumentMapping arg) {
		boolean rv = false;
		if (arg.isValid()) {
			rv = mArgs.add(arg);
		}
		return rv;
	}

	public NCHSReturnCode getCode() {
		return mCode;
	}
	
	public void setCode(NCHSReturnCode code) {
		this.mCode = code;
	}
}
