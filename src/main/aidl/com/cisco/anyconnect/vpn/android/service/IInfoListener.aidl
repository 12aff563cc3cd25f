package com.cisco.anyconnect.vpn.android.service;

/** Receives notices, VPN state changes and connect progress. */
interface IInfoListener {
    void NoticeCB(in NoticeInfo notice);
    void StateCB(in StateInfo stateInfo);
    void ConnectInProgressCB(in ConnectProgressState state);
}
