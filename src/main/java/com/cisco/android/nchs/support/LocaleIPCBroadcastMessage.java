/*
 * Builds a broadcast message that carries the current formatted locale as a single STRING
 * argument, tagged with the locale-change opcode.
 */
package com.cisco.android.nchs.support;

import com.cisco.android.nchs.codes.BroadcastOpcode;
import com.cisco.android.nchs.codes.NCHSArgumentTypeCode;
import com.cisco.android.nchs.ipc.ArgumentMapping;
import com.cisco.android.nchs.ipc.IIPCBroadcastMessage;
import com.cisco.anyconnect.vpn.android.localization.UITranslator;

import java.util.ArrayList;

public class LocaleIPCBroadcastMessage implements IIPCBroadcastMessage {

    public LocaleIPCBroadcastMessage() {
    }

    @Override
    public byte[] getMessageBytes() {
      ArrayList<ArgumentMapping> args = new ArrayList<ArgumentMapping>();
      // The locale is read each time the bytes are requested, so the message reflects the locale
      // at send time, not at construction.
      args.add(new ArgumentMapping(NCHSArgumentTypeCode.STRING, UITranslator.GetFormattedLocale()));
      return ArgumentMapping.convertArgumentMappingListToByteArray(args);
    }

    @Override
    public BroadcastOpcode getOpCode() {
        return BroadcastOpcode.LOCALE_CHANGE_EVENT;
    }

}
