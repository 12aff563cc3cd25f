package com.cisco.anyconnect.vpn.android.service;

import com.cisco.anyconnect.vpn.android.service.IVpnConnectionList;

/** Told when the connection list changes. */
interface IConnectionListener {
    void ConnectionUpdateCB(IVpnConnectionList connList);
}
