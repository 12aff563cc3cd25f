/*
 * Reuses all the checkbox behaviour of its parent and changes only the persistence type it
 * reports, which is always NCHS, so the value is stored under that type rather than the parent's.
 */
package com.cisco.anyconnect.vpn.android.ui.preferences;

import android.content.Context;
import android.util.AttributeSet;

/**
 * AnyConnect implementation of a checkbox preference specifically for NCHS.
 *
 */
public class AnyConnectNchsCheckboxPreference extends AnyConnectCheckboxPreference {   

    public AnyConnectNchsCheckboxPreference(Context context, AttributeSet attrs) {
        super(context, attrs);      
    }
    
    /* (non-Javadoc)
     * @see com.cisco.anyconnect.vpn.android.ui.preferences.AnyConnectPreference#getPersistenceType()
     */
    @Override
    public AnyConnectPreferenceManager.PersistenceType getPersistenceType() {
        return AnyConnectPreferenceManager.PersistenceType.NCHS;
    }

}
