package com.cisco.android.nchs.aidl;

/** Result of a client certificate import. */
interface IImportClientCertCB {
    void OnImportCompleted(in NCHSReturnCodeParcel result, in byte[] certHash);
}
