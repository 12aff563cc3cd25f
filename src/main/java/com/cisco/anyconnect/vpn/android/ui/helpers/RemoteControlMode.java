package com.cisco.anyconnect.vpn.android.ui.helpers;

import com.cisco.anyconnect.vpn.android.R;
import com.cisco.anyconnect.vpn.android.localization.UITranslator;

/**
 * Whether other applications may drive AnyConnect through its URI handler.
 * The setting is stored as the constant's name.
 */
public enum RemoteControlMode
{
	Disabled(R.string.disabled, R.string.remote_control_disabled_descriptive_text),
	Enabled(R.string.enabled, R.string.remote_control_enabled_descriptive_text),
	Prompt(R.string.prompt, R.string.remote_control_prompt_descriptive_text);

	private final int mLabelId;
	private final int mDescriptionId;

	private RemoteControlMode(int labelId, int descriptionId)
	{
		mLabelId = labelId;
		mDescriptionId = descriptionId;
	}

	/**
	 * @return the translated labels, in declaration order
	 */
	public static String[] getTranslatedStrings()
	{
		RemoteControlMode[] modes = values();
		String[] strings = new String[modes.length];
		for (int i = 0; i < modes.length; i++) {
			strings[i] = UITranslator.getString(modes[i].mLabelId);
		}
		return strings;
	}

	/**
	 * @return the names, in declaration order
	 */
	public static String[] getStringValues()
	{
		RemoteControlMode[] modes = values();
		String[] strings = new String[modes.length];
		for (int i = 0; i < modes.length; i++) {
			strings[i] = modes[i].name();
		}
		return strings;
	}

	/**
	 * @return the translated descriptions, in declaration order
	 */
	public static String[] getDescriptiveStringValues()
	{
		RemoteControlMode[] modes = values();
		String[] strings = new String[modes.length];
		for (int i = 0; i < modes.length; i++) {
			strings[i] = UITranslator.getString(modes[i].mDescriptionId);
		}
		return strings;
	}
}
