package com.cisco.android.host;

import android.widget.TabHost;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowTabHost;

/**
 * Stand-in for a device's TabHost behaviour: the first tab added becomes current, and selecting
 * the current tab changes nothing (Robolectric's TabHost has no current tab until one is set and
 * tells the listener on every selection).
 */
@Implements(TabHost.class)
public class DeviceTabHost extends ShadowTabHost {
	@Implementation
	protected void addTab(TabHost.TabSpec spec) {
		super.addTab(spec);
		if (getCurrentTab() < 0) {
			super.setCurrentTab(0);
		}
	}

	@Implementation
	protected void setCurrentTab(int index) {
		if (index != getCurrentTab()) {
			super.setCurrentTab(index);
		}
	}
}
