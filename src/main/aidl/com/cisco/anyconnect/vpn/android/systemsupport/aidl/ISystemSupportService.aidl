package com.cisco.anyconnect.vpn.android.systemsupport.aidl;

/** Implemented by the separate system-privileged support app. */
interface ISystemSupportService {
    AAVKReturnCodeParcel SetSystemProperty(String key, String value);
}
