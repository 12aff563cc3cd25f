/*
 * Supplies list rows for an array of NativeComponentInfo entries, one row per element, using the
 * position as the item id. getView reuses or inflates a row layout and fills it with a label
 * followed by ": ", a hidden package-name field, a state icon chosen by getStateImageResource, and
 * a state description. If inflation fails or an expected child view is missing, it logs the
 * problem and returns null instead of a row.
 */
package com.cisco.android.nchs;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.cisco.android.nchs.aidl.NCHSState;
import com.cisco.android.nchs.aidl.NativeComponentInfo;
import com.cisco.anyconnect.vpn.android.R;
import com.cisco.anyconnect.vpn.android.util.AppLog;
import com.cisco.anyconnect.vpn.android.util.AppLog.Severity;

public class NativeComponentInfoAdapter extends BaseAdapter {

    private static final String ENTITY_NAME = "NativeComponentInfoAdapter";
    /**
     * Indexed directly by position, so a position outside 0..length-1 throws from getItem and
     * getView.
     */
    private final NativeComponentInfo[] mInfo;
    private final LayoutInflater mInflater;

    /**
     * @param info
     *            The array of NativeComponentInfo objects representing the data that is
     *            used by the list elements.
     * @param inflater
     *            Used to inflate the list item views.
     */
    public NativeComponentInfoAdapter(NativeComponentInfo[] info, LayoutInflater inflater) {
        // Both arguments are required, since every later method reads them without checking.
        if (info == null || inflater == null) {
            throw new IllegalArgumentException("info and inflater cannot be null");
        }
        mInfo = info;
        mInflater = inflater;
    }

    /** {@inheritDoc} */
    public int getCount() {
        return this.mInfo.length;
    }

    /** {@inheritDoc} */
    public Object getItem(int position) {
        return this.mInfo[position];
    }

    /** {@inheritDoc} */
    public long getItemId(int position) {
        // The position doubles as the id, so the third row has id 2.
        return position;
    }

    /** {@inheritDoc} */
    public View getView(int position, View convertView, ViewGroup parent) {
        NativeComponentInfo info = this.mInfo[position];

        // A recycled row is refilled in place; a new one is inflated only when none is offered,
        // with no parent, so the layout root's parent-specific params are not applied.
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.nchs_component_status_item, null);
            if (convertView == null) {
                AppLog.logDebugMessage(Severity.DBG_ERROR, ENTITY_NAME, "Could not inflate the component view");
                return null;
            }
        }

        TextView textView = (TextView) convertView.findViewById(R.id.component_name);
        if (textView == null) {
            AppLog.logDebugMessage(Severity.DBG_ERROR, ENTITY_NAME, "could not find component name view in the component view");
            return null;
        } else {
            // A label "Tunnel" shows as "Tunnel: ".
            textView.setText(info.getLabel() + ": ");
        }

        // The package name goes into a GONE view, so the row carries it without showing it;
        // visibility is set again on every bind, including recycled rows.
        TextView packageNameHidden = (TextView) convertView.findViewById(R.id.component_package_name);
        if (packageNameHidden == null) {
            AppLog.logDebugMessage(Severity.DBG_ERROR, ENTITY_NAME, "could not find component name view in the component view");
            return null;
        } else {
            packageNameHidden.setText(info.getPackageName());
            packageNameHidden.setVisibility(View.GONE);
        }

        ImageView componentState = (ImageView) convertView.findViewById(R.id.component_state);
        if (componentState == null) {
            AppLog.logDebugMessage(Severity.DBG_ERROR, ENTITY_NAME, "Could not find component state view in the component view");
            return null;
        } else {
            componentState.setImageResource(getStateImageResource(info.getState()));
        }

        TextView description = (TextView) convertView.findViewById(R.id.component_state_description);
        if (description == null) {
            AppLog.logDebugMessage(Severity.DBG_ERROR, ENTITY_NAME, "Could not find the component state description view in the component view");
            return null;
        } else {
            description.setText(info.getStateString());
        }

        return convertView;
    }

    /**
     * Maps each state to a drawable; any state not listed here keeps the status_idle default.
     */
    private int getStateImageResource(NCHSState state) {
        int imageResource = R.drawable.status_idle;

        switch (state) {
        case ACTIVE:
            imageResource = R.drawable.status_active;
            break;
        case ATTENTION:
            imageResource = R.drawable.status_attention;
            break;
        case ERROR:
            imageResource = R.drawable.status_error;
            break;
        case TRANSITION:
            imageResource = R.drawable.status_transition;
            break;
        case PAUSED:
            imageResource = R.drawable.status_paused;
            break;
        default:
            break;
        }

        return imageResource;
    }
}
