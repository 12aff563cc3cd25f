/*
 * Turns decoded IPC requests from the local socket into calls on NetworkComponentHostService and
 * fills in the reply. The base class hands over an opcode, typed arguments, the socket and a
 * return message. callServiceMethod maps the opcode to an enum, reads the peer's credentials and
 * switches on the operation. It casts arguments by position, calls the matching service method and
 * stores the resulting code in the reply. The APK operations wait on the base class's
 * requested-event mechanism, so their reply carries the outcome of the wait rather than the
 * immediate status.
 */
package com.cisco.android.nchs;

import android.net.Credentials;
import android.net.LocalSocket;

import com.cisco.android.nchs.aidl.NCHSReturnCode;
import com.cisco.android.nchs.aidl.NCHSState;
import com.cisco.android.nchs.aidl.NCHSStateParcel;
import com.cisco.android.nchs.aidl.StringBuilderParcel;
import com.cisco.android.nchs.codes.IOpcode;
import com.cisco.android.nchs.codes.NCHSArgumentTypeCode;
import com.cisco.android.nchs.codes.NCHSOpcodeEnum;
import com.cisco.android.nchs.codes.NCHSOpcodeImpl;
import com.cisco.android.nchs.ipc.ArgumentMapping;
import com.cisco.android.nchs.ipc.IIPCServer;
import com.cisco.android.nchs.ipc.IPCReturnMessage;
import com.cisco.android.nchs.ipc.IPCServerBase;
import com.cisco.anyconnect.vpn.android.util.AppLog;

import java.io.IOException;
import java.util.ArrayList;

/**
 * This class extends IPCServerBase to provide concrete implementations
 * of callServiceMethod() and getNewOpCodeInterface().  These methods dispatch
 * requests received on the NCHS' IPC inteface to the appropriate internal NCHS
 * method.  Responses are then sent back to the caller via the NCHS' IPC channel.
 */
public class NCHSIPCServer extends IPCServerBase
{
	private static final String ENTITY_NAME = "NCHSIPCServer";	
	/**
	 * The service that receives every dispatched request; it is fixed for the life of the server.
	 */
	private final NetworkComponentHostService mService;
			 	
	public NCHSIPCServer(NetworkComponentHostService service, 
							String sockAddr, IIPCServer.IIPCServerCB callback)
	{
		super("NCHS", sockAddr, callback);
		mService = service;
	}
	
