/*
 * A style that hands layout inflation, view creation and missing colors to a parent Style, while
 * restyling existing view trees itself. RetrofitStyle walks a view hierarchy breadth-first, looks
 * up a complete theme for each view's tag, and runs every attribute applier against that theme.
 * GetFactory wraps the parent's factory in a DerivedStyleLayoutFactory, and the cue and classic
 * checks answer for the parent.
 */
package com.cisco.anyconnect.vpn.android.ui.theme;

import android.content.ComponentName;
import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.cisco.anyconnect.vpn.android.ui.theme.viewattributes.ImageViewAttributes;
import com.cisco.anyconnect.vpn.android.ui.theme.viewattributes.TextViewAttributes;
import com.cisco.anyconnect.vpn.android.ui.theme.viewattributes.ViewAttributes;
import com.cisco.anyconnect.vpn.android.ui.theme.viewattributes.ViewBaseAttributes;
import com.cisco.anyconnect.vpn.android.util.AppLog;

import java.util.LinkedList;
import java.util.Queue;

public class DerivedStyle extends Style {
	private static final String ENTITY_NAME = "DerivedStyle";
	/**
	 * Shared by all instances and applied in this order: image, base view, then text attributes.
	 */
	private static ViewAttributes[] sViewAttributes = new ViewAttributes[]
    	{
            new ImageViewAttributes(), 
            new ViewBaseAttributes(),
            new TextViewAttributes()
    	};

    private final Style mParent;

    /**
     * Each applier receives this style's own mResources together with the resolved theme.
     */
    private void applyAttributes(View view, Resources.Theme completeTheme)
    {
        for(ViewAttributes attr : sViewAttributes)
        {
            attr.ApplyAttributes(view, completeTheme, mResources);
        }
    }
	
	public DerivedStyle(String prettyName, ComponentName name, String stylePrefix, Resources res, Style parent, boolean isInternal)
	{
		super(prettyName, name, stylePrefix, res, isInternal);
		mParent = parent;
	}
	
	@Override
	public LayoutInflater.Factory GetFactory(Context context) 
	{
		// The parent's factory is built first and wrapped, so inflation can fall back to the
		// parent.
		LayoutInflater.Factory parentFactory = mParent.GetFactory(context);
		return new DerivedStyleLayoutFactory(this, context, parentFactory);
	}

	@Override
	public View CreateStyledView(Context context, String name, AttributeSet attrs) 
	{
		// Creation is left entirely to the parent; a null result is only logged and then returned
		// as is.
		View view = mParent.CreateStyledView(context, name, attrs);
		
		if (view == null) {
			AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME,
					"Unexpected null view created by parent");
			view = null;
		}
		
		return view;
	}

	@Override
	public void RetrofitStyle(View view)
	{
		if (view == null) {
			final String message = "Unexpected NULL parameter in RetrofitStyle";
        	AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, message);
		}
		else {
			// A FIFO queue gives breadth-first order: a group's children are queued before the
			// group is styled. A tree of a root with two children is styled root, child one, child
			// two.
			Queue<View> fifo = new LinkedList<View>();

			fifo.add(view);

			while (! fifo.isEmpty())
			{	
				View node = fifo.remove();
				
				if(node instanceof ViewGroup)
				{
					final ViewGroup layout = (ViewGroup)node;

					for(int i = 0; i < layout.getChildCount(); i++) 
					{
						fifo.add(layout.getChildAt(i));
					}
				}
	
				// The tag is cast to String, so a view whose tag is some other type throws
				// ClassCastException. A null theme skips only that node; its children were already
				// queued and are still visited.
				final Resources.Theme theme = getCompleteTheme((String)node.getTag());

				if(theme != null)
					applyAttributes(node, theme);
			}
		}
	}
	
	public String GetColorRgb(String name)
	{
		// Looks up this style's own colors first and asks the parent only when they give null, so
		// lookups chain through several levels of derived styles.
		String colorRgb = super.GetColorRgb(name);
		
		if (colorRgb == null) {
			colorRgb = mParent.GetColorRgb(name);
		}
		
		return colorRgb;
	}
	
	public boolean IsCuesDerivedStyle()
	{
		return mParent.IsCuesDerivedStyle();
	}
	
	public boolean IsClassicDerivedStyle()
	{
		return mParent.IsClassicDerivedStyle();
	}
}
