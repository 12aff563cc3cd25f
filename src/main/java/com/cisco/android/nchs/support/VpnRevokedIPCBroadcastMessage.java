/*
 * Builds the IPC broadcast sent when the VPN is revoked; it carries the VPN_REVOKED_EVENT opcode
 * and an empty argument payload.
 */
package com.cisco.android.nchs.support;

import android.content.Intent;

import com.cisco.android.nchs.codes.BroadcastOpcode;
import com.cisco.android.nchs.ipc.ArgumentMapping;
import com.cisco.android.nchs.ipc.IIPCBroadcastMessage;

import java.util.LinkedList;
import java.util.List;

public class VpnRevokedIPCBroadcastMessage implements IIPCBroadcastMessage
{
    public VpnRevokedIPCBroadcastMessage(Intent intent)
    {
        // no arguments
        return;
    }

    @Override
    public byte[] getMessageBytes()
    {
        // Encodes an empty argument list, since this event carries no parameters.
        List<ArgumentMapping> args = new LinkedList<ArgumentMapping>();
        return (ArgumentMapping.convertArgumentMappingListToByteArray(args));
        
    }

    @Override
    public BroadcastOpcode getOpCode()
    {
        return (BroadcastOpcode.VPN_REVOKED_EVENT);
    }

}
