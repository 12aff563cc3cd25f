/*
 * Optional result handler held by a ToolsAdapter.Tool; it receives a result code and an Intent and
 * returns a boolean.
 */
package com.cisco.anyconnect.vpn.android.ui.helpers;

import android.content.Intent;

public interface IToolOnResultCB
{
    boolean onResult(int resultCode, Intent data);
}
