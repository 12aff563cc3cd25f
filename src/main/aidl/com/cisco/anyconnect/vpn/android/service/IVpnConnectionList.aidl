package com.cisco.anyconnect.vpn.android.service;

/** The saved VPN connections; the Stub is VpnService.VpnConnectionListHandler. */
interface IVpnConnectionList {
    VpnConnection CreateNew();
    boolean Delete(in VpnConnection conn);
    List<String> GetAllNames();
    int Save(in VpnConnection conn);
    boolean SetActive(String connName);
    String GetActive();
    VpnConnection GetConnection(String name);
}
