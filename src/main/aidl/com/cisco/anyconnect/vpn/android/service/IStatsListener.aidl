package com.cisco.anyconnect.vpn.android.service;

/** Receives connection statistics. */
interface IStatsListener {
    void StatsCB(in VPNStatsParcel stats);
}
