/*
 * Callback held by each ToolsAdapter.Tool as its required click action; it takes and returns
 * nothing.
 */
package com.cisco.anyconnect.vpn.android.ui.helpers;

public interface IToolOnClickCB
{
    void onClick();
}
