package com.motorola.vpn.ext;

/** Motorola's system VPN service. */
interface IMotVpnService {
    int setVpnProperty(String token, String value);
    int setVpnProperties(in String[] tokens, in String[] values);
    int setVpnStatus(String status);
}
