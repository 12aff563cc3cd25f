package com.cisco.anyconnect.vpn.android.ui.theme.viewattributes;

import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;

/**
 * Applies the theme's src drawable to ImageView instances; other views are skipped by
 * isApplicableTo.
 */
public class ImageViewAttributes extends ViewAttributes {

	@Override
	protected boolean isApplicableTo(View v) {
		return v instanceof ImageView;
	}

	//
	// Enum that contains the indexes for the relevant attributes
	//
	private enum AttributeIndex{
		src (android.R.attr.src)
		;
		
		private int mAndroidIndex;
		
		AttributeIndex(int androidIndex){
			mAndroidIndex = androidIndex;
		}
		
		public int GetAttributeIndex(){
			return mAndroidIndex;
		}
	}
	
	//
	// The array that contains all the indices of this view attributes.
	// This array is filled up once per application instance of ImageViewAttributes
	//
	private static int[] sAttrs;
	
	// Initialize the array of attributes
	static{
		AttributeIndex[] values = AttributeIndex.values();
		
		sAttrs = new int[values.length];
		
		for (int i=0; i<values.length;i++)
		{
			// Slot i holds the attribute of the constant with ordinal i, and applyAttribute maps
			// idx back through values()[idx], so this order ties the two together.
			sAttrs[i] = values[i].GetAttributeIndex();
		}
	}
	
	@Override
	protected int[] getAttributes() {
		return sAttrs;
	}

	@Override
	protected void applyAttribute(View v, TypedArray attributesEntity, int idx, Resources res) {
		AttributeIndex[] values = AttributeIndex.values();
		
		// Don't handle invalid idx and support only the attributes in the enum AttributeIndex
		if ( (idx < 0) || (idx >= values.length) ) return;
				
		ImageView imageView = (ImageView)v;
		AttributeIndex index = values[idx];
				
		// Update the relevant attributes
		switch(index){
		
			case src:
			{
				// Reached only when hasValue is true; the value is read as a drawable resource
				// reference.
				Drawable imageSrc = res.getDrawable(attributesEntity.getResourceId(idx, -1));			
				imageView.setImageDrawable(imageSrc);
				break;
			}
		}
	}
}
