/*
 * List adapter that draws Tool entries, each with a name, description, request id, required click
 * callback, optional result callback and enabled flag. Callers set the list with setTools, toggle
 * entries by request id with setToolEnabled and read the list back with getTools. getView draws
 * each row's title and summary, greyed out when the tool is disabled.
 */
package com.cisco.anyconnect.vpn.android.ui.helpers;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.cisco.anyconnect.vpn.android.R;
import com.cisco.anyconnect.vpn.android.ui.theme.ThemeManager;
import com.cisco.anyconnect.vpn.android.util.AppLog;

import java.util.LinkedList;
import java.util.List;

public class ToolsAdapter extends BaseAdapter
{
    private static final String ENTITY_NAME = "ToolsAdapter";

    private final LayoutInflater mInflater;
    /**
     * Null until setTools runs, so setTools must come before any call that reads the list.
     */
    private LinkedList<Tool> mTools;

    public ToolsAdapter(Context context)
    {
        mInflater = ThemeManager.GetLayoutInflater(context);
    }

    //This class does NOT copy the values from tools.
    public void setTools(List<Tool> tools)
    {
        // A new LinkedList holds the same Tool objects, so later changes to the caller's list are
        // not seen, but setEnabled on a shared Tool is. No change notification is sent here.
        mTools = new LinkedList<Tool>(tools);
    }

    public List<Tool> getTools()
    {
        // Returns the internal list itself, not a copy.
        return mTools;
    }

    @Override
    public int getCount()
    {
        return mTools.size();
    }

    @Override
    public Object getItem(int position)
    {
        return mTools.get(position);
    }

    @Override
    public long getItemId(int position)
    {
        // Row ids are positions, not request ids.
        return position;
    }

    private Tool getToolByRequestId(int requestId)
    {
        // Linear scan that returns the first match; if two tools share a request id, only the
        // first can be reached.
        for(Tool t: mTools)
        {
            if(t.getRequestId() == requestId)
            {
                return t;
            }
        }
        return null;
    }
    
    public boolean setToolEnabled(int requestId, boolean enabled)
    {
        Tool t = getToolByRequestId(requestId);
        // An unknown request id returns false and triggers no redraw.
        if(null == t)
        {
            return false;
        }
    
        t.setEnabled(enabled);
        // Makes the list view call getView again, so the new enabled state is shown.
        notifyDataSetChanged();
        
        return true;
    }
    
    @Override
    public View getView(int position, View convertView, ViewGroup root)
    {
        // Recycled rows are reused; only a null convertView is inflated.
        if (null == convertView)
        {
            // If it's not recycled, initialize some attributes
            convertView = mInflater.inflate(R.layout.tool_list_item, null);
            if(null == convertView)
            {
                AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "could not inflate tool list item layout");
                return null;
            }
        }

        Tool t = mTools.get(position);

        TextView tv_title = (TextView) convertView.findViewById(R.id.tool_item_title);
        // A layout missing either text view makes getView log and return null.
        if(null == tv_title)
        {
            AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "could not find title view");
            return null;
        }
        tv_title.setText(t.mName);

        TextView tv_summary = (TextView) convertView.findViewById(R.id.tool_item_summary);
        if(null == tv_summary)
        {
            AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "could not find summary view");
            return null;
        }
        tv_summary.setText(t.mDescription);
        
        // The enabled state is set on the row and on both text views every time, because a
        // recycled row may still carry another tool's state.
        convertView.setEnabled(t.isEnabled());
        tv_title.setEnabled(t.isEnabled());
        tv_summary.setEnabled(t.isEnabled());

        ThemeManager.ApplyExternalTheme(convertView);
        
        return convertView;
    }

    public static class Tool
    {
        private final String mName;
        private final String mDescription;
        private final int mRequestId;
        private final IToolOnClickCB mClickCb;
        private final IToolOnResultCB mResultCb; //May be null if activity does not return a value
        private boolean mEnabled;

        public Tool(String name, String desc, int requestId, IToolOnClickCB clickCb, IToolOnResultCB resultCb)
        {
            mName = name;
            mDescription = desc;
            mRequestId = requestId;
            mResultCb = resultCb;
            mClickCb = clickCb;
            mEnabled = true;
            
            // The fields are assigned before this check, but a null name, description or click
            // callback still makes the constructor throw; the result callback may be null.
            if(null == name || null == desc || null == clickCb)
            {
                throw new IllegalArgumentException("name, desc, and clickCb are required to not be null");
            }
        }
        
        public String getName()
        {
            return mName;
        }
        
        public String getDescription()
        {
            return mDescription;
        }
        
        public IToolOnClickCB getOnClickCB()
        {
            return mClickCb;
        }
        
        public int getRequestId()
        {
            return mRequestId;
        }

        public IToolOnResultCB getResultCB()
        {
            return mResultCb;
        }

        /**
         * True when a result callback is present; false means there is nothing to hand a result
         * to.
         */
        public boolean hasCallback()
        {
            return null != mResultCb;
        }
        
        public void setEnabled(boolean enabled)
        {
            mEnabled = enabled;
        }
         
        public boolean isEnabled()
        {
            return mEnabled;
        }
    }
}
