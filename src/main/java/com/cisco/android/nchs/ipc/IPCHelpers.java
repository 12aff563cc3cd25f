package com.cisco.android.nchs.ipc;

import com.cisco.android.nchs.codes.NCHSArgumentTypeCode;
import com.cisco.android.nchs.exception.NCHSClientInteractionFailedException;
import com.cisco.anyconnect.vpn.android.util.AppLog;

import java.io.IOException;
import java.io.InputStream;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.util.ArrayList;

/**
 * This class is meant to be accessed statically, to access helper functions used
 * by various parts of the IPC mechanism used by the NCHSService. These helper functions
 * are generic in nature, and not just meant to be used by one particular class.
 * 
 */
public class IPCHelpers
{
    private static final String ENTITY_NAME = "IPCHelpers";

    /**
     * Matches the ArgumentMapping header: one type byte plus a 4-byte length.
     */
    public static final int ARGUMENT_OVERHEAD_SIZE = 5; // 1 byte for type, 4 for the length

    /**
     * Lengths must be strictly below this, so the largest accepted value is 65535 bytes.
     */
    public static final int MAX_ARG_LENGTH = 64 * 1024; // 64 KB

    /**
     * Converts an int to 4 bytes for always being able to send the size of a byte array, allowing the receiver to
     * anticipate the maximum number of bytes the message to come wants to send.
     * 
     * @param theInt
     *            The integer being converted to a byte array
     * @return A byte[] representing an integer in big-endian format
     */
    public static final byte[] intToByteArray(int theInt)
    {
        byte[] byteArray = new byte[4];
        // Most significant byte first: 0x01020304 becomes {01, 02, 03, 04}, and -1 becomes four
        // 0xFF bytes.
        byteArray[0] = (byte) (theInt >>> 24);
        byteArray[1] = (byte) (theInt >>> 16);
        byteArray[2] = (byte) (theInt >>> 8);
        byteArray[3] = (byte) theInt;
        return byteArray;
    }

    /**
     * Converts a short to 2, serving the same purpose as {@link #intToByteArray(int)}, except it is less bytes. It is
     * important to note that it will chop off the upper 16-bits in order to make it a short
     * 
     * @param theShort
     *            The short being converted into a byte array
     * @return A byte[] representing a short in big-endian format
     */
    public static final byte[] shortToByteArray(short theShort)
    {
        byte[] byteArray = new byte[2];
        // The short is sign-extended when promoted, but each cast keeps only 8 bits, so -2 becomes
        // {FF, FE}.
        byteArray[0] = (byte) (theShort >>> 8);
        byteArray[1] = (byte) theShort;
        return byteArray;
    }

    /**
     * This is a helper function which will read from the clientStream to append all arguments given by the client to
     * the given argument list. The stream allows for the variable length of the arguments, and any errors in reading
     * the arguments should empty the ArgumentList.
     * 
     * @param clientStream
     *            The input stream of the connected client, used to read the number of arguments, argument types, and
     *            argument data. The set of client arguments which were succcessfully read will be put in the returned
     *            list. This list is guaranteed to be correct, and to not have any arguments in it unless all reads were
     *            successful, and all data was read into the appropriate argument types.
     * @param returnMessage
     *            This message will signal any errors back to the client
     * @return The list of arguments parsed from the input stream, or null to signal there was a problem parsing this
     *         message from the given stream.
     * @throws IOException
     * @throws NCHSClientInteractionFailedException
     */
    public static ArrayList<ArgumentMapping> parseArgsFromClientInputStream(
            InputStream clientStream,
            IPCReturnMessage returnMessage) throws IOException, NCHSClientInteractionFailedException
    {

        if (clientStream == null)
        {
            AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "Clientstream passed was null, returning null");
            return null;
        }
        ArrayList<ArgumentMapping> retList = new ArrayList<ArgumentMapping>();

        // Read 2 bytes - Get the number of Arguments
        ByteBuffer argCountBuff;
        int numArgs;
        try
        {
            // A null here means the read timed out. Any other IOException, end of stream included,
            // is reported with the same timeout message.
            argCountBuff = IPCHelpers.readBytesIntoBuffer(clientStream, 2);
            if (argCountBuff == null)
            {
                throw new NCHSClientInteractionFailedException(returnMessage,
                        "Timeout Occured when trying to read the number of arguments");
            }
            byte[] temp = argCountBuff.array();
            // Masking with 0xFF undoes sign extension, so the count is unsigned, 0 to 65535; bytes
            // FF FF give 65535.
            numArgs = (temp[0] & 0xFF) << 8;
            numArgs += (temp[1] & 0xFF);
        }
        catch (IOException e)
        {
            throw new NCHSClientInteractionFailedException(returnMessage,
                    "Timeout Occured when trying to read the number of arguments");
        }

