/*
 * List adapter over an ordered map whose Integer keys are passed to UITranslator.getString as row
 * labels and whose String values are shown beside them. Rows follow the map's insertion order. The
 * caller's map is used directly, so both putItem and outside changes to it affect the rows.
 */
package com.cisco.anyconnect.vpn.android.ui.helpers;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.cisco.anyconnect.vpn.android.R;
import com.cisco.anyconnect.vpn.android.localization.UITranslator;
import com.cisco.anyconnect.vpn.android.ui.theme.ThemeManager;

import java.util.LinkedHashMap;

public class VPNStatsAdapter extends BaseAdapter
{
    private LinkedHashMap<Integer, String> mItems;
    private LayoutInflater mInflater;
    private int mListItemXML;
    private boolean allItemsClickable;

    public VPNStatsAdapter(LinkedHashMap<Integer, String> items,
        LayoutInflater inflater, int listItemXML, boolean allItemsClickable)
    {
        mItems = items;
        mInflater = inflater;
        mListItemXML = listItemXML;
        this.allItemsClickable = allItemsClickable;
    }

    public Object getItem(String key)
    {
        try
        {
            // Parses the text key, so "12" looks up key 12; a non-numeric key returns null, as
            // does a number that is not in the map.
            return mItems.get(Integer.valueOf(key));
        }
        catch (NumberFormatException e)
        {
            return null;
        }
    }

    @Override
    public int getCount()
    {
        return mItems.size();
    }

    @Override
    public Object getItem(int position)
    {
        // Copies all keys into an array on each call to find the key at a position, so the item
        // returned is the Integer key, not its value.
        return mItems.keySet().toArray()[position];
    }

    public void putItem(Integer key, String value)
    {
        // Re-putting an existing key keeps its row position, while a new key goes last; no
        // notifyDataSetChanged is sent.
        mItems.put(key, value);
    }

    @Override
    public long getItemId(int position)
    {
        return position;
    }

    @Override
    public boolean isEnabled(int position) {
        // Rows are clickable only when allItemsClickable is true; otherwise every row reports
        // disabled.
        return allItemsClickable ? super.isEnabled(position) : false;
    };

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        if (convertView == null)
        {
            // If it's not recycled, initialize some attributes
            convertView = mInflater.inflate(mListItemXML, null);
        }

        TextView label = (TextView) convertView.findViewById(R.id.stat_list_label_text);
        if (label != null)
        {
            // The position is mapped to its key, the key is translated for the label, and the same
            // key then looks up the value text.
            label.setText(UITranslator.getString(((Integer) getItem(position)).intValue()));
        }

        TextView value = (TextView) convertView.findViewById(R.id.stat_list_value_text);
        if (value != null)
        {
            value.setText(mItems.get(getItem(position)));
        }

        ThemeManager.ApplyExternalTheme(convertView);
        return convertView;
    }
}
