package com.cisco.anyconnect.vpn.android.ui.preferences;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.AttributeSet;

/**
 * AnyConnect implementation of a list preference: clicking it shows a
 * single-choice dialog of the entries; the chosen entry's value is persisted
 * as a string under the key. The summary shows the chosen entry's
 * description, or the entry itself when no descriptions are set.
 */
public class AnyConnectListPreference extends AnyConnectDialogPreference {

    private CharSequence[] mEntries;
    private CharSequence[] mEntryValues;
    private CharSequence[] mEntryDescriptions;
    private int mClickedIndex = -1;

    public AnyConnectListPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** The labels shown in the dialog. */
    public void setEntries(CharSequence[] entries) {
        mEntries = entries;
        UpdateSummary();
    }

    /** The values persisted for the entries, in the same order. */
    public void setEntryValues(CharSequence[] entryValues) {
        mEntryValues = entryValues;
        UpdateSummary();
    }

    /** The summaries shown for the entries, in the same order. */
    public void setEntryDescriptions(CharSequence[] entryDescriptions) {
        mEntryDescriptions = entryDescriptions;
        UpdateSummary();
    }

    /**
     * @return the persisted value, or the xml default value (null if none)
     */
    public String getValue() {
        return getStringProperty(GetKey(), getDefaultValue());
    }

    /**
     * Persists the value and updates the summary.
     */
    public void setValue(String value) {
        persistString(value);
    }

    private int findIndexOfValue(String value) {
        if (value != null && mEntryValues != null) {
            for (int i = 0; i < mEntryValues.length; i++) {
                if (value.equals(String.valueOf(mEntryValues[i]))) {
                    return i;
                }
            }
        }
        return -1;
    }

    private static CharSequence itemAt(CharSequence[] items, int index) {
        return (items != null && index >= 0 && index < items.length) ? items[index] : null;
    }

    @Override
    public void UpdateSummary() {
        int index = findIndexOfValue(getValue());
        CharSequence summary = itemAt(mEntryDescriptions, index);
        if (summary == null) {
            summary = itemAt(mEntries, index);
        }
        if (summary != null) {
            SetSummary(summary);
        } else {
            super.UpdateSummary();
        }
    }

    @Override
    protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
        super.onPrepareDialogBuilder(builder);
        mClickedIndex = -1;
        // Picking an entry closes the dialog as a positive result; only Cancel remains.
        builder.setPositiveButton(null, null);
        builder.setSingleChoiceItems(mEntries, findIndexOfValue(getValue()),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        mClickedIndex = which;
                        AnyConnectListPreference.this.onClick(dialog, DialogInterface.BUTTON_POSITIVE);
                        dialog.dismiss();
                    }
                });
    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {
        super.onDialogClosed(positiveResult);
        CharSequence value = itemAt(mEntryValues, mClickedIndex);
        if (positiveResult && value != null) {
            setValue(value.toString());
        }
    }
}
