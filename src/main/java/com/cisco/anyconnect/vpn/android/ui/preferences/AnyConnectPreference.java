package com.cisco.anyconnect.vpn.android.ui.preferences;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cisco.anyconnect.vpn.android.R;
import com.cisco.anyconnect.vpn.android.localization.UITranslator;
import com.cisco.anyconnect.vpn.android.ui.theme.ThemeManager;
import com.cisco.anyconnect.vpn.android.util.AppLog;

/**
 * Base class for UI preference elements. To create a new preference,
 * an element must call the base class constructor with the context and
 * attributeset. The preference value is retrieved from and stored to
 * the associated persistence manager.
 * Recognised preference xml attributes are:
 * key - the key in the persistence store
 * title - the title of the preference
 * summary - the summary/value of the preference
 * defaultValue - the default value of the preference
 */
public abstract class AnyConnectPreference extends LinearLayout implements View.OnClickListener
{
    //-------------------------------------------------------------------
    // Public Types
    /**
     * Interface for client to inform a click has occurred.
     */
    public interface AnyConnectPreferenceOnClickListener
    {
        /**
         * Called only while the preference is enabled. The preference itself is passed, so one
         * listener can serve several preferences.
         */
        public void onAnyConnectPreferenceClick(AnyConnectPreference pref);
    }

    //-------------------------------------------------------------------
    // Private Constants
    private static final String ENTITY_NAME = "AnyConnectPreference";
    /**
     * A resource value of 0 means the attribute held literal text instead of a resource reference.
     */
    private static final int UNSET_RES_ID = 0;

    // Must match xml file attributes
    private static final String KEY_KEY = "key";
    private static final String TITLE_KEY = "title";
    private static final String SUMMARY_KEY = "summary";
    private static final String DEFAULT_VALUE_KEY = "defaultValue";

    //-------------------------------------------------------------------
    // Private Members
    private TextView mTitleTextView;
    private TextView mSummaryTextView;
    private CharSequence mTitle;
    private CharSequence mSummary;
    private AnyConnectPreferenceOnClickListener mClickListener;

    // The text resource id of what to display for the summary.
    // This is the default value for the summary, which is really
    // the value as well. If it is set to 0, then the "summary"
    // field from the xml is used. Otherwise the string setting
    // is used from the resource id.
    private final int mDefSummaryTextResId;

    // The key is used to look up data and store persisted
    // data.
    private final String mKey;
    private IPersistenceManager mPersistMgr;
    private final Context mContext;

    // This is the default value that is used.
    private String mDefaultValue;

    /**
     * Stays 0 until setWidgetLayoutResource is called.
     */
    private int mWidgetLayoutResId;

    //-------------------------------------------------------------------
    // public Interface
    public AnyConnectPreference(final Context c, final AttributeSet attrs)
    {
        super(c,attrs);
        String key = null;
        int sumDefTextResId = UNSET_RES_ID;
        mContext = c;

        // The whole row is clickable and shows the list selector on press. Taps are routed to
        // onClick, which is registered at the end of the constructor.
        setClickable(true);
        setBackgroundDrawable(getResources().getDrawable(android.R.drawable.list_selector_background));

        // Make sure the xml is inflated
        ThemeManager.GetLayoutInflater(c).inflate(R.layout.anyconnect_preference, this, true);
        // These views exist only after the layout above is inflated into this view. SetTitle and
        // SetSummary in the loop below use them, so this lookup must stay before the attribute
        // loop.
        mTitleTextView = (TextView) findViewById(R.id.preference_title);
        mSummaryTextView = (TextView) findViewById(R.id.preference_summary);

        // Attributes with other names are ignored. A title or summary given as a resource
        // reference is resolved through UITranslator; otherwise its literal text is shown as is.
        for (int i=0;i<attrs.getAttributeCount();i++)
        {
            if (attrs.getAttributeName(i).equals(KEY_KEY))
            {
                key = attrs.getAttributeValue(i);
            }
            // Text that is displayed in the preference.
            else if (attrs.getAttributeName(i).equals(TITLE_KEY))
            {
                int titleResId = attrs.getAttributeResourceValue(i,UNSET_RES_ID);
                if (titleResId != UNSET_RES_ID)
                {
                    SetTitle(UITranslator.getString(titleResId));
                }
                else
                {
                    SetTitle(attrs.getAttributeValue(i));
                }
            }
            // Summary is the under the preference title and is the
            // user facing value of the preference.
            else if (attrs.getAttributeName(i).equals(SUMMARY_KEY))
            {
                // The resource id is kept so UpdateSummary can show the translated default again
                // when nothing is stored. It stays 0 for a literal summary.
                sumDefTextResId = attrs.getAttributeResourceValue(i,UNSET_RES_ID);
                if (sumDefTextResId != UNSET_RES_ID)
                {
                    SetSummary(UITranslator.getString(sumDefTextResId));
                }
                else
                {
                    SetSummary(attrs.getAttributeValue(i));
                }
            }
            // The default value of the preference if the value is not
            // set.
            else if (attrs.getAttributeName(i).equals(DEFAULT_VALUE_KEY))
            {
                // The value is stored as raw text with no resource lookup. It is null when the
                // attribute is absent.
                mDefaultValue = attrs.getAttributeValue(i);
            }
        }

        // The key stays null when the xml has no key attribute. The persistence helpers then pass
        // a null key through.
        mKey = key;
        mDefSummaryTextResId = sumDefTextResId;
        setOnClickListener(this);
    }

