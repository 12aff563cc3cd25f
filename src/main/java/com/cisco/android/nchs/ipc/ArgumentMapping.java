package com.cisco.android.nchs.ipc;

import com.cisco.android.nchs.codes.NCHSArgumentTypeCode;
import com.cisco.anyconnect.vpn.android.util.AppLog;

import java.nio.ByteBuffer;
import java.nio.IntBuffer;
import java.util.List;

/**
 * This class maps the various IPC protocol argument value types 
 * to corresponding Java objects. It also handles the logic of 
 * returning the corresponding Java Object linked to a particular
 * ArgumentType.
 *  
 */
public class ArgumentMapping
{
	private static final String ENTITY_NAME = "ArgumentMapping";
	
	private static final int INTEGER_SIZE_IN_BYTES = 4;
	
	private NCHSArgumentTypeCode mType;
	
	private Object mData;
	
	private byte[] mSerializedData;
	
	/**
	 * Serializes at once into the header-prefixed wire form. mData must be the Java type listed
	 * for its type code, or a ClassCastException follows.
	 */
	public ArgumentMapping(NCHSArgumentTypeCode type, Object data)
	{
		mType = type;
		mData = data;
		
		if (mData == null || mType == null)
		{
			throw new IllegalArgumentException(
					"cannot pass null arguments to ArgumentMapping");
		}
		
		mSerializedData = convertObjectToBytes();
	}
	
	/**
	 * bytes must be array-backed and hold only the value, without the 5-byte header. Its backing
	 * array is kept as-is, so getSerializedData() here returns the raw value, not the
	 * header-prefixed form.
	 */
	public ArgumentMapping(NCHSArgumentTypeCode type, ByteBuffer bytes)
	{
		mType = type;
		
		if (mType == null)
		{
			throw new IllegalArgumentException(
					"cannot pass null type to ArgumentMapping");
		}

		mSerializedData = bytes.array();
		
		// An unsupported type parses to null, which turns into the IllegalArgumentException below.
		mData = parseObjectFromBytes(mType, bytes);
		
		if (mData == null)
		{
			throw new IllegalArgumentException(
					"Could not parse the argument of type: " 
					+ type.name() + " from byte buffer passed");
		}
	}
	
	public Object getObjectData()
	{
		return mData;
	}
	
	public NCHSArgumentTypeCode getType()
	{
		return mType;
	}
	
	public boolean isValid()
	{
		return !(mData == null || mType == null);
	}
	
	/**
	 * Returns a byte array representing this argument object in terms of an IPC message
	 * 
	 * @return The byte array which matches the protocol for how this argument is supposed to be sent
	 * over the connection
	 */
	public byte[] getSerializedData()
	{
		return mSerializedData;
	}
	
	/**
	 * Takes in the Java object linked to this ArgType and returns its corresponding
	 * byte array as expected by the IPC protocol.
	 * 
	 * The following are the ArgType-to-Java Object supported by this method:
	 * BYTE  = Byte
	 * BYTE_ARRAY = byte[]
	 * STRING      = String
	 * INT         = Integer
	 * INT_ARRAY   = int[]
	 * BOOLEAN     = Boolean
	 *
	 * @return A byte array which will match what the IPC protocol expects
	 * for this object type
	 */
	private byte[] convertObjectToBytes()
	{
		if (mData == null)
		{
			AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME,
					"Tried to get serialized data for a null argument, returning null");
			return null;
		}
		
		byte[] retBytes = null;
		ByteBuffer buff;
		
