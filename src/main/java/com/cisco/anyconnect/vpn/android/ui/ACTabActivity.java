package com.cisco.anyconnect.vpn.android.ui;

import android.app.TabActivity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Bundle;

import com.cisco.anyconnect.vpn.android.localization.UITranslator;
import com.cisco.anyconnect.vpn.android.service.VpnActivityGlobals;
import com.cisco.anyconnect.vpn.android.ui.helpers.GlobalAppHelpers;
import com.cisco.anyconnect.vpn.android.ui.theme.ActivityChangeListener;
import com.cisco.anyconnect.vpn.android.ui.theme.ThemeManager;
import com.cisco.anyconnect.vpn.android.util.AppLog;

public class ACTabActivity extends TabActivity {
    /**
     * Reference to the ActivityChangeListener used to apply the activity style
     * and pending changes when the window gains focus
     */
    protected ActivityChangeListener mChangeListener;

    /**
     * Called when a new Activity is created
     *
     * @param savedInstanceState bundle that contains the saved state data
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        /* acquire resources from the global application helper */
        ((GlobalAppHelpers)getApplication()).acquireResources(this);

        /* get the change listener from the subclass that we can use later for style support */
        mChangeListener = getActivityChangeListener();

        /* call the superclass version of OnCreate */
        super.onCreate(savedInstanceState);

        /* customize the activity */
        ThemeManager.CustomizeActivity(this, hasOptionsMenu());

        /* Grab the intent that was passed in */
        Intent mIntent = this.getIntent();

        /* check to see if the passed in intent has a title string to display */
        String mIntentTitle = mIntent.getStringExtra(VpnActivityGlobals.EXTRA_ACTIVITY_TITLE);
        if (mIntentTitle != null)
        {
            /* Apply the passed in title to the activity */
            this.setTitle(mIntentTitle);
        }
        else
        {
            /* The default title comes from the android:label value in the manifest.
             * Its string is passed through the translator APIs.
             */
            Resources mRes = this.getResources();
            PackageManager mPkgMgr = this.getPackageManager();

            try {
                ActivityInfo mThisActivityInfo = mPkgMgr.getActivityInfo(this.getComponentName(), 0);
                this.setTitle(UITranslator.getString(mRes.getString(mThisActivityInfo.labelRes)));
            } catch (Exception e) {
                AppLog.logDebugMessage(AppLog.Severity.DBG_INFO, "ACActivity",
                        "exception thrown when attempting to get ComponentName");
            }
        }
    }

    /**
     * Returns the current theme style associated with this activity. If the
     * Activity's theme was never applied through our change listener, this
     * method applies it.
     *
     * @return The current theme of the Activity
     */
    @Override
    public Resources.Theme getTheme() {
        if (mChangeListener != null && !mChangeListener.IsActivityThemeApplied()) {
            Resources.Theme mTheme = mChangeListener.ApplyActivityStyle();

            if (mTheme != null) {
                return mTheme;
            }
        }

        return super.getTheme();
    }

    /**
     * This event fires when the current Activity looses or gains focus.
     *
     * @param hasFocus true if the current Activity has focus.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        if (hasFocus) {
            /* Apply any pending changes */
            mChangeListener.ApplyChanges();
        }
    }

    /**
     * Called when the Activity is being shutdown
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        /* Shutdown the change listener */
        mChangeListener.Destroy();

        /* Release the resources acquired in onCreate */
        ((GlobalAppHelpers)getApplication()).releaseResources(this);
    }

    /**
     * @return The ActivityChangeListener associated with this
     * Activity
     */
    public ActivityChangeListener getActivityChangeListener() {
        return new ActivityChangeListener(this);
    }

    /**
     * Subclasses can override this method to indicate whether this ACTabActivity
     * has an Options <br>
     * Menu or not. <br>
     * For the base Activity's implementation, we simply return false.
     * @return true if this Activity has an Options menu. Otherwise false.
     */
    public boolean hasOptionsMenu() {
        return false;
    }
}
