/*
 * Tracks whether the theme style or the translation table has changed since an activity set up
 * this listener, and reports each change to a callback when the activity calls ApplyChanges. At
 * construction it records the current style's component name and registers with UITranslator.
 * Translator notifications arrive through OnTranslationTableChanged and only set a locked flag.
 * Style changes are found by comparing ThemeManager's current style with the recorded name.
 * Destroy must be called to unregister.
 */
package com.cisco.anyconnect.vpn.android.ui.theme;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.res.Resources;

import com.cisco.anyconnect.vpn.android.localization.UITranslator;
import com.cisco.anyconnect.vpn.jni.localization.ACTranslator;

public class ActivityChangeListener implements ACTranslator.IListener {

	public interface IActivityChangeListenerCB {
		void OnStyleChanged();

		void OnTranslationTableChanged();
	}

	/**
	 * Default callback: both kinds of change lead to the same restart of the activity.
	 */
	public static class DefaultActivityChangeListenerCB implements IActivityChangeListenerCB {
		private final Activity mParent;
		/**
		 * Makes restarts one-shot per instance. If a style change and a translation change are
		 * both reported in one ApplyChanges, the activity restarts only once.
		 */
		private boolean hasRequestedParentRedraw;

		public DefaultActivityChangeListenerCB(Activity parent)
		{
			if (parent == null)
				throw new IllegalArgumentException("Unexpected null parent Activity");

			mParent = parent;

			hasRequestedParentRedraw = false;
		}

		@Override
		public void OnStyleChanged()
		{
			redrawParentActivity();
		}

		@Override
		public void OnTranslationTableChanged() 
		{
			redrawParentActivity();
		}

		private void redrawParentActivity() 
		{
			if (!hasRequestedParentRedraw)
			{
				restartParentActivity();
				hasRequestedParentRedraw = true;
			}
		}

		/**
		 * Relaunches the same activity class. overridePendingTransition(0, 0) before and after
		 * finish suppresses the exit and enter animations, so the restart shows as an in-place
		 * redraw.
		 */
		@SuppressWarnings("rawtypes")
		private void restartParentActivity() 
		{
			Class clazz = mParent.getClass();
			Intent startIntent = new Intent(mParent, clazz);

			mParent.overridePendingTransition(0, 0);
			startIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

			mParent.finish();
			mParent.overridePendingTransition(0, 0);
			mParent.startActivity(startIntent);
		}
	}

	private Activity mParent;

	private IActivityChangeListenerCB mCallback;

	/**
	 * Guards the translation flag between OnTranslationTableChanged, which sets it, and
	 * hasTranslationTableChanged, which reads it.
	 */
	private Object mTranslationChangeLock = new Object();
	private boolean mHasTranslationTableChanged;
	private boolean mIsActivityStyleApplied;

	private ComponentName mCurrentStyleName;

	public ActivityChangeListener(Activity parent) 
	{
		init(parent, new DefaultActivityChangeListenerCB(parent));
	}

	public ActivityChangeListener(Activity parent, IActivityChangeListenerCB cb) 
	{
		init(parent, cb);
	}

	private void init(Activity parent, IActivityChangeListenerCB cb) 
	{
		if (parent == null || cb == null) 
		{
			throw new IllegalArgumentException("unexpected null inputs");
		}

		mParent = parent;
		mCallback = cb;

		updateCurrentStyle();

		UITranslator.RegisterListener(this);
	}

	private void updateCurrentStyle() 
	{
		mCurrentStyleName = ThemeManager.GetCurrentStyle().GetComponentName();
	}

	/**
	 * The new style name is recorded before the callback runs, so a second ApplyChanges call
	 * doesn't report the same change again. The translation flag is cleared before its callback
	 * for the same reason.
	 */
	public void ApplyChanges() 
	{
		if (hasStyleChanged())
		{
			updateCurrentStyle();
			mCallback.OnStyleChanged();
		}

		if (hasTranslationTableChanged()) 
		{
			mHasTranslationTableChanged = false;
			mCallback.OnTranslationTableChanged();
		}
	}

	public void Destroy() 
	{
		UITranslator.UnregisterListener(this);
	}

	private boolean hasTranslationTableChanged() 
	{
		synchronized (mTranslationChangeLock) 
		{
			return mHasTranslationTableChanged;
		}
	}

	private boolean hasStyleChanged() 
	{
		// Compares component names rather than style objects, so switching to a different style
		// with the same component name counts as no change.
		return !ThemeManager.GetCurrentStyle().GetComponentName().equals(mCurrentStyleName);
	}

	public boolean IsActivityThemeApplied()
	{
		return mIsActivityStyleApplied;
	}
	
	/**
	 * Sets the flag that IsActivityThemeApplied reports and returns the current style's theme rule
	 * for this activity's component.
	 */
	public Resources.Theme ApplyActivityStyle()
	{
		mIsActivityStyleApplied = true;
		return ThemeManager.GetCurrentStyle().GetActivityStyleRule(mParent.getComponentName());
	}

	@Override
	public void OnTranslationTableChanged() 
	{
		synchronized (mTranslationChangeLock)
		{
			mHasTranslationTableChanged = true;
		}
	}
}