    @Override
    public void setEnabled(boolean enabled)
    {
        // Disabling also greys the title and summary. Because onClick checks isEnabled, a disabled
        // row never notifies the listener.
        super.setEnabled(enabled);
        mTitleTextView.setEnabled(enabled);
        mSummaryTextView.setEnabled(enabled);
    }
    
    /**
     * Set the layout file of the widget for the preference.
     * This will be what is showing on the right side of the
     * screen.
     */
    public void setWidgetLayoutResource(int layoutResId)
    {
        mWidgetLayoutResId = layoutResId;

        // The widget is inflated with no parent, then placed into the frame. Any previous widget
        // is removed first, so only one widget is ever shown.
        View newView = LayoutInflater.from(mContext).inflate(layoutResId, null);
        LinearLayout frame = (LinearLayout) findViewById(R.id.preference_widget_frame);
        frame.removeAllViews();
        frame.addView(newView);
    }

    public final void SetAnyConnectPersistenceManager(IPersistenceManager persistenceManager)
    {
        // Until a manager is set, the getters return the caller's default, the setters return
        // false, and UpdateSummary does nothing.
        mPersistMgr = persistenceManager;
    }

    /**
     * Get the persistence type. By default, all settings will be considered
     * local.
     */
    public AnyConnectPreferenceManager.PersistenceType getPersistenceType()
    {
        // Subclasses override this so AnyConnectPreferenceManager binds them to a different
        // registered manager.
        return AnyConnectPreferenceManager.PersistenceType.LOCAL;
    }

    public final void SetTitle(CharSequence title)
    {
        mTitle = title;
        mTitleTextView.setText(mTitle);
    }

    public final void SetSummary(CharSequence summary)
    {
        mSummary = summary;
        mSummaryTextView.setText(mSummary);
    }

    public void SetAnyConnectPreferenceOnClickListener(AnyConnectPreferenceOnClickListener clickListener)
    {
        mClickListener = clickListener;
    }

    public String GetKey() { return mKey; }
    public CharSequence GetTitle() { return mTitle; }
    public CharSequence GetSummary() { return mSummary; }

    private boolean isEmptyString(String str)
    {
        // Whitespace counts as empty, so a stored value of "  " falls back to the default summary.
        return str == null || str.trim().length() == 0;
    }
    
    public int getWidgetLayoutResource()
    {
        return mWidgetLayoutResId;
    }

    /**
     * A non-empty stored value takes precedence. Otherwise the translated summary resource is
     * shown, or failing that, the current summary text.
     */
    public void UpdateSummary()
    {
        if (mPersistMgr == null)
        {
            AppLog.logDebugMessage(AppLog.Severity.DBG_INFO, ENTITY_NAME,
                "UpdateSummary: no persistence manager!");
            return;
        }

        // A null default sends a missing key down the default-summary branch.
        final String summaryVal = mPersistMgr.GetStringProperty(mKey, null);

        if (!isEmptyString(summaryVal))
        {
            SetSummary(summaryVal);
        }
        else
        {
            // No stored value, so show the default summary.
            if (mDefSummaryTextResId != UNSET_RES_ID)
            {
                SetSummary(UITranslator.getString(mDefSummaryTextResId));
                mPersistMgr.SetStringProperty(mKey, summaryVal);
            }
            else
            {
                SetSummary(mSummary);
                mPersistMgr.SetStringProperty(mKey, summaryVal);
            }
        }
    }

