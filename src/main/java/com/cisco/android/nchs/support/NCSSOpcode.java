/*
 * Maps each NCSS request to a one-byte wire code, a display name, a disconnect flag and the
 * ordered argument types it expects. getByCode turns a received byte back into a constant, and any
 * unknown byte becomes ERROR. validateCode rejects only ERROR. validateArguments checks a received
 * argument list against the declared types, by count and then position by position.
 */
package com.cisco.android.nchs.support;

import com.cisco.android.nchs.codes.IOpcode;
import com.cisco.android.nchs.codes.NCHSArgumentTypeCode;
import com.cisco.android.nchs.ipc.ArgumentMapping;
import com.cisco.anyconnect.vpn.android.util.AppLog;

import java.util.List;

/**
 * Defines the NCSS request opcodes together with their expected argument types.
 */
public enum NCSSOpcode implements IOpcode {
    /**
     * The order of each array is the required order of arguments. For example,
     * VERIFY_CERT_FOR_HOST needs exactly INT_ARRAY, then BYTE_ARRAY, then STRING.
     */
    VERIFY_CERT_FOR_HOST(0, "VerifyServerCert", false, new NCHSArgumentTypeCode[] {NCHSArgumentTypeCode.INT_ARRAY, NCHSArgumentTypeCode.BYTE_ARRAY, NCHSArgumentTypeCode.STRING}),
    IMPORT_TRUSTED_CERT(1, "ImportTrustedCert", false, new NCHSArgumentTypeCode[] {NCHSArgumentTypeCode.BYTE_ARRAY}),
    CHANGE_HTTP_PROXY(2, "ChangeHttpProxy", false, new NCHSArgumentTypeCode[] {NCHSArgumentTypeCode.STRING}),
    GET_HTTP_PROXY(3, "GetHttpProxy", false, new NCHSArgumentTypeCode[] {}),
    GET_CLIENT_CERTS(4, "GetClientCerts", false, new NCHSArgumentTypeCode[] {}),
    SIGN_HASH(5, "SignHash", false, new NCHSArgumentTypeCode[] {NCHSArgumentTypeCode.STRING, NCHSArgumentTypeCode.STRING, NCHSArgumentTypeCode.BYTE_ARRAY}),
    IMPORT_PKCS12(6, "ImportPKCS12", false, new NCHSArgumentTypeCode[] {NCHSArgumentTypeCode.BYTE_ARRAY, NCHSArgumentTypeCode.STRING, NCHSArgumentTypeCode.STRING}),
    MODIFY_FORWARDING_RULE(7, "ModifyForwardingRule", false, new NCHSArgumentTypeCode[] {NCHSArgumentTypeCode.STRING, NCHSArgumentTypeCode.STRING, NCHSArgumentTypeCode.STRING,NCHSArgumentTypeCode.STRING, NCHSArgumentTypeCode.INT}),
    GET_LOCALE(8, "GetLocale", false, new NCHSArgumentTypeCode[] {}),
    GET_CERTIFICATES(9, "GetCertificates", false, new NCHSArgumentTypeCode[] {NCHSArgumentTypeCode.INT}),
    /**
     * A null array, unlike an empty one, turns off argument checking, so any argument list passes
     * for this opcode.
     */
    DELETE_CERTIFICATES(10, "DeleteCertificates", false, null),
    START_SERVICE(11, "StartServce", false, new NCHSArgumentTypeCode[] {NCHSArgumentTypeCode.STRING}),
    ICS_ADD_ADDRESS(12, "AddAddress", false, new NCHSArgumentTypeCode[] {NCHSArgumentTypeCode.STRING, NCHSArgumentTypeCode.INT }),
    ICS_ADD_DNS_SERVER(13, "AddDnsServer", false, new NCHSArgumentTypeCode[] {NCHSArgumentTypeCode.STRING }),
    ICS_ADD_ROUTE(14, "AddRoute", false, new NCHSArgumentTypeCode[] {NCHSArgumentTypeCode.STRING, NCHSArgumentTypeCode.INT }),
    ICS_ADD_SEARCH_DOMAIN(15, "AddSearchDomain", false, new NCHSArgumentTypeCode[] {NCHSArgumentTypeCode.STRING }),
    ICS_ESTABLISH(16, "Establish", false, new NCHSArgumentTypeCode[] { }),
    ICS_PREPARE(17, "Prepare", false, new NCHSArgumentTypeCode[] { }),
    ICS_SET_MTU(18, "SetMtu", false, new NCHSArgumentTypeCode[] {NCHSArgumentTypeCode.INT }),
    ICS_SET_SESSION(19, "SetSession", false, new NCHSArgumentTypeCode[] {NCHSArgumentTypeCode.STRING }),
    ICS_PROTECT_SOCKET(20, "Protect", false, new NCHSArgumentTypeCode[] { }),
    /**
     * Codes are not declared in numeric order (26 and 27 come before 21). Lookup goes by the
     * stored code, never by declaration position.
     */
    ICS_CREATE_STREAM_SOCKET(26, "CreateStreamSocket", false, new NCHSArgumentTypeCode[] { }),
    ICS_CREATE_DATAGRAM_SOCKET(27, "CreateDatagramSocket", false, new NCHSArgumentTypeCode[] { }),
    GET_RUNNING_MODE(21, "GetRunningMode", false, new NCHSArgumentTypeCode[] {}),
    MODIFY_SYSTEM_PROPERTY(22, "ModifySystemProperty", false, new NCHSArgumentTypeCode[] {NCHSArgumentTypeCode.STRING, NCHSArgumentTypeCode.STRING}),
    GET_DEVICE_ID(23, "GetDeviceId", false, new NCHSArgumentTypeCode[] {}),
    GET_DEVICE_TYPE(24, "GetDeviceType", false, new NCHSArgumentTypeCode[] {}),
    GET_PLATFORM_VERSION(25, "GetPlatformVersion", false, new NCHSArgumentTypeCode[] {}),
    GET_CERT_CHAIN(32, "GetCertChain", false, new NCHSArgumentTypeCode[] {NCHSArgumentTypeCode.STRING}),
    GET_PACKAGE_INFO(33, "GetPackageInfo", false, new NCHSArgumentTypeCode[] {NCHSArgumentTypeCode.STRING}),
    /**
     * These two constants are the only ones whose shouldDisconnect returns true.
     */
    DISCONNECT(254, "Disconnect", true, new NCHSArgumentTypeCode[] {}),
    ERROR(255, "Error", true, new NCHSArgumentTypeCode[] {});

