/*
 * Base customization that does nothing: Apply returns null, IsCustomizationNeeded always returns
 * false, and GetName returns mName, which nothing here assigns.
 */
package com.cisco.anyconnect.vpn.android.ui.theme;

import android.util.AttributeSet;
import android.view.View;

public class Customization {
	private String mName;
	
	public Customization()
	{
		
	}

	public String GetName()
	{
		return mName;
	}
	
	public View Apply(View view)
	{
		return null;
	}

	public boolean IsCustomizationNeeded(String name, AttributeSet attrs)
	{
		return false;
	}
}
