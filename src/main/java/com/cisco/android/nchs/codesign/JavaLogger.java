package com.cisco.android.nchs.codesign;

import com.cisco.android.filesignerlib.LogInterface;
import com.cisco.anyconnect.vpn.android.util.AppLog;

/**
 * Java logger to give access to logging functions to the file signer library
 */
public class JavaLogger implements LogInterface {
    private static final String ENTITY_NAME = "JavaLogger";


    @Override
    public void log(String msg) {
        AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, msg);
    }

    @Override
    public void debuglog(String msg) {
        AppLog.logDebugMessage(AppLog.Severity.DBG_TRACE, ENTITY_NAME, msg);
    }
}
