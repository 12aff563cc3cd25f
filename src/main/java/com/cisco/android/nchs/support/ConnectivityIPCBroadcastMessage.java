package com.cisco.android.nchs.support;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.cisco.android.nchs.codes.BroadcastOpcode;
import com.cisco.android.nchs.codes.NCHSArgumentTypeCode;
import com.cisco.android.nchs.ipc.ArgumentMapping;
import com.cisco.android.nchs.ipc.IIPCBroadcastMessage;
import com.cisco.anyconnect.vpn.android.util.AppLog;

import java.nio.ByteBuffer;
import java.util.ArrayList;

/**
 * Notifies the client applications when there is a change in the network/android connectivity
 * nature. This class inherits from {@link IIPCBroadcastMessage} to enable it to be sent as an IPC
 * message.
 */
public class ConnectivityIPCBroadcastMessage implements
        IIPCBroadcastMessage {

    private static final String ENTITY_NAME                   = "ConnectivityIPCBroadcastMessage";

    /** The Constant NETWORK_INFO_STRUCT_SIZE. */
    private static final int    NETWORK_INFO_STRUCT_SIZE      = 19;

    private BroadcastOpcode     mOpcode;
    private Intent              mIntent;
    private Context             mContext;

    /**
     * Instantiates a new connectivity ipc broadcast message.
     * 
     * @param intent an android intent that is generated when there is a change in the network
     *            connectivity. Valid intents are of the type
     *            ConnectivityManager.CONNECTIVITY_ACTION.
     * @param context the context, usually the callee/creator.
     * @throws IllegalArgumentException if the passed in <code>intent</code> is <code>null</code>
     *             or not of the type ConnectivityManager.CONNECTIVITY_ACTION.
     */
    public ConnectivityIPCBroadcastMessage(Context context, Intent intent) {
        mIntent = intent;
        mOpcode = BroadcastOpcode.NETWORK_CONNECTIVITY_EVENT;
        mContext = context;
        // Anything but a connectivity change is rejected here, so getMessageBytes can rely on the
        // connectivity extras.
        if ((mIntent == null)
                || (mIntent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION) == false)) {
            throw new IllegalArgumentException(
                    "intent passed was either null or not ConnectivityManager.CONNECTIVITY_ACTION");
        }
    }

    @Override
    public byte[] getMessageBytes() {
        
        // The argument order is the message layout: noConnectivity, isFailover, reason, extraInfo,
        // then the network count and one 19-byte record per network. Receivers decode by position,
        // so inserting or reordering arguments changes the format.
        ArrayList<ArgumentMapping> msgArgumentMappingList = new ArrayList<ArgumentMapping>();
        try {
            // Set the noConnectivity arg.
            msgArgumentMappingList.add(new ArgumentMapping(NCHSArgumentTypeCode.BOOLEAN, mIntent
                    .getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false)));

            // Set the isFailover arg.
            msgArgumentMappingList.add(new ArgumentMapping(NCHSArgumentTypeCode.BOOLEAN, mIntent
                    .getBooleanExtra(ConnectivityManager.EXTRA_IS_FAILOVER, false)));

            String reason = mIntent.getStringExtra(ConnectivityManager.EXTRA_REASON);
            // A missing reason or extra info becomes "Not Available", so both string arguments are
            // always present.
            if (reason == null) {
                reason = "Not Available";
            }

            String extraInfo = mIntent.getStringExtra(ConnectivityManager.EXTRA_EXTRA_INFO);

            if (extraInfo == null) {
                extraInfo = "Not Available";
            }

            // Set the reason
            msgArgumentMappingList.add(new ArgumentMapping(NCHSArgumentTypeCode.STRING, reason));
            // Set the extraInfo
            msgArgumentMappingList.add(new ArgumentMapping(NCHSArgumentTypeCode.STRING, extraInfo));

            // Set the NetworkInfos available.
            ConnectivityManager manager = (ConnectivityManager) mContext
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            // Without the connectivity service, the count and records are left out and the message
            // ends after extraInfo.
            if (manager != null) {
                NetworkInfo[] nwInfoList = manager.getAllNetworkInfo();
                msgArgumentMappingList.add(new ArgumentMapping(NCHSArgumentTypeCode.INT,
                        nwInfoList.length));
                
                for (NetworkInfo nwInfo : nwInfoList) {
                    msgArgumentMappingList.add(convertNetworkInfoToArgumentMapping(nwInfo));
                }
            }

        } catch (IllegalArgumentException e) {
            AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME,
                    "Unexpected IllegalArgumentException", e);
            // A rejected argument drops the whole message. The caller gets null, never a partial
            // byte array.
            return null;
        }
        return ArgumentMapping.convertArgumentMappingListToByteArray(msgArgumentMappingList);
    }
  
    /**
     * The record is 4+4+4+4+1+1+1 = 19 bytes, matching NETWORK_INFO_STRUCT_SIZE. Adding a field
     * without raising the size makes a put throw BufferOverflowException. ByteBuffer writes the
     * ints big-endian by default.
     */
    private ArgumentMapping convertNetworkInfoToArgumentMapping(NetworkInfo ni) {
        // Right now network info structure looks like this.
        // 4 byte type.
        // 4 byte subtype.
        // 4 byte state.
        // 4 byte detailed state.
        // 1 byte isAvailable value
        // 1 byte isFailover value
        // 1 byte isRoaming value

        // total = 19 bytes.
        ByteBuffer byteBuffer = ByteBuffer.allocate(NETWORK_INFO_STRUCT_SIZE);
        byteBuffer.putInt(ni.getType());
        byteBuffer.putInt(ni.getSubtype());
        // States are sent as enum ordinals, so the receiving side must follow the Android enum
        // declaration order.
        byteBuffer.putInt(ni.getState().ordinal());
        byteBuffer.putInt(ni.getDetailedState().ordinal());
        byteBuffer.put((byte)(ni.isAvailable() ? 1 : 0));
        byteBuffer.put((byte)(ni.isFailover() ? 1 : 0));
        byteBuffer.put((byte)(ni.isRoaming() ? 1 : 0));

        return new ArgumentMapping(NCHSArgumentTypeCode.BYTE_ARRAY, byteBuffer.array());
    }

    @Override
    public BroadcastOpcode getOpCode() {
        return mOpcode;
    }

}
