/*
 * Builds each inflated view through the Style's reflection-based creation, which themes the view
 * from its android:tag, then post-processes it. Text given as a resource reference is swapped for
 * its UITranslator translation, and a ListView gets attributes from the theme built from its tag.
 * A null result from the Style is logged and returned, so the inflater then creates the view
 * itself.
 */
package com.cisco.anyconnect.vpn.android.ui.theme;

import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.cisco.anyconnect.vpn.android.localization.UITranslator;
import com.cisco.anyconnect.vpn.android.ui.theme.viewattributes.ListViewAttributes;
import com.cisco.anyconnect.vpn.android.util.AppLog;

public class StyleLayoutFactory implements LayoutInflater.Factory {

	private static final String ENTITY_NAME = "StyleLayoutFactory";
	private Style mStyle;
	/**
	 * Static, so one attribute applier is shared by every factory instance.
	 */
	private static final ListViewAttributes sListViewAttrs = new ListViewAttributes();
	
	/**
	 * The base context is not kept; only the Style is used later.
	 */
	public StyleLayoutFactory(Style style, Context baseContext) {
		mStyle = style;
	}
		
	@Override
	public View onCreateView(String name, Context context, AttributeSet attrs) {
		
		View view = mStyle.CreateStyledView(context, name, attrs);
		
		if (null == view) {
			AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "Failed to create styled view");
		} else {
			applyTranslation(view, context, attrs);
			applyListViewChanges(view, context, attrs);
		}
		
		return view;
	}

	private void applyTranslation(View view, Context context, AttributeSet attrs) {
		// Stays -1 when the attribute is absent or holds a literal string rather than a resource
		// reference, so literal text is left untranslated.
		int resId = attrs.getAttributeResourceValue("http://schemas.android.com/apk/res/android", "text", -1);
		if (-1 != resId) {	
			if (!(view instanceof TextView)) {
				AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "view has text attribute but is not TextView: " + view);
			} else {
				// The resource is resolved in the inflation context first, so the translator
				// receives the localized source string.
				String originalString = context.getString(resId);
				((TextView) view).setText(UITranslator.getString(originalString));
			}
		}
	}
	
	private void applyListViewChanges(View view, Context context, AttributeSet attrs) {
		if (view instanceof ListView) {
			// Null when the view has no tag or no tag segment names a style, so untagged lists are
			// left as inflated.
			Resources.Theme theme = mStyle.getCompleteTheme(attrs);
			if (null != theme) {
				sListViewAttrs.ApplyAttributes(view, theme, context.getResources());
			}
		}	
	}
}
