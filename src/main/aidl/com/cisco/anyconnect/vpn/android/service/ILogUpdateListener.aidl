package com.cisco.anyconnect.vpn.android.service;

/** Receives new application messages. */
interface ILogUpdateListener {
    void AppMessageCB(in NoticeInfo msg);
}