		switch(mType)
		{
		case BYTE:
		{
			byte byteData = (Byte)mData; //null already checked
			
			// Layout for every type: 1 type byte, a 4-byte big-endian length, then the data. A
			// single byte therefore takes 6 bytes in total.
			buff = ByteBuffer.allocate(1 + INTEGER_SIZE_IN_BYTES + 1);
			buff.put(mType.getCode());
			buff.put(IPCHelpers.intToByteArray(1)); //1 byte to represent the data
			buff.put(byteData);
			retBytes = buff.array();
			
			break;
		}
		case BYTE_ARRAY:
		{
			byte[] byteArrayData = (byte[])mData; //null already checked
			buff = ByteBuffer.allocate(1 + INTEGER_SIZE_IN_BYTES + byteArrayData.length);
			buff.put(mType.getCode());
			buff.put(IPCHelpers.intToByteArray(byteArrayData.length));
			buff.put(byteArrayData);
			retBytes = buff.array();
			
			break;
		}
		case STRING:
		{
			// getBytes() uses the platform default charset, so the length counts encoded bytes,
			// not characters.
			byte[] stringAsBytes = ((String)mData).getBytes(); //null already checked
			buff = ByteBuffer.allocate(1 + INTEGER_SIZE_IN_BYTES + stringAsBytes.length);
			buff.put(mType.getCode());
			buff.put(IPCHelpers.intToByteArray(stringAsBytes.length));
			buff.put(stringAsBytes);
			retBytes = buff.array();

			break;
		}
		case INT:
		{
			int intData = (Integer)mData; //null already checked
			// The length field is always 4. The value 7 is sent as the type byte, 00 00 00 04,
			// then 00 00 00 07, 9 bytes in all.
			buff = ByteBuffer.allocate(1 + INTEGER_SIZE_IN_BYTES * 2);
			buff.put(mType.getCode());
			buff.put(IPCHelpers.intToByteArray(INTEGER_SIZE_IN_BYTES));
			buff.put(IPCHelpers.intToByteArray(intData));
			retBytes = buff.array();
			
			break;
		}
		case INT_ARRAY:
		{
			int[] arrayIntData = (int[])mData; //null already checked
			// Length counts bytes, not elements: int[]{1, 2} gives a length field of 8 and 1 + 4 +
			// 8 = 13 bytes.
			buff = ByteBuffer.allocate(1 + INTEGER_SIZE_IN_BYTES + (INTEGER_SIZE_IN_BYTES * arrayIntData.length));
			buff.put(mType.getCode());
			buff.put(IPCHelpers.intToByteArray(INTEGER_SIZE_IN_BYTES * arrayIntData.length));
			for (int i : arrayIntData)
			{
				buff.put(IPCHelpers.intToByteArray(i));
			}
			
			retBytes = buff.array();

			break;
		}
		case BOOLEAN: 
		{
			boolean booleanBoolData = (Boolean)mData; //null already checked
			// true is sent as 0x01 and false as 0x00. Parsing treats any nonzero byte as true.
			byte booleanByteValue = (byte)0x00;
			if (booleanBoolData)
			{
				booleanByteValue = (byte)0x01;
			}
			
			buff = ByteBuffer.allocate(1 + INTEGER_SIZE_IN_BYTES + 1);
			buff.put(mType.getCode());
			buff.put(IPCHelpers.intToByteArray(1)); //1 byte to represent the data
			buff.put(booleanByteValue);
			
			retBytes = buff.array();
			
			break;
		}
		default:
		{
			//unsupported type, nothing is serialized
		}
		}
		
		return retBytes;
	}
	
	private Object parseObjectFromBytes(NCHSArgumentTypeCode type, ByteBuffer bytes)
	{
		if (bytes == null)
		{
			AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME,
					"parseObjectFromBytes() received null byte array, returning null");
			return null;
		}
		
		Object retData = null;
		switch(type)
		{
		case BYTE:
			// Only the first byte is used; any extra bytes are ignored.
			retData = bytes.array()[0];
		break;
		case BYTE_ARRAY:
			retData = bytes.array();
		break;
		case STRING:
			// Decodes with the platform default charset, the same one used by getBytes() when
			// serializing.
			retData = new String(bytes.array());
		break;
		case INT:
			// Reads 4 bytes from the current position, big-endian by ByteBuffer default, which
			// matches intToByteArray.
			retData = bytes.getInt();
		break;
		case INT_ARRAY:
		{
			// Takes whole ints from the position onward; 1 to 3 trailing bytes are dropped, so 10
			// bytes give 2 ints.
			IntBuffer ib = bytes.asIntBuffer();
			int[] ints = new int[ib.remaining()];
			retData = ints;
			ib.get(ints);
		}
		break;
		case BOOLEAN: 
		{
			byte bool = bytes.array()[0];
			retData = (bool != 0x00) ? true : false;
		}
		break;
		default:
		{
			//unsupported type, nothing is parsed
		}
		}
		
		return retData;
	}
	
	/**
	 * Returns a byte array which represents the ArgumentMappings in a List&lt;ArgumentMapping&gt;
	 * in the IPC protocol format.
	 * 
	 * @param args The list of ArgumentMappings to convert back to a byte array
	 * @return A byte array which follows the schema "| 2 bytes -> number of arguments                 |
	 *           (for each argument) | 5  bytes -> Arg header | (n bytes) -> argument data |"
	 */
	public static byte[] convertArgumentMappingListToByteArray(List<ArgumentMapping> args)
	{
		// A null list yields null, not an encoded count of zero.
		if (args == null)
		{
			return null;
		}
		
		byte[] retBytes = null;
		
		int reqSize = 0;
		
		for (ArgumentMapping argument : args)
		{
			reqSize += argument.getSerializedData().length; 
		}
		
		// Two INT arguments of 9 bytes each need 2 + 18 = 20 bytes.
		ByteBuffer buff = ByteBuffer.allocate(reqSize + 2); //allow for 2 bytes to represent number of arguments 
		// Only the low 16 bits of the size are written, so 65536 arguments would be encoded as a
		// count of 0.
		buff.put(IPCHelpers.shortToByteArray((short)args.size()));
		for (ArgumentMapping argument : args)
		{
			buff.put(argument.getSerializedData());
		}
		
		retBytes = buff.array();

		return retBytes;
	}
}
