package com.cisco.anyconnect.vpn.android.service;

/** Receives client certificate lists and certificate import/enrollment events. */
interface ICertificateListener {
    void ClientCertificateCB(IVpnCertificateList certList);
    void ImportPKCS12CompleteCB(in byte[] certHash, String error);
    void SCEPEnrollStartCB();
    void SCEPEnrollExitCB();
}
