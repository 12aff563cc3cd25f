package com.cisco.anyconnect.vpn.android.ui.theme;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;

import com.cisco.anyconnect.vpn.android.R;
import com.cisco.anyconnect.vpn.android.localization.UITranslator;
import com.cisco.anyconnect.vpn.android.util.AppLog;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Themes for AnyConnect.
 * <p>
 * All public methods in this class are accessible across the entire application and thus should have no dependency on any one activity in particular.
 * @see com.cisco.anyconnect.vpn.android.ui.theme.Style 
 */
public enum ThemeManager 
{	
	INSTANCE;
	
	private static final int  FEATURE_ACTION_BAR_OVERLAY = 9; // Window.FEATURE_ACTION_BAR_OVERLAY
	
	public static final String CUES_STYLE_COMPONENT_NAME = "com.cisco.anyconnect.vpn.android.ui.theme.cues";
	public static final String CLASSIC_STYLE_COMPONENT_NAME = "com.cisco.anyconnect.vpn.android.ui.theme.classic";
	
	private InternalStyle mCues;
	private InternalStyle mClassic;
	private HashMap<ComponentName,Style> mStyles;
	private ComponentName mCurrentStyle;
	private boolean mIsInitialized;
	private BroadcastReceiver mReceiver;
	private ComponentName mDefaultExternalStyle;
	private Context mBaseContext;
	private List<InternalStyle> mInternalStyles = new ArrayList<InternalStyle>();

	private static String ENTITY_NAME = "ThemeManager";

	// Reflection handles for the ActionBar API:
	private static Class ACTION_BAR_CLASS;
	private static Method ACTION_BAR_SET_DISPLAY_OPTIONS_METHOD;
	private static Method ACTION_BAR_SET_DISPLAY_SHOW_TITLE_ENABLED_METHOD;
	private static Method ACTION_BAR_SET_DISPLAY_SHOW_HOME_ENABLED_METHOD;
	private static Method ACTION_BAR_SET_BACKGROUND_DRAWABLE_METHOD;
	private static Method ACTION_BAR_HIDE_METHOD;
	private static Method ACTIVITY_GET_ACTION_BAR_METHOD;
	private static Method ACTION_BAR_SET_ICON_METHOD;
	private static Method ACTION_BAR_SET_TITLE_METHOD;
	
		
	/**
	 * Used to encapsulate an internal style.
	 */
	private static final class InternalStyle
	{
		private final ComponentName mComponentName;
		private final String mDisplayName;
		private final String mIntentName;
		private final String mRulePrefix;
		
		private InternalStyle(ComponentName componentName, String displayName, 
				              String rulePrefix, String intentName)
		{
			mComponentName = componentName;
			mDisplayName = displayName;
			mIntentName = intentName;
			mRulePrefix = rulePrefix;
		}
		
		public ComponentName GetComponentName()
		{
			return mComponentName;
		}
		
		public String GetDisplayName()
		{
			return mDisplayName;
		}
		
		public String GetIntentName()
		{
			return mIntentName;
		}
		
		public String GetRulePrefix()
		{
			return mRulePrefix;
		}
	}

	
	/**
	 * Internally registers internally known styles.
	 */
	private void initInternalStyles(Context baseContext)
	{		
		Style classicTheme  = new Style(mClassic.GetDisplayName(), 
				                        mClassic.GetComponentName(),
				                        mClassic.GetRulePrefix(),
				                        baseContext.getResources(),
				                        true);
		mStyles.put(mClassic.GetComponentName(), classicTheme);

		Style cuesTheme  = new Style(mCues.GetDisplayName(), 
                                     mCues.GetComponentName(),
                                     mCues.GetRulePrefix(),
                                     baseContext.getResources(),
                                     true);
		mStyles.put(mCues.GetComponentName(), cuesTheme);
	}
	

	private void loadDerivedStyles(Context baseContext,InternalStyle baseStyle)
	{
		Intent intent = new Intent(baseStyle.GetIntentName());
		List<ResolveInfo> mResolved=baseContext.getPackageManager().
			                           queryBroadcastReceivers(intent,PackageManager.GET_META_DATA);		
		for (ResolveInfo resolvInfo : mResolved)
		{
			registerDerivedStyle(resolvInfo,baseStyle);
		} 		
	}
	
	
	/**
	 * Loads any external Styles that are apart of Intents registered internally by this app.
	 * <p>
	 * @param baseContext Needs to have access to retrieve the Resources of Styles and therefore this, must be the highest level context of this activity. 
	 */
	private void loadExternalStyles(Context baseContext)
	{
		for (InternalStyle style :  mInternalStyles) {
			loadDerivedStyles(baseContext,style);
		}
	}
	
	
	private void initCustomizations()
	{
	}
	

