package com.cisco.anyconnect.vpn.android.ui.theme;

import android.content.ComponentName;
import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;

import com.cisco.anyconnect.vpn.android.util.AppLog;

import java.lang.reflect.Constructor;
import java.util.HashMap;

public class Style {

	public enum GlobalColor{
		LINK_COLOR("link_color");
		
		private final String mName;
		
		GlobalColor(String name) {
			mName = name;
		}
		
		public String getName() {
			return mName;
		}
	}
	
	// Stuff for reflection based view creation
	private static final String ENTITY_NAME = "Style";
	/**
	 * Static, so shared by every Style. Keyed by the name exactly as the layout gives it, so
	 * "ImageView" and "android.widget.ImageView" get separate entries.
	 */
	private static final HashMap<String, Constructor<?>> sConstructorCache = new HashMap<String, Constructor<?>>();
	
	/**
	 * The two-argument constructor that layout inflation calls. Classes without a public one
	 * cannot be created here.
	 */
	private static final Class<?>[] sStyledConstructorSignature = new Class[] {
		Context.class, AttributeSet.class };
	
	/**
	 * One array reused for every creation. Both slots are overwritten just before each newInstance
	 * call.
	 */
	private static final Object[] sStyledConstructorArgs = new Object[2];
	
	/**
	 * Resources.getIdentifier returns 0 when no resource matches.
	 */
	private static final int STYLE_NOT_FOUND = 0;
	
	/**
	 * Tried in this order for names without a dot.
	 */
	private static final String[] VIEW_CLASS_PREFIXES = new String[] {
		"android.widget.",
		"android.view."
	};
	
	protected final String mDisplayName;
	protected final ComponentName mComponentName;
	protected final Resources mResources;
	protected final String mRulePrefix;
	protected final boolean mIsInternal;
	
	/**
	 * Drops the package, e.g. "a.b.MainActivity" becomes "MainActivity". A name without a dot is
	 * returned whole.
	 */
	private String getShortClassName(ComponentName componentName) {
		String className = componentName.getClassName();
		int idx = className.lastIndexOf(".");
		if (-1 != idx) {
			className = className.substring(idx+1, className.length());
		}
		return className;
	}
	
	/**
	 * E.g. prefix "blue" and tag "Button" give the resource name "blue_Button".
	 */
	private String getRuleName(String viewTag) {
		return mRulePrefix + "_" + viewTag;
	}
	
	public Style(String displayName, ComponentName componentName, String rulePrefix, 
			Resources res, boolean isInternal) {
		mDisplayName = displayName;
		mComponentName = componentName;
		mResources = res;
		mRulePrefix = rulePrefix;
		mIsInternal = isInternal;
	}
	
	public LayoutInflater.Factory GetFactory(Context context) {
		return new StyleLayoutFactory(this, context);
	}
	
	public ComponentName GetComponentName() {
		return mComponentName;
	}
	
	public String GetDisplayName() {
		return mDisplayName;
	}
	
	public boolean GetIsInternal() {
		return mIsInternal;
	}
	
	/**
	 * Returns null unless a style named prefix_ShortClassName exists in the component's package.
	 * The theme starts empty and is not based on the activity's current theme.
	 */
	public Resources.Theme GetActivityStyleRule(ComponentName componentName) {
		Resources.Theme styleRule = null;
		String viewTag = getShortClassName(componentName);
		if (null != viewTag) {
			int styleId = getStyleIdentifier(getRuleName(viewTag));
			if (styleId != STYLE_NOT_FOUND) {
				styleRule = mResources.newTheme();
				styleRule.applyStyle(styleId, true);
			}
		}
		return styleRule;
	}

	/**
	 * Keeps the base context for everything except getTheme, so the view reads its attributes from
	 * the tag-derived theme.
	 */
	private class AnyConnectThemeContext extends ContextThemeWrapper {

		private final Resources.Theme mTheme;
		