    private final static String ENTITY_NAME = "NCSSOpcode";
    private byte mCode;
    private String mName;
    private boolean mDisconnect;
    private NCHSArgumentTypeCode[] mArgs;

    NCSSOpcode(int code, String name, boolean disconnect, NCHSArgumentTypeCode[] args) {
        // Codes above 127 wrap to negative bytes: 254 is stored as -2 and 255 as -1. Because
        // getByCode compares bytes, a received byte -2 still maps back to DISCONNECT.
        mCode = (byte)(code & 0xFF);
        mName = name;
        mDisconnect = disconnect;
        mArgs = args;
    }
    @Override
    public byte getCode() {
        return this.mCode;
    }

    @Override
    public String getName() {
        return this.mName;
    }

    @Override
    public boolean shouldDisconnect() {
        return mDisconnect;
    }

    @Override
    public boolean validateArguments(List<ArgumentMapping> args) {
        boolean result = true;
        // A null args list passes when the expected array is empty. It fails when any argument is
        // expected.
        if (mArgs == null) {
            AppLog.logDebugBuildDebugMessage(AppLog.Severity.DBG_TRACE, ENTITY_NAME, this.getName() + " skipping arg checking");
        } else {
            if (args == null) {
                if (mArgs.length != 0) {
                    AppLog.logDebugMessage(AppLog.Severity.DBG_INFO, ENTITY_NAME, this.getName() + " no arguments provided");
                    result = false;
                }
            } else {
                // A count mismatch is rejected before any type is checked, which keeps args.get(i)
                // within bounds in the loop.
                if (args.size() != mArgs.length) {
                    AppLog.logDebugMessage(AppLog.Severity.DBG_INFO, ENTITY_NAME, this.getName() + " different number of args got=" + args.size() + ", expected=" + mArgs.length);
                    result = false;
                } else {
                    for(int i = 0; i < mArgs.length; i++) {
                        NCHSArgumentTypeCode expectedArg = mArgs[i];
                        ArgumentMapping currentArg = args.get(i);
                        // The check stops at the first mismatched position. Only that index is
                        // logged.
                        if (expectedArg != currentArg.getType()) {
                            AppLog.logDebugMessage(AppLog.Severity.DBG_WARN, ENTITY_NAME, this.getName() + " argument[" + i + "]" + " got=" + currentArg.getType() + ", and expected=" + expectedArg);
                            result = false;
                            break;
                        }
                    }
                }
            }
        }

        return result;
    }

    @Override
    public boolean validateCode() {
        // Every constant except ERROR counts as a valid code.
        return !(NCSSOpcode.ERROR == this);
    }

    public static NCSSOpcode getByCode(byte code) {
        // Linear scan in declaration order. Returns the first constant whose byte matches, or
        // ERROR when none does.
        for(NCSSOpcode current : NCSSOpcode.values()) {
            if (current.getCode() == code) {
                return current;
            }
        }
        return ERROR;
    }
}
