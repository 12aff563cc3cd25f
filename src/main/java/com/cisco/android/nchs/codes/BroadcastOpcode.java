/*
 * Defines three broadcast event opcodes, each stored as one byte, and answers the IOpcode checks
 * permissively: every code is valid, any argument list passes, and none requests a disconnect.
 * getByCode scans values() in order and returns null for an unknown byte.
 */
package com.cisco.android.nchs.codes;

import com.cisco.android.nchs.ipc.ArgumentMapping;

import java.util.List;

public enum BroadcastOpcode implements IOpcode
{
    NETWORK_CONNECTIVITY_EVENT(0),
    LOCALE_CHANGE_EVENT(1),
    VPN_REVOKED_EVENT(2);

    private byte mCode;

    private BroadcastOpcode(int code) {
        mCode = (byte) (code & 0xFF);
    }

    @Override
    public byte getCode() {
        return mCode;
    }

    @Override
    public String getName() {
        // validateCode here always returns true, so this always yields the constant's name.
        return validateCode()? name() : null;
    }

    @Override
    public boolean shouldDisconnect() {
        return false;
    }

    @Override
    public boolean validateArguments(List<ArgumentMapping> args) {
        return true;
        
    }

    @Override
    public boolean validateCode() {
        return true;
    }

    public static BroadcastOpcode getByCode(byte code) {
        for(BroadcastOpcode item : BroadcastOpcode.values()) {
            if (item.getCode() == code) {
                return item;
            }
        }
        return null;
    }
}