        public AnyConnectThemeContext(Context baseContext, Resources.Theme theme) {
        	attachBaseContext(baseContext);
            mTheme = theme;
        }
		
		@Override
		public Resources.Theme getTheme() {
			return mTheme;
		}
	}
	
	/*
	 * Creates a styled theme context 
	 */
	private Context getViewContext(Context baseContext, AttributeSet attrs) {
		// Returned unchanged when there is no tag or no tag names an existing style.
		Context newContext = baseContext;
		
		String[] tagList = getViewTagList(attrs);
		if ((null != tagList) && (0 != tagList.length)) {
			Resources.Theme theme = mResources.newTheme();
            // Copies the caller's theme first so the tag styles are layered on top of it rather
            // than replacing it.
            theme.setTo(baseContext.getTheme());
			
            if (updateTheme(theme, tagList, "getViewContext")) {
            	newContext = new AnyConnectThemeContext(baseContext, theme);                
            }
		}

		return newContext;
	}
	
	private int getStyleIdentifier(String idString) {
		// Resolved in the style component's package, not necessarily this app's.
		return mResources.getIdentifier(idString, "style", 
				mComponentName.getPackageName());
	}

	private int getColorIdentifier(String idString) {
		return mResources.getIdentifier(idString, "color", 
				mComponentName.getPackageName());
	}
	
