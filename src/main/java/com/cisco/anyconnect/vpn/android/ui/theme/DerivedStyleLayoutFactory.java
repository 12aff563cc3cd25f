package com.cisco.anyconnect.vpn.android.ui.theme;

import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;

import com.cisco.anyconnect.vpn.android.ui.theme.viewattributes.ImageViewAttributes;
import com.cisco.anyconnect.vpn.android.ui.theme.viewattributes.TextViewAttributes;
import com.cisco.anyconnect.vpn.android.ui.theme.viewattributes.ViewAttributes;
import com.cisco.anyconnect.vpn.android.ui.theme.viewattributes.ViewBaseAttributes;
import com.cisco.anyconnect.vpn.android.util.AppLog;

/**
 * Layout factory of a DerivedStyle: the parent style's factory creates the
 * view (translated and styled by the parent), then the attributes of this
 * style's rules named by the view's tag are applied on top.
 */
public class DerivedStyleLayoutFactory implements LayoutInflater.Factory {

	private static final String ENTITY_NAME = "DerivedStyleLayoutFactory";

	/**
	 * Same handlers, in the same order, as DerivedStyle.RetrofitStyle.
	 */
	private static final ViewAttributes[] sViewAttributes = new ViewAttributes[]
		{
			new ImageViewAttributes(),
			new ViewBaseAttributes(),
			new TextViewAttributes()
		};

	private final DerivedStyle mStyle;
	private final LayoutInflater.Factory mParentFactory;

	public DerivedStyleLayoutFactory(DerivedStyle style, Context baseContext, LayoutInflater.Factory parentFactory) {
		mStyle = style;
		mParentFactory = parentFactory;
	}

	@Override
	public View onCreateView(String name, Context context, AttributeSet attrs) {
		View view = (mParentFactory != null)
				? mParentFactory.onCreateView(name, context, attrs)
				: mStyle.CreateStyledView(context, name, attrs);

		if (null == view) {
			AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "Failed to create view for " + name);
		} else {
			Resources.Theme theme = mStyle.getCompleteTheme(attrs);
			if (null != theme) {
				for (ViewAttributes attr : sViewAttributes) {
					attr.ApplyAttributes(view, theme, mStyle.mResources);
				}
			}
		}

		return view;
	}
}
