package com.cisco.anyconnect.vpn.android.ui.preferences;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.cisco.anyconnect.vpn.android.ui.theme.ThemeManager;
import com.cisco.anyconnect.vpn.android.util.AppLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.Queue;

/**
 * The preference manager handles loading of the
 * XML preference data. The first step is to associate
 * a preference type with a persistence manager
 */
public class AnyConnectPreferenceManager
{
    //-------------------------------------------------------------------
    // Public Types
    public enum PersistenceType
    {
        /**
         * LOCAL is what AnyConnectPreference.getPersistenceType returns unless a subclass
         * overrides it.
         */
        LOCAL, NCHS
    };

    //-------------------------------------------------------------------
    // Private Constants
    private static final String ENTITY_NAME = "AnyConnectPreferenceManager";

    //-------------------------------------------------------------------
    // Private Members
    //
    // List of all preference elements found in inflated views.
    private final ArrayList<AnyConnectPreference> mPreferenceList;

    /**
     * There is at most one manager per type; a later registration replaces an earlier one.
     */
    private final Map<PersistenceType,IPersistenceManager> mPersistenceManagers;

    //-------------------------------------------------------------------
    // public Interface
    public AnyConnectPreferenceManager()
    {
        mPreferenceList = new ArrayList<AnyConnectPreference>();
        mPersistenceManagers = new HashMap<PersistenceType,IPersistenceManager>();
    }


    public void SetPersistenceManager(
        PersistenceType persistType,
        IPersistenceManager pm)
    {
        // Register managers before InflatePreferencesFromXml. Managers are bound only once, during
        // inflation, so a later registration does not reach preferences that are already inflated.
        mPersistenceManagers.put(persistType, pm);
    }

    /**
     * Inflate the view from the xml file and get all preferences
     * and update their values.
     * @param context
     * @param prefsResId - preferenece XML file id
     * @return the inflated view group, or null if inflation failed
     */
    public View InflatePreferencesFromXml(final Context context, final int prefsResId)
    {
        final LayoutInflater inflater = ThemeManager.GetLayoutInflater(context);
        // The view is inflated with no parent, so the caller must attach the returned view itself.
        final View prefsView = inflater.inflate(prefsResId, null);
        ViewGroup toRet = null;

        if (prefsView == null)
        {
           AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME,
               "Inflated prefs returned null, passing the null back");
        }
        // This must be a viewgroup
        else if (!(prefsView instanceof ViewGroup))
        {
            AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME,
                "Preferences were not encased in a viewgroup, returning null");
        }
        else
        {
            toRet = (ViewGroup) prefsView;

            // Traverse the view and get out all the preference
            // elements and set their persistence managers.
            // Loop through all views looking for preferences. We will do a breadth
            // first search.
            Queue<View> viewQueue = new LinkedList<View>();
            // The search is breadth-first, so preferences are listed in level order. The children
            // of a preference are not queued, since a preference is itself a layout holding its
            // own title and summary views.
            viewQueue.add(toRet);
            while (!viewQueue.isEmpty())
            {
                final View v = viewQueue.remove();
                // If this view is a preference, then update it's value
                if (v instanceof AnyConnectPreference)
                {
                    final AnyConnectPreference anyConnPref = (AnyConnectPreference)v;
                    // If no manager is registered for this type, null is bound. That preference
                    // then reads defaults and its writes return false.
                    final IPersistenceManager persistMgr = mPersistenceManagers.get(anyConnPref.getPersistenceType());

                    anyConnPref.SetAnyConnectPersistenceManager(persistMgr);
                    // The manager is bound before the update so the preference can read its stored
                    // value.
                    anyConnPref.UpdateFromPersistenceManager();

                    // The list is never cleared. Inflating again appends to it, and findPreference
                    // returns the earliest match.
                    mPreferenceList.add(anyConnPref);
                }
                // otherwise, look to expand it's children
                else if (v instanceof ViewGroup)
                {
                    final ViewGroup g = (ViewGroup)v;
                    for (int i=0;i<g.getChildCount();i++)
                    {
                        viewQueue.add(g.getChildAt(i));
                    }
                }
            }
        }
        return toRet;
    }

    /**
     * Get the preference element who's key matches the value passed in.
     * @param key - the key associated with a preference element.
     * @return the preference element associated with the key or null
     * if none found.
     */
    public AnyConnectPreference findPreference(final String key)
    {
        AnyConnectPreference preferenceToReturn = null;
        final Iterator<AnyConnectPreference> iterator = mPreferenceList.iterator();

        while (iterator.hasNext())
        {
            final AnyConnectPreference pref = iterator.next();

            // Keys are compared in list order, and the first equal key wins.
            if (pref.GetKey().equals(key))
            {
                preferenceToReturn = pref;
                break;
            }
        }

        return preferenceToReturn;
    }
}
