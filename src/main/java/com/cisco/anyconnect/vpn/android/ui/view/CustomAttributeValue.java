package com.cisco.anyconnect.vpn.android.ui.view;

import android.content.Context;

import com.cisco.anyconnect.vpn.android.localization.UITranslator;
import com.cisco.anyconnect.vpn.android.util.AppLog;

/**
 * This class holds the raw string representation of a custom
 * android XML attribute whose value is either a literal string
 * or a reference to a string resource ("@string/...").
 *
 */
public class CustomAttributeValue {
	private final String mRawString;
	
	private static final String ENTITY_NAME = "CustomAttributeValue";
	private static final String STRING_RESOURCE_HEADER = "@string/";
	
	/**
	 * A null value is rejected here so getStringValue never has to check for it.
	 */
	public CustomAttributeValue( String rawString ){
		if( rawString == null )
			throw new IllegalArgumentException( "Unexpected null string" );
		
		mRawString = rawString;
	}
	
	public String getStringValue( Context context ){
		String value;
		
		if( mRawString.startsWith( STRING_RESOURCE_HEADER ) ){
			// startsWith already proved the header is at index 0, so "@string/foo" yields "foo",
			// looked up by name in this app's package.
			String resourceIdStr = mRawString.substring( mRawString.indexOf( STRING_RESOURCE_HEADER ) + STRING_RESOURCE_HEADER.length() );
			int resourceIdInt = context.getResources().getIdentifier( resourceIdStr, "string", context.getPackageName() );
			
			// getIdentifier returns 0 for an unknown name; that case logs and returns an empty
			// string rather than throwing.
			if( resourceIdInt == 0 ){
				AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "Not a valid string id: " + resourceIdStr );
				value = "";
			}else
				value = UITranslator.getString( context.getResources().getString( resourceIdInt ) );
		}else
			value = UITranslator.getString( mRawString );
		
		return value;
	}

}
