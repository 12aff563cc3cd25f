package com.cisco.anyconnect.vpn.android.systemsupport.aidl;

/**
 * Return codes for AAVK operations
 *
 */
public enum AAVKReturnCode
{
    /**
     * Operation was executed correctly
     */
    RESULT_OPERATION_COMPLETED((byte)0xFF),
    
    /**
     * Operation failed
     */
    RESULT_OPERATION_FAILED((byte)0xFE),
    
    /**
     * Operation caused unhandled error 
     */
    RESULT_OPERATION_ERROR((byte)0xFD),
    
    /**
     * Permission denied
     */
    RESULT_PERMISSION_DENIED((byte)0xFC),
    
    /**
     * Invalid property
     */
    RESULT_INVALID_PROPERTY((byte)0xFB),
    
    /**
     * Preconditions for operation not met
     */
    RESULT_PRECONDITIONS_NOT_MET((byte)0xFA),
    
    /**
     * Operation did not receive proper arguments
     */
    RESULT_INVALID_ARGUMENTS((byte)0xF9),
    
    /**
     * Not implemented
     */
    RESULT_NOT_IMPLEMENTED((byte)0xF8),
    
    /**
     * Not (yet) initialized
     */
    RESULT_NOT_INITIALIZED((byte)0xF7)
    
    ;
    
    /**
     * The byte reference value for the opcode
     */
    private byte mCode;
    
    /**
     * 
     * @param code The byte reference value for the op code
     */
    private AAVKReturnCode(int code)
    {
        mCode = (byte) (code & 0xFF);
    }
    
    /**
     * @return The byte reference value for the op code
     */
    public byte getCode()
    {
        return mCode;
    }
    
    /**
     * @param code The opcode to retrieve
     * @return The appropriate enumerated code. Returns null if not found.
     */
    public static AAVKReturnCode getOpCodeForCode(int code)
    {
        AAVKReturnCode mProduct = null;
        byte mTruncated = (byte) (code & 0xFF);
        
        for (AAVKReturnCode mCurrent : AAVKReturnCode.values())
        {
            if (mCurrent.getCode() == mTruncated)
            {
                mProduct = mCurrent;
                break;
            }
        }
        
        return mProduct;
    }
}
