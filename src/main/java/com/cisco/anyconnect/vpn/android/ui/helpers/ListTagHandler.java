package com.cisco.anyconnect.vpn.android.ui.helpers;

import android.text.Editable;
import android.text.Html;

import org.xml.sax.XMLReader;

/**
 * Renders the ul/li lists of HTML text, which Html.fromHtml passes to its
 * TagHandler: each li becomes a bulleted line.
 */
public class ListTagHandler implements Html.TagHandler
{
	public void handleTag(boolean opening, String tag, Editable output, XMLReader xmlReader)
	{
		if ("li".equalsIgnoreCase(tag)) {
			if (opening) {
				startLine(output);
				output.append("\u2022 ");
			} else {
				output.append("\n");
			}
		} else if ("ul".equalsIgnoreCase(tag)) {
			startLine(output);
		}
	}

	private static void startLine(Editable output)
	{
		if (output.length() > 0 && output.charAt(output.length() - 1) != '\n') {
			output.append("\n");
		}
	}
}
