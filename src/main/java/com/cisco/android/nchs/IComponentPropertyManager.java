package com.cisco.android.nchs;

import java.io.Serializable;
import java.util.TreeMap;

/**
 * Interface used to define how properties can be loaded and saved
 * for a given component.
 */
public interface IComponentPropertyManager
{
	/** 
	 * This method loads the properties for an component based on it's package id.
	 * 	 
	 * If an error occurs an empty tree map will be returned.  Any exceptions that are thrown
	 * by any internal functions will be handled and an empty tree map returned.
	 * 
	 * @param packageId Package id of component to save properties for
	 * @return TreeMap<String, String> will may be empty until component properties are loaded
	 * @throws SecurityException - if the caller's UID doesn't match the expected 
	 *         slave/storage path in the map of known components.
	 */
	public TreeMap<String, String> LoadProperties(String packageId);
	
	/** 
	 * This method saves the properties for an component based on it's package id.
	 * @param packageId Package id of component to save properties for
	 * @param properties TreeMap objects containing the key-value pairs to be written
	 * 					TreeMap must implement Serializable interface
	 * @return boolean, true if save was successful false otherwise
	 * @throws SecurityException - if the caller's UID doesn't match the expected 
	 *         slave/storage path in the map of known components.
	 */
	public boolean SaveProperties(String packageId, Serializable properties);
}