	private void initBroadcastReceivers()
	{
		mReceiver = new BroadcastReceiver () {
		    @Override
		    public void onReceive(Context context, Intent intent) {
		        updateStyles();
		    }
		};

		IntentFilter filter = new IntentFilter();
		filter.addAction("android.intent.action.PACKAGE_CHANGED");
		filter.addAction(Intent.ACTION_PACKAGE_REMOVED);
		filter.addAction(Intent.ACTION_PACKAGE_ADDED);
		filter.addAction(Intent.ACTION_PACKAGE_INSTALL);
		filter.addAction(Intent.ACTION_PACKAGE_REPLACED);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		filter.addDataScheme("package");
		mBaseContext.registerReceiver(mReceiver, filter);
	}
    
	
	private Style getStyleWithDisplayName(String displayName)
	{
		Style style = null;
		if (displayName != null) {
            for(Style s : mStyles.values()) {
				if(s.GetDisplayName().equals(displayName)) {
					style = s;
					break;
				}
			}
        }
		return style;
	}


	/************************* PRIVATE INITIALIZATION METHODS ****************************/

		
	private Style getSavedStyle()
	{
		Style style = null;
		if (mBaseContext == null) {
			AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "Unexpected NULL Base context in getSavedStyle");
		} else {
			SharedPreferences customSharedPreference = mBaseContext.getSharedPreferences("UserPreferences", Activity.MODE_PRIVATE);
			String savedStyleDisplayName = customSharedPreference.getString("style", null);
			if (savedStyleDisplayName != null) {
			    style = getStyleWithDisplayName(savedStyleDisplayName);
			}
		}
		return style;
	}
	
	/**
	 * Must be called before utilizing this Class.
	 * <p>
	 * @param baseContext Mainly need the highest level context to access the style's resources 
	 */
	public static void Init(Context baseContext)
	{
		if (baseContext == null) {
			throw new IllegalArgumentException("invalid base context");
		}
		
		INSTANCE.init(baseContext);
		AppLog.logDebugMessage(AppLog.Severity.DBG_INFO, ENTITY_NAME, "Initialized ThemeManager");
	}
	
	public static void Destroy()
	{
		INSTANCE.destroy();
	}
	
	
    private void destroy()
    {
		mBaseContext.unregisterReceiver(mReceiver); 
		mIsInitialized = false;
	}

    
	private void init(Context baseContext)
	{
		// initialize class members
		mStyles = new HashMap<ComponentName, Style>();
		mBaseContext = baseContext;
		mCues = new InternalStyle(new ComponentName(mBaseContext,CUES_STYLE_COMPONENT_NAME),
				UITranslator.getString(R.string.cisco_theme_name), "cues", "com.cisco.anyconnect.vpn.android.themes.GET_THEME_CUES");
		mClassic = new InternalStyle(new ComponentName(mBaseContext,CLASSIC_STYLE_COMPONENT_NAME),
				UITranslator.getString(R.string.android_theme_name), "classic", "com.cisco.anyconnect.vpn.android.themes.GET_THEME_CLASSIC");
		
		mInternalStyles.add(mCues);
		mInternalStyles.add(mClassic);

		initInternalStyles(mBaseContext);
		initCustomizations();
		initBroadcastReceivers();
		
		loadExternalStyles(mBaseContext);
		
		// Set the current style (in prefs file, else the default external one, else cues)
		Style savedStyle = getSavedStyle();
		if(savedStyle != null) {
			mCurrentStyle = savedStyle.GetComponentName();
		} else {
			// If there was no saved style, then use the default external one (may be null)
			mCurrentStyle = (mDefaultExternalStyle == null) ? mCues.GetComponentName() : mDefaultExternalStyle;
		}
		AppLog.logDebugMessage(AppLog.Severity.DBG_INFO, ENTITY_NAME, "ThemeManager initialized. Current Style: " + mCurrentStyle);
		mIsInitialized = true;
	}

	private static void checkInitialized()
	{
		if (!INSTANCE.mIsInitialized) {
			throw new java.lang.IllegalAccessError("ThemeManager has not been initialized");
		}
	}
	
	
	/*************************** INSTANCE METHODS ************************/
		
	/**
	 * Gets the LayoutInflater that should be used in any {@link Activity} class.
	 * <p>
	 * @param baseContext Needs to have access to retrieve the Resources of Styles and therefore this, must be the highest level context of this activity.  
	 * @return LayoutInflater to use across all activities in this package.
	 */
	public static LayoutInflater GetLayoutInflater(Context baseContext)
	{
		checkInitialized();
		return INSTANCE.getLayoutInflater(baseContext);
	}
	
	
	/**
	 * Gets the Context that should be used in a {@link Activity} class.
	 * <p>
	 * @param baseContext Needs to have access to retrieve the Resources of Styles and therefore this, must be the highest level context of this activity.  
	 * @return Context of currently selected style.
	 */
	public static Context GetStylingContext(Context baseContext)
	{
		checkInitialized();
		return INSTANCE.getStylingContext(baseContext);
	}
	
	
	private Context getStylingContext(Context baseContext)
	{
		return new StylingContext(baseContext, mStyles.get(mCurrentStyle));
	}
	
	
	private LayoutInflater getLayoutInflater(Context baseContext)
	{
		return LayoutInflater.from(getStylingContext(baseContext));
	}

	
	/**
	 * @return The style in use
	 */
	public static Style GetCurrentStyle() 
	{
		checkInitialized();
		return INSTANCE.getCurrentStyle();
	}


	private Style getCurrentStyle() 
	{
		return mStyles.get(mCurrentStyle);
	}

	
	/**
	 * @return An Array of all display names available in this package.
	 */
	public static CharSequence[] GetAllDisplayNames()
	{
		checkInitialized();
		return INSTANCE.getAllDisplayNames();
	}
	
	
	private CharSequence[] getAllDisplayNames()
	{
		int i = 0;
		CharSequence[] styleNames = new CharSequence[mStyles.size()];
		for(Style style : mStyles.values()) {
			styleNames[i++] = style.GetDisplayName();
		}
		return styleNames;
	}
	
	
	/**
	 * Changes the currently active theme.
	 * <p>
	 * @param displayName Display name of the new style.
	 */
	public static void SetCurrentStyle(String displayName)
	{
		checkInitialized();
		INSTANCE.setCurrentStyle(displayName);
	}


	private void setCurrentStyle(String displayName) 
	{
		Style newStyle = getStyleWithDisplayName(displayName);
		if (newStyle == null) {
			AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "Cannot Set Non-Existing Style: " + displayName);
		} else {
			mCurrentStyle = newStyle.GetComponentName();
			AppLog.logDebugMessage(AppLog.Severity.DBG_INFO, ENTITY_NAME, "Successfully set current style: " + displayName);
		}
	}

	
	public static void ApplyExternalTheme(View rootView)
	{
		checkInitialized();
		INSTANCE.applyExternalTheme(rootView);
	}
	
	
	/**
	 * Called by most {@link Activity} classes.
	 * <p>
	 * @param rootView view to be retrofitted by the current style
	 */
	private void applyExternalTheme(View rootView) {
		GetCurrentStyle().RetrofitStyle(rootView);
	}

	
	/**
	 * Re-scans the external styles after a package change.
	 */
	private void updateStyles()
	{
		List<ComponentName> deletedList = new ArrayList<ComponentName>();
		List<ComponentName> existingStyles = new ArrayList<ComponentName>();
		
		existingStyles.add(mCues.GetComponentName());
		existingStyles.add(mClassic.GetComponentName());
		
		for (InternalStyle style : mInternalStyles) {
			InternalStyle baseStyle = style;
			Intent intent = new Intent(baseStyle.GetIntentName());
			List<ResolveInfo> mResolved = mBaseContext.getPackageManager().
			                                          queryBroadcastReceivers(intent,PackageManager.GET_META_DATA);	
			
			for (ResolveInfo resolvInfo : mResolved) {
				ComponentName componentName = new ComponentName(resolvInfo.activityInfo.packageName, resolvInfo.activityInfo.name);
				existingStyles.add(componentName);
				if (mStyles.get(componentName) == null) {
					registerDerivedStyle(resolvInfo, baseStyle);
				}
			} 
		}

		// check if any existing styles have been removed/disabled
		// Can not remove elements from a for-each loop
		Iterator<Map.Entry<ComponentName, Style>> i = mStyles.entrySet().iterator();
		while (i.hasNext()) {
			Map.Entry<ComponentName, Style> stylekey = i.next();
			if(!existingStyles.contains(stylekey.getKey())) {
				deletedList.add(stylekey.getKey());
				
				// remove any reference of that default style
				if (stylekey.getKey().equals(mDefaultExternalStyle)) {
					mDefaultExternalStyle = null;
				}
			}
		}
		
		for (ComponentName key : deletedList) {
			mStyles.remove(key);
		}
		
		if (!mStyles.containsKey(mCurrentStyle)) {
			// reset original saved style
			SharedPreferences customSharedPreference = mBaseContext.getSharedPreferences("UserPreferences", Activity.MODE_PRIVATE);
			SharedPreferences.Editor editor = customSharedPreference.edit();
			editor.remove("style").commit();			
		}
		
		if (getSavedStyle() == null) {
			mCurrentStyle = (mDefaultExternalStyle == null) ? mCues.GetComponentName() : mDefaultExternalStyle;
		}
		
	}
	
	
	/**
	 * Registers an external style derived from the given internal style.
	 * @param resolvInfo resolved receiver carrying the style metadata
	 * @param baseStyle internal style the external one derives from
	 */
	private void registerDerivedStyle(ResolveInfo resolvInfo, InternalStyle baseStyle)
	{
		ActivityInfo info = resolvInfo.activityInfo;
		if (info==null) {
			AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "Failed to load Derived Style. No ActivityInfo found");
			return;
		}
		
		Bundle metaData = info.metaData;
		if (metaData == null) {
			AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "Failed to load Derived Style. Required Metadata Bundle not found for " + info.name);
			return;
		}
		
		String displayName = metaData.getString("styleDisplayName");
		if (displayName == null) {
			AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "Failed to load Derived Style. Required Metadata styleDisplayName not found for " + info.name);
			return;
		}

		String rulePrefix = metaData.getString("stylePrefix");
		if (rulePrefix == null) {
			AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "Failed to load Derived Style. Required Metadata stylePrefix not found for " + info.name);
			return;
		}

		boolean isDefault = metaData.getBoolean("styleIsDefault");
		
		ComponentName componentName = new ComponentName(info.packageName,info.name);
		
		try {
			Resources extRes = mBaseContext.getPackageManager().getResourcesForApplication(info.applicationInfo);
			Style extStyle = new DerivedStyle(displayName, componentName, rulePrefix, extRes, mStyles.get(baseStyle.GetComponentName()), false);
			mStyles.put(componentName, extStyle);
			if(isDefault) {
				mDefaultExternalStyle = componentName;
			}
			AppLog.logDebugMessage(AppLog.Severity.DBG_INFO, ENTITY_NAME, "loaded external style: " + displayName + " derived from " + baseStyle.GetDisplayName());
		} catch (PackageManager.NameNotFoundException e) {
			AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "Unable to find resource for Style: " + displayName);		
		}
	}

	
	/**
	 * Wraps any anchor tags with the link color.
     */
    public static String ApplyAnchorTextColor(String htmlText)
    {
        // validate arguments
        if ( null == htmlText ) {
        	throw new IllegalArgumentException("unexpected null inputs");
        }

        String sourceStartTemplate = "<a href";
        String sourceEndTemplate   = "</a>";
        
        String targetStartTemplate = "<font color=\"#%1$s\"><a href";
        String targetEndTemplate   = "</a></font>";
        
        String anchorColorRgb      = GetCurrentStyle().GetColorRgb(Style.GlobalColor.LINK_COLOR.getName());
        
        targetStartTemplate = String.format(targetStartTemplate, anchorColorRgb);
        
        htmlText = htmlText.replaceAll(sourceStartTemplate, targetStartTemplate);
        htmlText = htmlText.replaceAll(sourceEndTemplate,   targetEndTemplate  );
        
        return htmlText;
    }

    // static wrapper for INSTANCE version of method
    public static void CustomizeActivity(Activity activity, boolean hasOptionsMenu) {
    	INSTANCE.customizeActivity(activity, hasOptionsMenu);
    }

    // static wrapper for INSTANCE version of method
    public static void CustomizeActionBarIcon(Activity activity, Drawable icon) {
    	INSTANCE.customizeActionBarIcon(activity, icon);
    }

    // static wrapper for INSTANCE version of method
    public static void CustomizeActionBarTitle(Activity activity, String title) {
    	INSTANCE.customizeActionBarTitle(activity, title);
    }

    private void customizeActionBarIcon(Activity activity, Drawable icon) {
		if(Build.VERSION.SDK_INT >= 11 && !GetCurrentStyle().IsCuesDerivedStyle()) {
            try {
            	initReflectionResources();
            	Object actionBar = ACTIVITY_GET_ACTION_BAR_METHOD.invoke(activity);
       	        if (actionBar != null) {
                	ACTION_BAR_SET_ICON_METHOD.invoke(actionBar, icon);
				}
       		} catch (Exception e) {
       			AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "customizeActionBarIcon failed", e);
			}
        }
    }
    
    private void customizeActionBarTitle(Activity activity, String title) {
		if(Build.VERSION.SDK_INT >= 11 && !GetCurrentStyle().IsCuesDerivedStyle()) {
            try {
            	initReflectionResources();
            	Object actionBar = ACTIVITY_GET_ACTION_BAR_METHOD.invoke(activity);
       	        if (actionBar != null) {
                	ACTION_BAR_SET_TITLE_METHOD.invoke(actionBar, title);
				}
       		} catch (Exception e) {
       			AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "customizeActionBarTitle failed", e);
			}
        }
    }

	private void customizeActivity(Activity activity, boolean hasOptionsMenu) {
		if(Build.VERSION.SDK_INT < 11) {
			activity.requestWindowFeature(Window.FEATURE_NO_TITLE);
		} else {
			try {
				initReflectionResources();
				if (!GetCurrentStyle().IsClassicDerivedStyle() && GetCurrentStyle().IsCuesDerivedStyle()) {
					if (!hasOptionsMenu) {
						// Use hide api; no need for other manipulations
			       		Object actionbar = ACTIVITY_GET_ACTION_BAR_METHOD.invoke(activity);
			       	    if (actionbar != null) {
			       	    	ACTION_BAR_HIDE_METHOD.invoke(actionbar);
			       	    }
					} else {
						/**
						 * Modifies Action Bar to:
						 * . completely transparent to show background image
						 * . not display app name and home icon 
						 */
						// Turn on the "Action Bar Overlay" feature
						activity.getWindow().requestFeature(FEATURE_ACTION_BAR_OVERLAY);
						// Get the action bar
			       		Object actionbar = ACTIVITY_GET_ACTION_BAR_METHOD.invoke(activity);
			       	    if (actionbar!= null) {
			       	    	ACTION_BAR_SET_DISPLAY_SHOW_TITLE_ENABLED_METHOD.invoke(actionbar, false);
			       	    	ACTION_BAR_SET_DISPLAY_SHOW_HOME_ENABLED_METHOD.invoke(actionbar, false);
			       	    	ACTION_BAR_SET_BACKGROUND_DRAWABLE_METHOD.invoke(actionbar, new ColorDrawable(0));
				       	}
					}
				}
			} catch (Exception e) {
       			AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "customizeActionBar failed", e);
			}		
		}
	}

	private void initReflectionResources() throws Exception {
		if (ACTION_BAR_CLASS == null) {
			ACTION_BAR_CLASS = Class.forName("android.app.ActionBar");
		}
		if (ACTIVITY_GET_ACTION_BAR_METHOD == null) {
			ACTIVITY_GET_ACTION_BAR_METHOD = Activity.class.getMethod("getActionBar");
		}
		if (ACTION_BAR_SET_DISPLAY_OPTIONS_METHOD == null) {
			ACTION_BAR_SET_DISPLAY_OPTIONS_METHOD = ACTION_BAR_CLASS.getMethod("setDisplayOptions", int.class);
		}
		if (ACTION_BAR_SET_DISPLAY_SHOW_TITLE_ENABLED_METHOD == null) {
			ACTION_BAR_SET_DISPLAY_SHOW_TITLE_ENABLED_METHOD = ACTION_BAR_CLASS.getMethod("setDisplayShowTitleEnabled", boolean.class);
		}
		if (ACTION_BAR_SET_DISPLAY_SHOW_HOME_ENABLED_METHOD == null) {
			ACTION_BAR_SET_DISPLAY_SHOW_HOME_ENABLED_METHOD = ACTION_BAR_CLASS.getMethod("setDisplayShowHomeEnabled", boolean.class);
		}
		if (ACTION_BAR_SET_BACKGROUND_DRAWABLE_METHOD == null) {
			ACTION_BAR_SET_BACKGROUND_DRAWABLE_METHOD = ACTION_BAR_CLASS.getMethod("setBackgroundDrawable", Drawable.class);
		}
		if (ACTION_BAR_HIDE_METHOD == null) {
			ACTION_BAR_HIDE_METHOD = ACTION_BAR_CLASS.getMethod("hide");
		}
		if (ACTION_BAR_SET_ICON_METHOD == null) {
			ACTION_BAR_SET_ICON_METHOD = ACTION_BAR_CLASS.getMethod("setIcon", Drawable.class);
		}
		if (ACTION_BAR_SET_TITLE_METHOD == null) {
			ACTION_BAR_SET_TITLE_METHOD = ACTION_BAR_CLASS.getMethod("setTitle", CharSequence.class);
		}
	}	

}
