package com.cisco.android.nchs.aidl;

/** Told when the network component host service shuts down. */
interface INCHSShutdownListener {
    void NCHSShutdownCB(String msg);
}