	/**
	 * This function creates a styled instance of a view given the 
	 * qualified or unqualified class name.  The "tag" attribute
	 * in the layout resource is used to determine the style rules to be
	 * applied.   
	 * 
	 * @param context
	 * 		Base context
	 * @param name
	 * 		Qualified or unqualified class name. e.g. "ImageView" or "android.widget.ImageView"
	 * @param attrs
	 * 		View attributes that will be passed to the view's constructor.  The 'tag' attribute
	 * 		is used to derive style rules.
	 * @return
	 * 		The view to be used
	 */
	public View CreateStyledView(Context context, String name, AttributeSet attrs) {
		// Stays null on any failure: an unknown class, no public (Context, AttributeSet)
		// constructor, or a constructor that throws.
		View view = null;
		
		try {
			Constructor<?> constructor = sConstructorCache.get(name);
			if (null == constructor) {
				Class<?> clazz = getViewClass(context, name);
				constructor = clazz.getConstructor(sStyledConstructorSignature);
				sConstructorCache.put(name, constructor);
			}

			Object[] args = sStyledConstructorArgs;
			args[0] = getViewContext(context, attrs);
			args[1] = attrs;
			
			view = (View) constructor.newInstance(args);
		} catch (Exception e) {
			AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "Unexpected exception in trying to create " + name, e);
		} finally {
			sStyledConstructorArgs[0] = null;
			sStyledConstructorArgs[1] = null;
		}
		return view;
	}

	private Class<?> getViewClass(Context context, String name) throws ClassNotFoundException{
		Class<?> cls = null;
		// Unqualified names are looked up only under the platform prefixes. Any other view class
		// must be written with its package.
		if (-1 == name.indexOf('.')) {
			for (String prefix : VIEW_CLASS_PREFIXES) {
				try {
					String fqn = prefix + name;
					cls = Class.forName(fqn);
					break;
				} catch (ClassNotFoundException e) {
					// We'll fall through
				}
			}
			if (null == cls) {
				throw new ClassNotFoundException("Can't load class for " + name);
			}
		} else {
			cls = context.getClassLoader().loadClass(name);
		}
		return cls;
	}
	
	/**
	 * Hook for derived styles to adjust an inflated view hierarchy; does nothing by default.
	 * @param rootView
	 */
	public void RetrofitStyle(View rootView) {
		
	}
	
	/**
	 * Gets the style-dependent color 
	 * @param colorName
	 * 		The color name
	 * @return
	 * 		Color
	 */
	public int GetColor(String colorName) {
		if (null == colorName) {
			throw new IllegalAccessError("null color name");
		}
		
		// Returned when the color resource does not exist.
		int color = -1;
		int resId = getColorIdentifier(getRuleName(colorName));
		if (resId == 0) {
			AppLog.logDebugMessage(AppLog.Severity.DBG_INFO, ENTITY_NAME, "Illegal color name: " + colorName);
		} else {
			color = mResources.getColor(resId);
		}

		return color;
	}

	/**
	 * Gets the style-dependent color as an RGB string 
	 * @param colorName
	 * 		The color name
	 * @return
	 * 		RGB string of the format "FFFFFF" for white
	 */
	public String GetColorRgb(String colorName) {
		if (null == colorName) {
			throw new IllegalAccessError("null color name");
		}
		
		String color = null;
		int resId = getColorIdentifier(getRuleName(colorName));
		if (resId != 0) {
			int colorVal = mResources.getColor(resId);
			color = getColorRGBString(colorVal);
		}

		return color;
	}
	
	/**
	 * Drops the alpha byte, e.g. 0xFF336699 formats as "FF336699" and returns "336699". The
	 * padding keeps six digits for small values: 0x12 gives "000012".
	 */
	private String getColorRGBString(int val) {
		// The color is A * 16^6 + R * 16^4 + G * 16^2 + B
		String argb = String.format("%08X", val);
		return argb.substring(2, argb.length());
	}
	
	private String[] splitIntoTagList(String completeTag) {
		// The bar is escaped because split takes a regex. "A|B" gives ["A", "B"].
		return completeTag == null ? null : completeTag.split("\\|");
	}

	private String getTagStringFromAttrs(AttributeSet attrs) {
		return attrs == null ? null :
			attrs.getAttributeValue("http://schemas.android.com/apk/res/android","tag");
	}
	
	private String[] getViewTagList(AttributeSet attrs) {
		String completeTag = getTagStringFromAttrs(attrs);
		return completeTag == null ? null : splitIntoTagList(completeTag);
	}
	
	public Resources.Theme getCompleteTheme(AttributeSet attrs) {
		String completeTag = getTagStringFromAttrs(attrs);
		return (completeTag == null ? null : getCompleteTheme(completeTag));
	}
	
	/**
	 * Built from the tag styles only, with no base theme. Null when no tag names an existing
	 * style.
	 */
	protected Resources.Theme getCompleteTheme(String completeTag) {
		
		Resources.Theme theme = null;
		String[] tagList = splitIntoTagList(completeTag);
		
		if ((null != tagList) && (0 != tagList.length)) {
			theme = mResources.newTheme();

			// We expect updateTheme to succeed here. If we don't find an applicable style then null out the theme
			if (!updateTheme(theme, tagList, "getCompleteTheme")) {
			    theme = null;
			}
		}
		
		return theme;
	}

	private boolean updateTheme(Resources.Theme theme, String[] tagList, String caller) {
		boolean updated = false;
		// Go in reverse order. i.e. from last tag to first.
		// This ensures that values in the first tag take precedence over those in the last tag.
		for (int index = tagList.length - 1; index >= 0; --index) {
			 String ruleName = getRuleName(tagList[index]);
			 int styleId = getStyleIdentifier(ruleName);
			 if (styleId != STYLE_NOT_FOUND) {
				 theme.applyStyle(styleId, true);
				 updated = true;
			 }
		}
		
		// True if at least one tag matched a style.
		return updated;
	}
	
	public boolean IsCuesDerivedStyle() {
		// Exact comparison with the component's full class name.
		return this.GetComponentName().getClassName().equals("com.cisco.anyconnect.vpn.android.ui.theme.cues");
	}
	
	public boolean IsClassicDerivedStyle() {
		return this.GetComponentName().getClassName().equals("com.cisco.anyconnect.vpn.android.ui.theme.classic");
	}
}