        // For each argument, read in the 1 byte type, and then a 4 byte value indicating the size of the parameter
        // to read in next
        for (int i = 0; i < numArgs; i++)
        {
            int argTypeByte;
            try
            {
                // -1 means the client closed the stream. The SocketException is not caught below,
                // so it reaches the caller as an IOException.
                argTypeByte = clientStream.read();
                if (-1 == argTypeByte)
                {
                    throw new SocketException("End of stream reached while reading argument #" + i + " type");
                }
            }
            catch (SocketTimeoutException e)
            {
                throw new NCHSClientInteractionFailedException(returnMessage,
                        "Timeout Occured when trying to read the type of argument #" + i);
            }

            // Unknown type bytes map to null and are rejected before any length is read.
            NCHSArgumentTypeCode argTypeCode = NCHSArgumentTypeCode.getOpCodeForCode(argTypeByte);
            if (argTypeCode == null)
            {
                throw new NCHSClientInteractionFailedException(returnMessage, "Argument #" + i + " type passed (0x" +
                        Integer.toHexString(argTypeByte) + ") not recognized");
            }

            ByteBuffer argLengthBuffer = IPCHelpers.readBytesIntoBuffer(clientStream, 4);
            if (argLengthBuffer == null)
            {
                throw new NCHSClientInteractionFailedException(returnMessage,
                        "Could not read argument length for argument #" +
                        i);
            }

            int argLength;
            try
            {
                // Absolute read at index 0, big-endian, independent of the buffer's position.
                argLength = argLengthBuffer.getInt(0);

                // Checked before the value is read, so the array allocated for it stays under 64
                // KB.
                if (argLength < 0 || argLength >= IPCHelpers.MAX_ARG_LENGTH)
                {
                    throw new NCHSClientInteractionFailedException(returnMessage,
                            "Argument #" +
                            i +
                            " Length parameter invalid");
                }
            }
            catch (IndexOutOfBoundsException e)
            {
                AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME,
                        "IndexOutOfBoundsException while trying to get the argument #" + i + " length");
                throw new NCHSClientInteractionFailedException(returnMessage,
                        "IndexOutOfBoundsException while trying to get the argument length");
            }

            // A length of 0 yields an empty buffer, which then parses as that type's empty value
            // where possible.
            ByteBuffer argValue = IPCHelpers.readBytesIntoBuffer(clientStream, argLength);
            if (argValue == null)
            {
                throw new NCHSClientInteractionFailedException(returnMessage,
                        "Could not read arg value for argument #" +
                        i);
            }
            else
            {
                try
                {
                    // Every failure throws, so the caller never receives a partly filled list.
                    ArgumentMapping val = new ArgumentMapping(argTypeCode, argValue);
                    retList.add(val);
                }
                catch (IllegalArgumentException e)
                {
                    AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR,
                            ENTITY_NAME,
                            "IllegalArguement exception when converting args: ",
                            e);
                    throw new NCHSClientInteractionFailedException(returnMessage,
                            "Could not convert argument to specified type");
                }
            }
        }

        // Returned only when every declared argument was parsed; the list is empty when the count
        // is 0.
        return retList;
    }

    /**
     * This method reads numBytes from the clientStream to populate the returned ByteBuffer (array backed). A timeout is
     * handled, which may still return a buffer that is not filled if it timed out while reading from the
     * clientStream.InputStream.
     * 
     * @param clientStream
     *            The stream meant to be read from, which would most likely be a 2 way ipc protocol
     * @param numBytes
     *            The number of bytes that will be read from the stream
     * @return A filled byte buffer of the number specified, backed by an array, or null if there was a problem with the
     *         client stream. Note this buffer might not be full if there was a timeout
     * @throws IOException
     *             when there is a bad read not related to lack of data at the end of the stream
     */
    public static ByteBuffer readBytesIntoBuffer(InputStream clientStream, int numBytes) throws IOException
    {
        if (clientStream == null)
        {
            AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "Clientstream passed was null, returning null");
            return null;
        }

        ByteBuffer retBuffer = null;

        // Zero is allowed and gives an empty buffer.
        if (numBytes < 0)
        {
            AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "numBytes was not in expected range, returning null");
            return null;
        }

        try
        {
            byte[] buff = new byte[numBytes];
            // read() is called repeatedly, since one call may return fewer than numBytes, until
            // the whole array has been filled.
            int totalRead = 0;
            while (totalRead < numBytes)
            {
                int retValue = clientStream.read(buff, totalRead, numBytes - totalRead);
                if (-1 == retValue)
                {
                    throw new SocketException("End of stream reached while reading.");
                }
                totalRead += retValue;
            }

            // Wraps without copying, with position 0 and limit numBytes, so array() on the result
            // is this array.
            retBuffer = ByteBuffer.wrap(buff);
        }
        catch (SocketTimeoutException e)
        {
            // We don't care, lets keep going
        }

        return retBuffer;
    }
}
