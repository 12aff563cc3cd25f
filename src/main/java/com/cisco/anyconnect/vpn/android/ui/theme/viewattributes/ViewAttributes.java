package com.cisco.anyconnect.vpn.android.ui.theme.viewattributes;

import android.content.res.Resources;
import android.content.res.TypedArray;
import android.view.View;

/**
 * Base class to facilitate the attribute propagation mechanism of a UI element.
 * This class inspects the theme attributes and sets it up on the view. 
 */
public abstract class ViewAttributes {
	
	/**
	 * Sign whether this View Attributes handler is applicable to this View type
	 * @param v view specified
	 * @return true if the current View Attributes handler can be applied to the view specified
	 */
	abstract protected boolean isApplicableTo(View v);
	
	/**
	 * Called on the process of attribute processing. 
	 * The returned array's attributes values will be checked for 
	 * assignment in the current context.
	 * If attribute is assigned, applyAttribute will be called with
	 * the attribute. 
	 */
	abstract protected int[] getAttributes();
	
	/**
	 * Called on the process of attribute processing. 
	 * will be called once for each of the attributes assigned
	 * for the current view (more specifically will be called only
	 * for those attributes that has assigned values).
	 */
	abstract protected void applyAttribute(View v,
								  TypedArray attributesEntity, 
								  int index, 
								  Resources res);
	
	/**
	 * Should be called when start on the process of attribute propagation for some view.
	 * No implementation by default. 
	 * Can be overrided by subclasses in order to perform a popper
	 * initialization phase of variables that participate in process of attribute propagation for a specific view.
	 * @param v view to apply attributes on.
	 */
	protected void startApply(View v)	{
	}
	
	/**
	 * Should be called when user of this object decides on termination of the attributes propagation for some view.
	 * @param v view to apply attributes on.	 
	 */
	protected void finishApply(View v)	{
	}
	
	/**
	 * Main entry point of the attributes propagation
	 * on a specific view.
	 * @param v view to apply attributes on.
	 * @param theme themes.
	 * @param res resources.
	 */
	public void ApplyAttributes(View v,
								Resources.Theme theme,
								Resources res){

		// Ignore inapplicable pairs of view and view attributes
		if ( isApplicableTo( v ) == false ) return;

		// Start to apply all attributes
		startApply( v );
		
		// Get all the defined attributes from the theme attributes that are implemented by this attribute
		int[] attributes = getAttributes();

		// Obtain the entity from current theme and resources
		TypedArray a = theme.obtainStyledAttributes( attributes );
		
		// Loop over all attributes and apply the value on the relevant element
	    for (int i = 0; i < attributes.length; ++i) {
	    	// Check if attribute defined
	    	if( a.hasValue(i) ){
	    	  	// Apply the attribute on the view
	        	applyAttribute(v,a,i,res);
	    	}   	
        }

	    // Recycle the entity for re-use
	    a.recycle();

	    // Finish the attributes propagation
	    finishApply(v);
	}
}
