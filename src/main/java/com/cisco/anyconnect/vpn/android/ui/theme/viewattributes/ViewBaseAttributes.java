package com.cisco.anyconnect.vpn.android.ui.theme.viewattributes;

import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;

import com.cisco.anyconnect.vpn.android.util.AppLog;

/**
 * 
 * View Base Attributes helper class.
 * This class contains some basic attributes of View.
 *
 */
public class ViewBaseAttributes extends ViewAttributes {
	/**
	 * Tag used when logging a background value that could not be applied.
	 */
	private static final String ENTITY_NAME = "ViewBaseAttributes";
	
	@Override
	protected boolean isApplicableTo(View v) {
		// Currently, the view base attributes shell be applied to all kinds of views.
		return true;
	}

	/**
	 * enum whose each element relates to an interesting attribute.
	 */
	private enum AttributeIndex{
		/**
		 * Order matters. padding precedes the side-specific paddings, and ApplyAttributes walks
		 * the attributes in this order, so a specific side always overrides the general padding.
		 */
		background 		(android.R.attr.background),
		layout_width	(android.R.attr.layout_width),
		layout_height	(android.R.attr.layout_height),
		padding			(android.R.attr.padding),
		paddingBottom	(android.R.attr.paddingBottom),
		paddingLeft		(android.R.attr.paddingLeft),
		paddingRight	(android.R.attr.paddingRight),
		paddingTop		(android.R.attr.paddingTop),
		visibility		(android.R.attr.visibility);
		
		private int mAndroidIndex;
		
		AttributeIndex(int androidIndex){
			mAndroidIndex = androidIndex;
		}
		
		public int GetAttributeIndex(){
			return mAndroidIndex;
		}
	}

	/**
	 * The array of attributes that is constructed once per application instance
	 */
	private static int[] sAttrs;
	
	/*
	 * Bind the array of attributes from the enum values
	 */
	static{
		AttributeIndex[] values = AttributeIndex.values();
		
		sAttrs = new int[values.length];
		
		for (int i=0; i<values.length;i++)
		{
			sAttrs[i] = values[i].GetAttributeIndex();
		}
	}
	
	/**
	 * Static as the returned elements are constant
	 */
	@Override
	protected int[] getAttributes() {
		return sAttrs;
	}
	
	/**
	 * Internal raw value of the paddings. 
	 * These values will be used as associated-padding values in the @link finishApply method
	 * as we handle a subset of padding values
	 */
	private int mPaddingLeft;
	/**
	 * -1 marks a side the theme did not set; startApply resets all four for each view.
	 */
	private int mPaddingRight;
	private int mPaddingTop;
	private int mPaddingBottom;
		
