package com.cisco.anyconnect.vpn.jni;

/**
* PromptEntry contains a single entry from a connect prompt. 
* It contains other information, such as the type of the entry and 
* a list of allowed values for that entry when type is Prompt_Combo.
* Use the getTrimmedLabel method to return the prompt label
* trimmed of extra characters.
*/
public class PromptEntry {
	
	public static final String PROMPT_ENTRY_NAME_USERNAME = "username";
	public static final String PROMPT_ENTRY_NAME_PASSWORD = "password";
	public static final String PROMPT_ENTRY_NAME_SECONDARY_USERNAME = "secondary_username";
	public static final String PROMPT_ENTRY_NAME_SECONDARY_PASSWORD = "secondary_password";
	public static final String PROMPT_ENTRY_NAME_GROUP_LIST = "group_list";
	public static final String PROMPT_ENTRY_NAME_BANNER = "banner";
	public static final String PROMPT_ENTRY_NAME_PIN = "pin";
	public static final String PROMPT_ENTRY_NAME_VERIFY_PIN = "verify_pin";
	
	/**
	 * Holds every PROMPT_ENTRY_NAME constant. Add any new name here as well.
	 */
	public static final String[] PROMPT_ENTRY_NAMES = {
		PROMPT_ENTRY_NAME_USERNAME,
		PROMPT_ENTRY_NAME_PASSWORD,
		PROMPT_ENTRY_NAME_SECONDARY_USERNAME,
		PROMPT_ENTRY_NAME_SECONDARY_PASSWORD,
		PROMPT_ENTRY_NAME_GROUP_LIST,
		PROMPT_ENTRY_NAME_BANNER,
		PROMPT_ENTRY_NAME_PIN,
		PROMPT_ENTRY_NAME_VERIFY_PIN,
		};
	
	/**
	 * Declaration order sets each ordinal. Reordering or inserting constants changes the ordinals
	 * seen across the native boundary.
	 */
	public enum PromptType {
	    // These mimic C enum on native side
		Prompt_Input,
		Prompt_Password, 
		Prompt_Banner, 
		Prompt_Combo, 
		Prompt_Header, 
		Prompt_Hidden,
		Prompt_CheckBox
	};

	/** Label of the prompt entry */
	public String label; 
	/** Name of the prompt entry */
	public String name;
	/** Field value */
	public String value;
	/** Type of the prompt */
	public PromptType type; 

	/** If the field type is a Prompt_Combo, this will be a list of values to display in the combo box */
	public String[] comboValues;

	/**
	* If isEntryGroup is true, then the label should be paired with only 
	* the next prompt entry.
	*/
	public boolean isEntryGroup;

	/** Indicates if value is enabled */ 
	public boolean isEnabled;
	/** Indicates if value is visible (specifically for Prompt_Hidden) */
	public boolean isVisible;
	
	/** Returns string representation of this prompt entry */
	public String toString() {
		String retStr = "PromptEntry:";	
		retStr += "\nlabel:" +  label;
		retStr += "\nname: " +   name;
		retStr += "\nvalue: " +  value;
		retStr += "\ntype: " +  type;
		retStr += "\nisEntryGroup: " +  isEntryGroup; 
		retStr += "\nisEnabled: " +  isEnabled; 
		retStr += "\nisVisible: " +  isVisible; 
		return retStr;
	}
	
    /** Returns label of the prompt entry trimmed and without a trailing colon */
	public String getTrimmedLabel() {
		
		// label must be non-null. Trimming happens first, so "Password: " becomes "Password".
		String returnLabel = label.trim();
		// Only one trailing colon is removed, and whitespace before it stays. For example, "User
		// :" becomes "User ".
		if (returnLabel.endsWith(":"))
			returnLabel = returnLabel.substring(0, returnLabel.length() - 1); 
		return returnLabel;
	}
}
