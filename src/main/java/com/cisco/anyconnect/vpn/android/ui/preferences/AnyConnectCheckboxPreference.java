package com.cisco.anyconnect.vpn.android.ui.preferences;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.cisco.anyconnect.vpn.android.R;
import com.cisco.anyconnect.vpn.android.util.AppLog;

/**
 * A checkbox based preference which mirror some property in the persistence
 * manager. Hitting the checkbox updates the mirrored property. No <previous>
 * persisted property is saved.
 * 
 * 
 */
public class AnyConnectCheckboxPreference extends AnyConnectPreference implements
		AnyConnectPreference.AnyConnectPreferenceOnClickListener {

	private static final String ENTITY_NAME = "AnyConnectCheckboxPreference";

	private boolean mChecked = false;
	private boolean mDefault = false;
	private CheckBox mCheckbox = null;
	private final CompoundButton.OnCheckedChangeListener mCheckChangeListener;

	public AnyConnectCheckboxPreference(Context context, AttributeSet attrs) {
		super(context, attrs);

		// Boolean.parseBoolean gives true only for "true", ignoring case. Anything else, including
		// null, makes the default false.
		mDefault = Boolean.parseBoolean(getDefaultValue());
		setWidgetLayoutResource(R.layout.anyconnect_checkbox_preference);

		mCheckChangeListener = new CompoundButton.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				updateFromUi(isChecked);
			}
		};

		// If the layout has no CheckBox with this id, mCheckbox stays null. Clicks and setValue
		// then only log.
		View view = findViewById(R.id.anyconnect_checkbox_preference);
		if (view != null && (view instanceof CheckBox)) {
			mCheckbox = (CheckBox) view;
			mCheckbox.setOnCheckedChangeListener(mCheckChangeListener);
		}

		SetAnyConnectPreferenceOnClickListener(this);

	}

	@Override
	public void onAnyConnectPreferenceClick(AnyConnectPreference pref) {
		if (mCheckbox == null) {
					AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME,
							"no checkbox to update!");
			return;
		}
		// this will call update from The UI for us
		mCheckbox.toggle();
	}

	@Override
	public void UpdateSummary() {
		// do nothing for summary
	}

	@Override
	public void UpdateFromPersistenceManager() {
		boolean val = getBooleanProperty(GetKey(), mDefault);
		setValue(val);
	}

	/*
	 * Called when user modifies our UI, so commit changes to the persistence
	 * manager (i.e. do a mirror in the reverse direction from the above
	 * function of a UI field). Noop old value is preserved in case of error
	 */
	private void updateFromUi(boolean enabledValue) {

		// On a failed write only mChecked is restored. The widget stays where the user put it.
		boolean oldVal = mChecked;
		mChecked = enabledValue;
		if (persistBoolean(enabledValue)) {
			AppLog.logDebugBuildDebugMessage(AppLog.Severity.DBG_TRACE, ENTITY_NAME,
					"updateFromUi: updated " + GetKey() + "=" + enabledValue);
		} else {

			AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME,
					"updateFromUi: could not commit changes to key=" + GetKey());
			// revert in the case of error
			mChecked = oldVal;
		}
	}

	public boolean getValue() {
		return mChecked;
	}

	/*
	 * Called by UpdateFromPersistenceManager to set the UI, so we must not call
	 * updateFromUi to ensure correct behavior, since it only modifies the
	 * persistence manager and shouldn't modify the UI
	 */
	public void setValue(boolean enabledValue) {
		if (mCheckbox == null) {
					AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME,
							"failed to get checkbox for : " + GetKey());
			return;
		}
		mChecked = enabledValue;
		// The listener is detached during the programmatic change so that setChecked does not run
		// updateFromUi. It is reattached right after.
		mCheckbox.setOnCheckedChangeListener(null);
		mCheckbox.setChecked(enabledValue);
		mCheckbox.setOnCheckedChangeListener(mCheckChangeListener);
		// Loading persists the value it just read. If the key was absent, mDefault is what gets
		// written.
		if (!persistBoolean(enabledValue)) {
			AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME,
					"setValue: could not commit changes to key=" + GetKey());
		}
	}

	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		mCheckbox.setEnabled(enabled);
	}

}
