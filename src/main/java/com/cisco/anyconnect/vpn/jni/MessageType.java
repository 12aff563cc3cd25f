package com.cisco.anyconnect.vpn.jni;

/** Kinds of notice messages. Travels by ordinal, so keep the order. */
public enum MessageType {
	MsgType_Error,
	MsgType_Warn,
	MsgType_Info,
	MsgType_Status
}