	/**
	 * Called on the process of attribute handling. 
	 * will be called once for each of the attributes assigned
	 * for the current view (more specifically will be called only
	 * for those attributes that has assigned values).
	 */	
	@Override
	protected void applyAttribute(View v, TypedArray attributesEntity, int idx, Resources res) {
		AttributeIndex[] values = AttributeIndex.values();
		
		// Don't handle invalid idx
		if ( (idx < 0) || (idx >= values.length) ) return;
		
		// Get the view params
		ViewGroup.LayoutParams layoutParams = v.getLayoutParams();

		// Get the attribute index
		AttributeIndex index = values[idx];

		// Apply view base attributes
		switch(index){
		
			case background:
			{
				// A color literal has no resource id, so getResourceId returns -1 and getDrawable
				// throws NotFoundException. The handler then reads the value as a color instead.
				try{
					Drawable d = res.getDrawable(attributesEntity.getResourceId(idx, -1));
					v.setBackgroundDrawable(d);
				} catch (Resources.NotFoundException e) {
					
					// Try to obtain the color resource (It may be new ARGB format of color attr.)
					try {
						// Obtain the color from the current theme/resource
						int color = attributesEntity.getColor(idx, -1);
						
						// At this point we can set the ARGB color style to the element
						v.setBackgroundColor(color);
								
					} catch (Resources.NotFoundException ex) {
							// Log to the log console that unknown custom view attribute encountered 
							// and ignore this attribute value
							AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR,ENTITY_NAME,
									"Invalid background attribute for view " + v.getTag());
					}
				}
				break;
			}	
						
			case layout_width:
			{
				// Layout params are null while the view has no parent; the size is then left
				// untouched.
				if (layoutParams != null) {
					// getLayoutDimension keeps match_parent (-1) and wrap_content (-2) as given.
					// setLayoutParams is what makes the change take effect.
					layoutParams.width = attributesEntity.getLayoutDimension(idx, -1);
					v.setLayoutParams(layoutParams);
				}
				break;
			}
		
			case layout_height:
			{
				if (layoutParams != null) {
					layoutParams.height = attributesEntity.getLayoutDimension(idx, -1);
					v.setLayoutParams(layoutParams);
				}
				break;
			}
			
			case padding:
			{
				// when specific side is omitted - it shell be handled by the an implicit
				//   association
				// In our case only the following paddings are associated:
				//      - paddingLeft 
				//      - paddingRight
				//      - paddingTop
				//      - paddingBottom
				int padding = attributesEntity.getDimensionPixelSize(idx, -1);
				// For example, padding=8px with paddingTop=2px ends as left, right and bottom 8
				// and top 2, because paddingTop is processed afterwards.
				mPaddingLeft 	= padding;
				mPaddingRight 	= padding;
				mPaddingTop 	= padding;
				mPaddingBottom	= padding;
				break;
			}
			
			case paddingLeft:
			{
				mPaddingLeft = attributesEntity.getDimensionPixelSize(idx, -1);
				break;
			}
			
			case paddingBottom:
			{
				mPaddingBottom =  attributesEntity.getDimensionPixelSize(idx, -1);
				break;
			}
			
			case paddingRight:
			{
				mPaddingRight =  attributesEntity.getDimensionPixelSize(idx, -1);
				break;
			}
			
			case paddingTop:
			{
				mPaddingTop =  attributesEntity.getDimensionPixelSize(idx, -1);
				break;
			}
						
			case visibility:
			{
				// Get value according to visibility flag and set it
				int visibilityNdx = attributesEntity.getInt(idx, 0);
				// The raw value must be 0, 1 or 2 (visible, invisible, gone); any other value
				// falls outside the table.
				v.setVisibility(sVisibilityFlags[visibilityNdx]);
				break;
			}
		}
	}

	/*
	 * View visibility flags, indexed by the raw visibility attribute value
	 */
	private static final int sVisibilityFlags[] = { View.VISIBLE, View.INVISIBLE, View.GONE };
	
	/**
	 * Marks initial propagation of the attributes on the given view 
	 */
	@Override
	protected void startApply(View v) {
		
		// Initialize padding values to default magnitudes to use into the @link finishApply method
		mPaddingLeft 	= -1;
		// These fields persist on the instance, so each view starts from "not given".
		mPaddingRight 	= -1;
		mPaddingTop 	= -1;
		mPaddingBottom 	= -1;
	}

	/**
	 * Marks the end of the propagation of the attributes on the given view.
	 * Apply of padding attributes done here as all the related
	 * padding properties should be set in advance to perform smooth padding fusion
	 */
	@Override
	protected void finishApply(View v) {
		// Check if valid values were found
		if ((mPaddingLeft != -1) || (mPaddingRight != -1) || (mPaddingTop != -1) || (mPaddingBottom != -1)){
			
			// Setup padding param values of a view according to specified attributes results
			int resPaddingLeft = (-1 == mPaddingLeft)?v.getPaddingLeft():mPaddingLeft;
			int resPaddingRight = (-1 == mPaddingRight)?v.getPaddingRight():mPaddingRight;
			int resPaddingTop = (-1 == mPaddingTop)?v.getPaddingTop():mPaddingTop;
			// Sides not given keep the view's current padding; for example, only paddingLeft=4
			// changes the left edge alone. setPadding takes left, top, right, bottom.
			int resPaddingBottom = (-1 == mPaddingBottom)?v.getPaddingBottom():mPaddingBottom;
			
			// Finally apply the padding values according to the policy described earlier
			v.setPadding(resPaddingLeft, resPaddingTop, resPaddingRight, resPaddingBottom);
		}
	}

}
