/*
 * Wraps a context so that any layout inflater requested from it builds views through the Style's
 * factory, while every other system service comes straight from the base context.
 */
package com.cisco.anyconnect.vpn.android.ui.theme;

import android.content.Context;
import android.content.ContextWrapper;
import android.view.LayoutInflater;

public class StylingContext extends ContextWrapper {

    private Context mBaseContext;
    private Style   mStyle;

    public StylingContext(Context baseContext, Style style) {
        super(baseContext);
        mBaseContext = baseContext;
        mStyle = style;
    }
    
    @Override
    public Object getSystemService(String name) {
        if ("layout_inflater".equals(name)) {
        	// A new inflater bound to this wrapper is cloned on each request, so the base
        	// context's own inflater never gets the factory set on it.
        	LayoutInflater inflater = LayoutInflater.from(mBaseContext).cloneInContext(this);
        	inflater.setFactory(mStyle.GetFactory(mBaseContext));
        	return inflater;
        }
        return mBaseContext.getSystemService(name);
    }
}
