/*
 * Decides when a PKCS#12 certificate import may start and tracks whether an asynchronous import is
 * still outstanding. CanImport allows an import only when the VPN is DISCONNECTED or CONNECTED, no
 * connect action is running and no earlier asynchronous request is pending. StartImportPKCS12
 * either imports at once with a password or requests an import and marks it pending.
 * OnImportCompleted clears that mark, so it must be called when the requested import finishes, or
 * CanImport keeps returning false.
 */
package com.cisco.anyconnect.vpn.android.service;

import com.cisco.anyconnect.vpn.android.util.AppLog;
import com.cisco.anyconnect.vpn.jni.IVpnApi;
import com.cisco.anyconnect.vpn.jni.VPNState;

/**
 * Manages importing certificates into the vpn agent.
 */
class CertImporter {
    private static final String ENTITY_NAME = "CertImporter";
    /**
     * Set only after a successful asynchronous request and cleared only by OnImportCompleted; the
     * synchronous path never changes it.
     */
    private boolean mIsImportInProgress;
    
    boolean CanImport(VPNState vpnState, ConnectProgressState connectProgressState)
    {
        return (VPNState.DISCONNECTED == vpnState || VPNState.CONNECTED == vpnState)
         && ConnectProgressState.NoAction == connectProgressState
         && !mIsImportInProgress;
    }

    /**
     * Returns false when the API or the data is null or the API call reports failure; the password
     * is used only on the synchronous path.
     */
    boolean StartImportPKCS12(IVpnApi mApi, byte[] certData, boolean isSynchronous, String pkcs12Password) {
        if (null == mApi)
        {
            AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "Unexpected null API for importPKCS12");
            return false;
        }

        if (null == certData) {
            AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "Unexpected null cert data for importPKCS12");
            return false;
        }

        if (isSynchronous) {
            // Blocking import using the supplied password; no completion callback is awaited.
            boolean stat = mApi.ImportPKCS12WithPassword(certData, pkcs12Password);
            if (!stat) {
                AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "IVpnAPI ImportPKCS12WithPassword failed");
                return false;
            }
        } else {
            // No password is passed here, and no pending mark is set if the request fails.
            boolean stat = mApi.RequestImportPKCS12(certData);
            if (!stat) {
                AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "IVpnAPI RequestImportPKCS12 failed");
                return false;
            }
            mIsImportInProgress = true;
        }

        return true;
    }

    boolean IsImportInProgress() {
        return mIsImportInProgress;

    }

    void OnImportCompleted() {
        mIsImportInProgress = false;
    }

}
