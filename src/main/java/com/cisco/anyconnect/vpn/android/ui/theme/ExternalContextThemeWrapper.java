/*
 * A context that uses its base context for everything except the theme and layout inflation, which
 * come from an external Resources object. The constructor builds a new Theme from extRes and
 * force-applies extThemeRes. setTheme adds another style onto that same theme. The layout inflater
 * is cloned into this context on first request, so views it inflates resolve attributes against
 * the external theme.
 */
package com.cisco.anyconnect.vpn.android.ui.theme;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Resources;
import android.view.LayoutInflater;

/**
 * A ContextWrapper that has an external resource object and its own theme
 * built from those resources.
 */
public class ExternalContextThemeWrapper extends ContextWrapper {

	private int mResourceId;
	private Resources.Theme mTheme;
	private Resources mResources;
	private Context mBase;
	private LayoutInflater mInflater;

	public ExternalContextThemeWrapper(Context base, Resources extRes, int extThemeRes)
	{
		super(base);

		mBase = base;
		mResourceId = extThemeRes;
		mResources = extRes;
		mTheme = mResources.newTheme();

		mTheme.applyStyle(mResourceId, true);
	}

	@Override
	protected void attachBaseContext(Context newBase)
	{
		super.attachBaseContext(newBase);
		// Keeps mBase in step so getSystemService forwards other service requests to the new base.
		mBase = newBase;
	}

	public void setTheme(int resId)
	{
		mResourceId = resId;
		// Applying with force overrides attributes the new style defines, but attributes only the
		// earlier style set remain in the theme.
		mTheme.applyStyle(mResourceId, /* force */true);
	}

    @Override
    public Resources.Theme getTheme()
    {
        return mTheme;
    }

    @Override
    public Object getSystemService(String name)
    {
        if (LAYOUT_INFLATER_SERVICE.equals(name)) 
        {
            if (mInflater == null) 
            {
                // Created once and cached. Cloning into this context is what makes inflated views
                // see getTheme's external theme.
                mInflater = LayoutInflater.from(mBase).cloneInContext(this);
            }

            return mInflater;
        }

        return mBase.getSystemService(name);
    }

	protected void onApplyThemeResource(Resources.Theme theme, int resid, boolean first) 
	{
		theme.applyStyle(resid, true);
	}
}
