package com.cisco.android.nchs.codes;

import com.cisco.android.nchs.ipc.ArgumentMapping;
import com.cisco.anyconnect.vpn.android.util.AppLog;

import java.util.List;

public class NCHSOpcodeImpl implements IOpcode
{
    private static final String ENTITY_NAME = "NCHSOpcode";

    private NCHSOpcodeEnum mCode;

    public NCHSOpcodeImpl(byte code) {
        mCode = NCHSOpcodeEnum.getOpCodeForCode(code);
    }

    @Override
    public byte getCode() {
        if (mCode == null) {
            mCode = NCHSOpcodeEnum.ERROR;
        }
        return mCode.getCode();
    }

    @Override
    public boolean validateArguments(List<ArgumentMapping> args)
    {
        // first get the expected types from this opcode
        if (mCode == null) {
            AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "mCode was null, returning false");
            return false;
        }

        if (mCode == NCHSOpcodeEnum.ERROR) {
            AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "Code was set to error, which is invalid");
            return false;
        }

        // check number of args to determine if we should check that the fields match
        if (args.size() != mCode.getNumArgs()) {
            AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME,
                                                                 args.size() + " does not match the expected number of args for: " + mCode.name() +
                                                                 " which is: " + mCode.getNumArgs());
            return false;
        }

        // Next we want to get the array of expected types that we should have received if we are here. If it's missing, that's bad
        NCHSArgumentTypeCode expectedTypes[] = mCode.getArgTypes();
        if (expectedTypes == null) {
            AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "ExpectedType array was null, returning false");
            return false;
        }

        // Both the array of expected types and the list of argument mappings should be the same size as well
        if (expectedTypes.length != args.size()) {
            AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME,
                                                                 "ExpectedType array and argument list are of different sizes, returning false");
            return false;
        }

        // Now, run through the expected types list and compare it with the argumentMapping type
        for (int i = 0; i < args.size(); i++) {
            if (!args.get(i).getType().equals(expectedTypes[i])) {
                return false;
            }
        }

        return true;
    }

    @Override
    public boolean validateCode() {
        if (mCode == null || NCHSOpcodeEnum.ERROR == mCode) {
            return false;
        }

        return true;
    }

    @Override
    public boolean shouldDisconnect() {
        if (mCode == null) {
            AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "mCode was null, returning false");
            return false;
        }

        return mCode.equals(NCHSOpcodeEnum.DISCONNECT);
    }

    @Override
    public String getName() {
        return validateCode()? mCode.name() : null;
    }
}
