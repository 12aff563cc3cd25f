package com.cisco.android.nchs.codes;

public enum NCHSOpcodeEnum {
	INSTALL_NETWORK_COMPONENT(0, new NCHSArgumentTypeCode[] { NCHSArgumentTypeCode.STRING, // component name
		                                                       NCHSArgumentTypeCode.STRING, // version number
		                                                       NCHSArgumentTypeCode.STRING, // local filepath
		                                                       NCHSArgumentTypeCode.INT }), // size of file to send

    UNINSTALL_NETWORK_COMPONENT(1, new NCHSArgumentTypeCode[] { NCHSArgumentTypeCode.STRING }),        // name of component to remove

    START_NATIVE_SERVICE(2, new NCHSArgumentTypeCode[] { NCHSArgumentTypeCode.STRING,     // name of the component
                                                         NCHSArgumentTypeCode.STRING }),  // name of the service

    STOP_NATIVE_SERVICE(3, new NCHSArgumentTypeCode[] { NCHSArgumentTypeCode.STRING,   // name of the component
                                                        NCHSArgumentTypeCode.STRING }),  // name of the service

    IS_NATIVE_SERVICE_RUNNING(4, new NCHSArgumentTypeCode[] { NCHSArgumentTypeCode.STRING,    // name of the component
                                                               NCHSArgumentTypeCode.STRING }), // name of the service

    IS_NETWORK_COMPONENT_INSTALLED(5, new NCHSArgumentTypeCode[] { NCHSArgumentTypeCode.STRING }),        // name of the component

    SET_NETWORK_SERVICE_PROPERTY(6, new NCHSArgumentTypeCode[] { NCHSArgumentTypeCode.STRING, // name of the component
                                                                  NCHSArgumentTypeCode.STRING, // name of the service
                                                                  NCHSArgumentTypeCode.STRING }), // key-value pair to store, comma delimited

    GET_NETWORK_SERVICE_PROPERTY(7, new NCHSArgumentTypeCode[] { NCHSArgumentTypeCode.STRING, // name of the component
                                                                 NCHSArgumentTypeCode.STRING }), // key of pair to read out

    INSTALL_APPLICATION_APK(8, new NCHSArgumentTypeCode[] { NCHSArgumentTypeCode.STRING,   // name of the component
                                                            NCHSArgumentTypeCode.STRING }), // path to the apk bundled in the component

    UNINSTALL_APPLICATION_APK(9, new NCHSArgumentTypeCode[] { NCHSArgumentTypeCode.STRING }), // name of the component

    UPGRADE_APPLICATION_APK(10, new NCHSArgumentTypeCode[] { NCHSArgumentTypeCode.STRING,   // name of the component
                                                             NCHSArgumentTypeCode.STRING,   // path to the apk file
                                                             NCHSArgumentTypeCode.STRING }), // package name of the apk

    DISCONNECT(11, new NCHSArgumentTypeCode[] { }),

    UPDATE_COMPONENT_STATE(12, new NCHSArgumentTypeCode[] { NCHSArgumentTypeCode.STRING,
                                                            NCHSArgumentTypeCode.STRING,
                                                            NCHSArgumentTypeCode.BYTE }),

    SERVICE_READY(13, new NCHSArgumentTypeCode[] { NCHSArgumentTypeCode.STRING,
                                                   NCHSArgumentTypeCode.STRING }),

    ERROR(14, new NCHSArgumentTypeCode[] {}); // this should be the last opcode

	private byte mOpcode;
	private NCHSArgumentTypeCode[] mArgTypes;
	private int mNumArgs;

	private NCHSOpcodeEnum(int code, NCHSArgumentTypeCode argTypes[]) {
		mOpcode = (byte) (code & 0xFF);
		mArgTypes = argTypes;
		mNumArgs = mArgTypes.length;
	}

	public byte getCode() {
		return mOpcode;
	}

	public int getNumArgs() {
		return mNumArgs;
	}

	public NCHSArgumentTypeCode[] getArgTypes() {
		return mArgTypes;
	}
	
	public static NCHSOpcodeEnum getOpCodeForCode(int code) {
		byte codeByte = (byte) (code & 0xFF);
		for(NCHSOpcodeEnum item : NCHSOpcodeEnum.values()) {
			if (item.getCode() == codeByte) {
				return item;
			}
		}
		return null;
	}
}
