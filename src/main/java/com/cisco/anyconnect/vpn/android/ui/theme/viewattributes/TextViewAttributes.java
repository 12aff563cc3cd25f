package com.cisco.anyconnect.vpn.android.ui.theme.viewattributes;

import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

/**
 * 
 * Text View Attributes helper class.
 * This class supports attributes applicable to TextView
 *
 */
public class TextViewAttributes extends ViewAttributes {

	// Raw values of the typeface attribute
	private static final int TypeFace_Normal 	= 0;
	/**
	 * These match the integer values the typeface attribute stores: 0 normal, 1 sans, 2 serif, 3
	 * monospace.
	 */
	private static final int TypeFace_Sans 		= 1;
	private static final int TypeFace_Serif 	= 2;
	private static final int TypeFace_Monospace = 3;
	
	@Override
	protected boolean isApplicableTo(View v) {
		return v instanceof TextView;
	}

	/**
	 * enum whose each element relates to an interesting attribute.
	 */
	private enum AttributeIndex{
		/**
		 * Declaration order gives each constant's position in sAttrs and in the TypedArray, and
		 * applyAttribute resolves idx through values()[idx].
		 */
		textColor 			(android.R.attr.textColor), 
		textColorHighlight 	(android.R.attr.textColorHighlight),	
		textColorHint 		(android.R.attr.textColorHint),
		textColorLink 		(android.R.attr.textColorLink),
		typeFace			(android.R.attr.typeface),
		textStyle			(android.R.attr.textStyle),
		textSize			(android.R.attr.textSize);
		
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
	 * Temporary storage for setting up custom font style for View
	 */
	private int mTextStyleRaw;
	
	/**
	 * Temporary storage for setting up custom font type face for View
	 */
	private int mTypeFaceRaw;
	
	/**
	 * Prepare the text view for customized type face
	 * 
	 * @param view the view instance
	 * @param typeFaceRaw the type face value in raw form
	 * @param textStyleRaw the style enum value
	 */
	private void applyTypeFaceRaw(TextView view,int typeFaceRaw, int textStyleRaw){
		
		// Setup the typeface param according to raw numeric type face
		Typeface typeFace;
		
		// typeFaceRaw is -1 when only textStyle was given, so it lands in default and keeps the
		// view's current typeface.
		switch (typeFaceRaw){
			case TypeFace_Normal:
				typeFace = Typeface.DEFAULT;
				break;
				
			case TypeFace_Sans:
				typeFace = Typeface.SANS_SERIF;
				break;
				
			case TypeFace_Serif:
				typeFace = Typeface.SERIF;
				break;
				
			case TypeFace_Monospace:
				typeFace = Typeface.MONOSPACE;
				break;
				
			default:
				// Default is to setup the type face to be with current type face of the view
				typeFace = view.getTypeface();
				break;
		}
		
		// Check if type style needs to be updated
		if( -1 == textStyleRaw){
			// Apply type face without explicit type style (other then the content that comes along the type face)
			view.setTypeface(typeFace);
		} else{
			// Apply type face with explicitly chosen type style from the text style provided
			view.setTypeface(typeFace, textStyleRaw);
		}
	}
	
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
		
		// Get the specific view instance
		TextView textView = (TextView)v;

		// Get the attribute index
		AttributeIndex index = values[idx];
				
		// Apply the attribute either by common properties or by specific properties
		switch(index){
			case textColor:
			{
				textView.setTextColor(attributesEntity.getColorStateList(idx));
				break;	
			}
			
			case textColorHint:
			{
				textView.setHintTextColor(attributesEntity.getColorStateList(idx));
				break;
			}
			
			case textColorLink:
			{
				textView.setLinkTextColor(attributesEntity.getColorStateList(idx));
				break;	
			}
			
			case textColorHighlight:
			{
				textView.setHighlightColor(attributesEntity.getColor(idx, 0));
				break;
			}
			
			case textSize:
			{
				textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, attributesEntity.getDimension(idx, textView.getTextSize()));
				break;
			}
						
			case typeFace:
			{
				// Only stored here, because typeface and style must go into one setTypeface call
				// and either may be absent. Both are applied in finishApply.
				mTypeFaceRaw = attributesEntity.getInt(idx, -1);
				break;
			}
			
			case textStyle:
			{
				mTextStyleRaw =attributesEntity.getInt(idx, -1);
				break;
			}
		}
	}

	/**
	 * Marks initial propagation of the attributes on the given view 
	 */
	@Override
	protected void startApply(View v) {
		// The fields live on the handler instance and would otherwise carry over from the previous
		// view, so one instance applies to one view at a time. -1 means "not given".
		mTypeFaceRaw 	= -1;
		mTextStyleRaw 	= -1;
	}

	/**
	 * Marks the end of the propagation of the attributes on the given view.
	 * Apply of font style attributes is done here as all the related attributes
	 * should be set in advance to apply the font style properties.
	 */
	@Override
	protected void finishApply(View v) {
		// Check if valid values were found
		if ((mTypeFaceRaw != -1) || (mTextStyleRaw != -1)){
			// For example, if only textStyle=1 is given, typeFaceRaw stays -1, so the view keeps
			// its typeface and gets setTypeface(current, 1).
			applyTypeFaceRaw((TextView)v, mTypeFaceRaw, mTextStyleRaw);
		}
	}
	
}
