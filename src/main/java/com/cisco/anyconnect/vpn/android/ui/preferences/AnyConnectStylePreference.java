package com.cisco.anyconnect.vpn.android.ui.preferences;

import android.content.Context;
import android.util.AttributeSet;

import com.cisco.anyconnect.vpn.android.ui.theme.ThemeManager;

/**
 * List of the style display names. The chosen name is persisted under the
 * key (read by ThemeManager at start-up) and becomes the current style.
 */
public class AnyConnectStylePreference extends AnyConnectListPreference {

    public AnyConnectStylePreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setValue(String displayName) {
        super.setValue(displayName);
        if (displayName != null) {
            ThemeManager.SetCurrentStyle(displayName);
        }
    }
}
