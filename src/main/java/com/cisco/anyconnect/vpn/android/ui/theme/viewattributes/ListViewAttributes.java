package com.cisco.anyconnect.vpn.android.ui.theme.viewattributes;

import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ListView;

/**
 *
 * Handler of ListView custom view attributes. 
 * Supports DIVIDER and DIVIDER_HEIGHT attributes
 */
public class ListViewAttributes extends ViewAttributes {

	// DIVIDER property of the android.widget.ListView view
	final private static int DIVIDER 		= android.R.attr.divider;
	
	// DIVIDER_HEIGHT property of the android.widget.ListView view
	final private static int DIVIDER_HEIGHT	= android.R.attr.dividerHeight;
	
	// The attributes array that is updated once per class instantiation
	final private static int[] ATTRIBUTES   = { DIVIDER, DIVIDER_HEIGHT };

	/**
	 * applyAttribute is called once per attribute of the array received 
	 * by getAttributes().
	 * It is guaranteed that the attribute has value when applyAttribute
	 * is called.
	 */	
	@Override
	protected void applyAttribute(View v, TypedArray attributesEntity, int idx, Resources res) {				
		
		// Don't handle invalid idx
		if ( (idx < 0) || (idx >= ATTRIBUTES.length) ) return;

		// Obtain desired attribute
		int attribute = ATTRIBUTES[idx];
		
		// ApplyAttributes calls this only after isApplicableTo accepted the view, so the cast to
		// ListView holds.
		ListView listView = (ListView)v;
				
		// Update the relevant attributes
		switch (attribute) {
			
		case DIVIDER: 
		{
			// idx is the position in ATTRIBUTES, which is also the position in the TypedArray
			// obtained from it.
			Drawable div = res.getDrawable(attributesEntity.getResourceId(idx, -1));
			listView.setDivider(div);
			break;
		}
		
		case DIVIDER_HEIGHT: 
		{
			// getLayoutDimension returns a pixel size, or -1 and -2 when the theme gives
			// match_parent and wrap_content.
			int dividerHeight = attributesEntity.getLayoutDimension(idx, -1);
			listView.setDividerHeight(dividerHeight);
			break;
		}
		
		}
	}

	/**
	 * Called on the process of attribute processing. 
	 * The returned array's attributes values will be checked for 
	 * assignment in the current context.
	 * If attribute is assigned, applyAttribute will be called with
	 * the attribute. 
	 */
	@Override
	protected int[] getAttributes() {
		// This array's order fixes the idx passed to applyAttribute: DIVIDER is 0 and
		// DIVIDER_HEIGHT is 1.
		return ATTRIBUTES;
	}

	/**
	 * Return whether this View Attributes handler applicable
	 * to the given view object.
	 * This will return true if the view is of android.widget.ListView type 
	 */
	@Override
	protected boolean isApplicableTo(View v) {
		return v instanceof ListView;
	}		
}
