package com.cisco.anyconnect.vpn.android.service;

/** Told when the service is ready or shutting down. */
interface IServiceStateListener {
    void ServiceReadyCB();
    void ServiceShutdownCB(String errorMessage);
}