    @Override
    public void onClick(View v)
    {
        if (isEnabled() && mClickListener != null)
        {
            mClickListener.onAnyConnectPreferenceClick(this);
        }
    }

    /**
     * Allow subclasses to get retrieve the context
     * given to the preference element
     */
    protected Context getPreferenceContext() { return mContext; }

    //-------------------------------------------------------------------
    // Persistence Utilities
    protected boolean persistString(final String val)
    {
        return persistStringForKey(mKey, val);
    }

    protected boolean persistStringForKey(final String key,
                                          final String val)
    {
        boolean stat = false;

        if (mPersistMgr == null)
        {
            AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME,
                "persistStringForKey: no peristence manager for key='" + key + "'");
            return stat;
        }

        // Only a successful string write refreshes the summary. Boolean and byte writes leave the
        // summary to the subclass.
        stat = mPersistMgr.SetStringProperty(key, val);

        if (stat)
        {
            UpdateSummary();
        }
        else
        {
            AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME,
                "Could not commit changes to : " + mKey);
        }
        return stat;
    }

    protected boolean persistBoolean(final boolean val)
    {
        return persistBooleanForKey(mKey, val);
    }

    protected boolean persistBooleanForKey(final String key, final boolean val)
    {
        boolean stat = false;

        if (mPersistMgr == null)
        {
            AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME,
                "persistBooleanForKey: no peristence manager for key='" + key + "'");
            return stat;
        }

        stat = mPersistMgr.SetBooleanProperty(key, val);

        if (!stat)
        {
            AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME,
                "AnyConnectPreference: could not commit changes to key=" + mKey);
        }
        return stat;
    }

    protected boolean persistBytes(final byte[] val)
    {
        // GetKey returns the same key that the other single-argument persist helpers use.
        return persistBytesForKey(GetKey(), val);
    }

    protected boolean persistBytesForKey(final String key,
                                         final byte[] val)
    {
        boolean stat = false;

        if (mPersistMgr == null)
        {
            AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME,
                "persistBytesForKey: no peristence manager for key='" + key + "'");

            return stat;
        }

        stat = mPersistMgr.SetBytesProperty(key, val);

        if (!stat)
        {
            AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME,
                "AnyConnectPreference: could not commit changes to key=" + mKey);
        }
        return stat;
    }

    protected String getStringProperty(final String key, final String defVal)
    {
        if (mPersistMgr == null)
        {
            AppLog.logDebugMessage(AppLog.Severity.DBG_INFO, ENTITY_NAME,
                "getStringProperty: no persistence manager for key='" + key + "'");
            return defVal;
        }

        // The defVal is returned unchanged when no manager is bound, the same as in the other
        // getters.
        return mPersistMgr.GetStringProperty(key, defVal);
    }

    protected boolean getBooleanProperty(final String key, final boolean defVal)
    {
        if (mPersistMgr == null)
        {
            AppLog.logDebugMessage(AppLog.Severity.DBG_INFO, ENTITY_NAME,
                "getBooleanProperty: no persistence manager for key='" + key + "'");
            return defVal;
        }

        return mPersistMgr.GetBooleanProperty(key, defVal);
    }

    protected byte[] getBytesProperty(final String key, final byte[] defVal)
    {
        if (mPersistMgr == null)
        {
            AppLog.logDebugMessage(AppLog.Severity.DBG_INFO, ENTITY_NAME,
                "getBytesProperty: no persistence manager for key='" + key + "'");

            return defVal;
        }
        return mPersistMgr.GetBytesProperty(key, defVal);
    }

    protected String getDefaultValue()
    {
        return mDefaultValue;
    }

    /**
     * Each preference must decide how it is going to get
     * it's data from the persistence manager and update
     * it's summary/value.
     */
    public abstract void UpdateFromPersistenceManager();

}