	/**
	 * Synchronized, so this instance handles one request at a time. The APK cases block inside
	 * waitForRequestedEvent while holding the lock, which holds back other requests until they
	 * finish.
	 */
	@Override
	protected synchronized void callServiceMethod( IOpcode iCode, ArrayList<ArgumentMapping> args,
			LocalSocket socket, IPCReturnMessage returnMessage) throws IOException
	{
		NCHSOpcodeEnum code = NCHSOpcodeEnum.getOpCodeForCode(iCode.getCode());
		NCHSReturnCode stat;
		
		AppLog.logDebugMessage(AppLog.Severity.DBG_TRACE, 
				ENTITY_NAME, "CallServiceMethod(): " 
				+ code.name() + " with " + args.size() + " arguments.");
		
		if(returnMessage == null)
			returnMessage = new IPCReturnMessage();
		else
			returnMessage.clearArguments();
		// Peer credentials come from the socket and go to every service call except
		// INSTALL_NETWORK_COMPONENT and SERVICE_READY.
		Credentials creds = socket.getPeerCredentials();
		// Starting value only; every branch below sets the reply code itself.
		stat = NCHSReturnCode.RESULT_OPERATION_ERROR;
				
		switch(code) 
		{
			case INSTALL_NETWORK_COMPONENT:

				// Arguments are cast purely by position; a request with fewer than four arguments
				// makes args.get throw IndexOutOfBoundsException, and wrong types throw
				// ClassCastException.
				stat = mService.installNetworkComponent(
									(String)args.get(0).getObjectData(),
									(String)args.get(1).getObjectData(),
									(String)args.get(2).getObjectData(),
									(Integer)args.get(3).getObjectData(),
									false
									);
				returnMessage.setCode(stat);
			break;
			
			case UNINSTALL_NETWORK_COMPONENT:
				stat = mService.uninstallNetworkComponent(
									creds,
									(String)args.get(0).getObjectData(),
									true,
									false
									);
				returnMessage.setCode(stat);
			break;
			
			case START_NATIVE_SERVICE:
				stat = mService.startNativeService(
						creds,
						(String)args.get(0).getObjectData(),
						(String)args.get(1).getObjectData(),
						false
						);
				returnMessage.setCode(stat);
			break;
			
			case STOP_NATIVE_SERVICE:
				stat = mService.stopNativeService(
						creds,
						(String)args.get(0).getObjectData(),
						(String)args.get(1).getObjectData(),
						false
						);
				returnMessage.setCode(stat);
			break;
			
			case IS_NATIVE_SERVICE_RUNNING:
				stat = mService.isNativeServiceRunning(
						creds, 
						(String)args.get(0).getObjectData(),
						(String)args.get(1).getObjectData(),
						false);
				returnMessage.setCode(stat);
			break;
			
			case IS_NETWORK_COMPONENT_INSTALLED:
				stat = mService.isNetworkComponentInstalled(
						creds,
					    (String)args.get(0).getObjectData(),
						false);
				
				returnMessage.setCode(stat);
			break;
			
			case SET_NETWORK_SERVICE_PROPERTY:
			{
				stat = mService.setNetworkComponentProperty(
						creds,
						(String)args.get(0).getObjectData(), 
					    (String)args.get(1).getObjectData(), 
						(String)args.get(2).getObjectData(), 
						false);
				returnMessage.setCode(stat);
			}
			break;
			
			case GET_NETWORK_SERVICE_PROPERTY:
			{
				// Receives the property value as an out-parameter filled by the service.
				StringBuilderParcel prop = new StringBuilderParcel();
				stat = mService.getNetworkComponentProperty(
						creds,
						(String)args.get(0).getObjectData(),
						(String)args.get(1).getObjectData(),
						prop, 
						false);
				
				// The return code is set in returnMessage.
				// The property data has to be explicitly added as an argument.
				if(prop != null &&
				  prop.getStringBuilder().length() > 0)
				{
					// Only a non-empty value becomes a STRING reply argument; an empty value
					// returns just the status code.
					if(!returnMessage.addArgument(NCHSArgumentTypeCode.STRING,
								prop.getStringBuilder().toString()))
					{
						AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, 
								ENTITY_NAME, "Failed to add property to argument list.  failing");
						// On failure, partial arguments are dropped and the code is forced to
						// error, which discards the service's status.
						returnMessage.clearArguments();
						returnMessage.setCode(NCHSReturnCode.RESULT_OPERATION_ERROR);
						break;						
					}
					returnMessage.setCode(stat);
				}
				else
					returnMessage.setCode(stat);
			}
			break;
			
			case INSTALL_APPLICATION_APK:
			{
				String[] installAPKArgs = new String[] {(String) args.get(0).getObjectData(),
						(String) args.get(1).getObjectData(),};
				stat = mService.installApplicationAPK(creds,
						                              installAPKArgs[0],
						                              installAPKArgs[1],
						                              false);
				// If the service doesn't report the start as completed, a failed completion is
				// signalled first. The wait below then reports that failure through the same path
				// as a real completion event.
				if (NCHSReturnCode.RESULT_OPERATION_COMPLETED != stat)
				{
					signalRequestedOperationCompleted(false);
				}
				
				// The reply carries the event outcome; the immediate status is overwritten.
				stat = waitForRequestedEvent();
				returnMessage.setCode(stat); 
			}
			break;
			
			case UNINSTALL_APPLICATION_APK:
			{
				String[] uninstallAPKArgs = new String[] {(String) args.get(0).getObjectData(),};
				stat = mService.uninstallApplicationAPK(creds,
						                                uninstallAPKArgs[0],
						                                false);
				if (NCHSReturnCode.RESULT_OPERATION_COMPLETED != stat)
				{
					signalRequestedOperationCompleted(false);
				}
				
				stat = waitForRequestedEvent();
				returnMessage.setCode(stat);
			}
			break;
			
			// Takes three arguments: the first two go to the install, and the third names the
			// activity started after it.
			case UPGRADE_APPLICATION_APK:
			{
				String[] upgradeAPKArgs = new String[] {(String) args.get(0).getObjectData(),
						(String) args.get(1).getObjectData(),
						(String) args.get(2).getObjectData(),};
				stat = mService.installApplicationAPK(creds,
                        upgradeAPKArgs[0],
                        upgradeAPKArgs[1],
                        false);
				if (NCHSReturnCode.RESULT_OPERATION_COMPLETED != stat)
				{
					signalRequestedOperationCompleted(false);
				}
				stat = waitForRequestedEvent();
				// If the install outcome isn't completed, the activity step is skipped and that
				// outcome is returned.
				if(NCHSReturnCode.RESULT_OPERATION_COMPLETED != stat)
				{
					AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, 
							ENTITY_NAME, "Install operation failed, not continuing to firing intent");
					returnMessage.setCode(stat); 
					break;
				}
				
				stat = mService.startExternalActivity(
						creds, 
						upgradeAPKArgs[2], 
						false);
				if (NCHSReturnCode.RESULT_OPERATION_COMPLETED != stat)
				{
					signalRequestedOperationCompleted(false);
				}
				
				// Second wait, for the activity step; its outcome becomes the reply.
				stat = waitForRequestedEvent();
				returnMessage.setCode(stat); 
			}
			break;
			
			case UPDATE_COMPONENT_STATE:
			{
				String packageName = (String) args.get(0).getObjectData();
				String stateString = (String) args.get(1).getObjectData();
				byte stateOrdinal = ((Byte)args.get(2).getObjectData()).byteValue();
				NCHSState[] ordinals = NCHSState.values();
				
				// The byte is read as an NCHSState ordinal. For example, -1, or any value at or
				// above values().length, is rejected as an error; otherwise ordinals[n] selects
				// the state.
				if (stateOrdinal < 0 || stateOrdinal >= ordinals.length)
				{
					AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, 
							"UPDATE_COMPONENT_STATE failed due to invalid state: "+stateOrdinal);
					returnMessage.setCode(NCHSReturnCode.RESULT_OPERATION_ERROR);
					break;
				}
				
				NCHSState state = ordinals[stateOrdinal];
				stat =
					mService.updateComponentState(creds, packageName, stateString, 
							new NCHSStateParcel(state), false);
				
				returnMessage.setCode(stat);
			}
			break;
			
			case SERVICE_READY:
			{
				String packageId = (String) args.get(0).getObjectData();
				String serviceId = (String) args.get(1).getObjectData();
				// No status comes back from the service here, so the reply always reports
				// completed.
				mService.onServiceReady(packageId, serviceId, false);
				returnMessage.setCode(NCHSReturnCode.RESULT_OPERATION_COMPLETED);
			}
			break;
			
			default:
				// Unknown opcode.
				returnMessage.setCode(NCHSReturnCode.RESULT_OPERATION_ERROR);
		}


	}

	@Override
	protected IOpcode getNewOpCodeInterface(byte code)
	{
		// Wraps the raw opcode byte read by the base class; callServiceMethod later maps it back
		// through getOpCodeForCode.
		return new NCHSOpcodeImpl(code);
	}
}
