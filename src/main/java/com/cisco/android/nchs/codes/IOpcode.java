package com.cisco.android.nchs.codes;

import com.cisco.android.nchs.ipc.ArgumentMapping;

import java.util.List;

/*
 * Interface definition of opcode enum functions for use to abstract the differences between 
 * multiple implementations.
 */
public interface IOpcode 
{
    /**
     * Gets the underlying opcode defined in the enum
     * @return opcode
     */
    public byte getCode();

    /**
     * Validates the underlying opcode defined in the enum
     * @return true if the opcode is valid, false otherwise
     */
    public boolean validateCode();

    /**
     * Validates the argument list for this opcode
     * @param args - arguments provided to validate against
     * @return true if these arguments are valid, false otherwise
     */
    public boolean validateArguments(List<ArgumentMapping> args);

    /**
     * Indicates whether or not this opcode requests a disconnect.
     * 
     * @return True for disconnect, false otherwise 
     */
    public boolean shouldDisconnect();

    /**
     * We want to retrieve the name for printouts.
     * @return name The name of this opcode
     */
    public String getName();
}
