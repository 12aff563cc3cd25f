/*
 * Holds the label string id, content view id and tag for one tab, and turns them into a
 * TabHost.TabSpec with a custom indicator view.
 */
package com.cisco.anyconnect.vpn.android.ui.helpers;

import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;

import com.cisco.anyconnect.vpn.android.R;
import com.cisco.anyconnect.vpn.android.localization.UITranslator;

public class TabInfo
{
    private String mTag;
    private int mLabel;
    private int mContent;

    public TabInfo(int label, int content, String tag)
    {
        // Negative ids and a null tag are rejected; an id of 0 passes.
        if(0 > label || 0 > content || null == tag)
        {
            throw new IllegalArgumentException();
        }

        mLabel = label;
        mContent = content;
        mTag = tag;
    }

    public TabHost.TabSpec getTabSpec(TabHost tabHost, LayoutInflater layoutInflater, Resources res, TabWidget tabWidget)
    {
        TabHost.TabSpec spec = null;

        // attachToRoot is false, so tabWidget only supplies layout parameters and the indicator is
        // not added to it here.
        View indicatorView = layoutInflater.inflate(R.layout.tab_indicator, tabWidget, false);
        // If the indicator or its title view is missing, the method returns null and builds no tab
        // spec.
        if (null != indicatorView)
        {
            TextView indicatorTitle = (TextView) indicatorView.findViewById(R.id.tab_indicator_title);
            if(null != indicatorTitle)
            {
                // UITranslator resolves the label id to the text that is displayed.
                indicatorTitle.setText(UITranslator.getString(mLabel));

                spec = tabHost.newTabSpec(mTag).setIndicator(indicatorView).setContent(mContent);
            }
         }

         return spec;
    }


}
