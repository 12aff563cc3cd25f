/*
 * Queues popups and shows them one at a time, in the order they were added. Callers add Popup
 * objects with addPopup, check hasPopupToShow, then call showNextPopup, which moves the head of
 * the queue into mCurrentPopup and calls its show. When the user is done, a popup calls finish.
 * That clears the current slot and notifies the IPopupListener, which can then show the next
 * popup. Popup is an inner class, so each instance is bound to the manager whose current slot it
 * must release.
 */
package com.cisco.anyconnect.vpn.android.ui.helpers;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;

import com.cisco.anyconnect.vpn.android.R;
import com.cisco.anyconnect.vpn.android.localization.UITranslator;

import java.util.ArrayList;
import java.util.List;

public class PopupManager
{
    private IPopupListener mListener;
    /**
     * First-in, first-out list of waiting popups: addPopup appends and showNextPopup takes index
     * 0.
     */
    private final List<Popup> mQueue;
    /**
     * Non-null exactly while a popup is showing; hasPopupToShow reads it to keep only one popup on
     * screen.
     */
    private Popup mCurrentPopup;

    public interface IPopupListener
    {
        // notify the listener that the current popup is done, and another can be shown.
        void onPopupFinished();
    }

    public PopupManager(IPopupListener listener)
    {
        mQueue = new ArrayList<Popup>();

        if(null == listener)
        {
            throw new IllegalArgumentException("unxpected null listener");
        }
        mListener = listener;
    }

    private void finishCurrentPopup(Popup p)
    {
        // Only the popup currently showing may finish. A queued popup, or one from another
        // manager, throws, and a second finish from the same popup also throws because the slot no
        // longer holds it.
        if(p != mCurrentPopup)
        {
            throw new IllegalAccessError("Invalid popup instance");
        }
        // The slot is cleared before notifying, so the listener can call showNextPopup from
        // onPopupFinished without tripping the showing check.
        mCurrentPopup = null;
        mListener.onPopupFinished();
    }

    public abstract class Popup
    {
        //important - when finish is called, do NOT reference "this" object again
        protected final void finish()
        {
            PopupManager.this.finishCurrentPopup(this);
        }

        protected abstract void show();
    }

    
    public static class AlertPopup extends Popup
    {
        private final String mTitle;
        private final String mMsg;
        private final Context mContext;
        private AlertDialog mDialog;
        private final String mNeutralLabel;
        private final Intent mNeutralIntent;
        /**
         * Constructor for an AlertPopup which allows the views text to be set
         * @param title
         * @param msg
         * @param context
         */
        public AlertPopup(PopupManager mgr, String title, String msg, String neturalLabel, Intent neutralIntent,
                          Context context)
        {
            // AlertPopup is a static class, so it binds to its manager through this qualified
            // super call; finish then reports to mgr.
            mgr.super();

            // The neutral label and Intent may be null, but the title, message and context may
            // not.
            if(null == title || null == msg || null == context)
            {
                throw new IllegalArgumentException("Unexpected null input.");
            }
            mTitle = title;
            mMsg = msg;
            mContext = context;
            mNeutralLabel = neturalLabel;
            mNeutralIntent = neutralIntent;
        }

        @Override
        protected void show()
        {

            // Builds a dialog with an OK button and an optional neutral button. OK, cancel and the
            // neutral button each end with finish, so the manager can move on to the next popup.
            AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
            builder.setTitle(mTitle);
            builder.setMessage(mMsg);
            builder.setPositiveButton(UITranslator.getString(R.string.ok), new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int whichButton)
                    {
                        if(null != mDialog)
                        {
                            mDialog.dismiss();
                            mDialog = null;
                        }
                        AlertPopup.this.finish();
                        return;
                    }
                });
            
            builder.setOnCancelListener(new DialogInterface.OnCancelListener()
            {
                public void onCancel(DialogInterface dialog)
                {
                    if(null != mDialog)
                    {
                        mDialog.dismiss();
                        mDialog = null;
                    }
                    AlertPopup.this.finish();
                    return;
                }
            });
            
            // With a null label no neutral button is added, so mNeutralIntent is never launched.
            if(null != mNeutralLabel)
            {
                builder.setNeutralButton(mNeutralLabel, new DialogInterface.OnClickListener()
                                                        {
                                                            @Override
                                                            public void onClick(DialogInterface dialog, int which)
                                                            {
                                                                mContext.startActivity(mNeutralIntent);
                                                                if(null != mDialog)
                                                                {
                                                                    mDialog.dismiss();
                                                                    mDialog = null;
                                                                }
                                                                AlertPopup.this.finish();
                                                                return;                         
                                                            }
                                                            
                                                        }
                                        );
                                                   
            }

            builder.show();

        }
    }
    
    public void addPopup(Popup p)
    {
        if(null == p)
        {
            throw new IllegalArgumentException("unxpected null popup");
        }
        // Adding a popup displays nothing; the caller still has to call showNextPopup.
        mQueue.add(p);
    }

    public boolean isPopupShowing()
    {
        return null != mCurrentPopup;
    }

    public boolean hasPopupToShow()
    {
        // Returns false while a popup is showing, however many are queued: for example, one
        // showing and two queued gives false.
        return !isPopupShowing() && !mQueue.isEmpty();     // only 1 popup at a time
    }

    public void showNextPopup()
    {
        // Calling this while a popup is showing, or when the queue is empty, throws
        // IllegalAccessError rather than doing nothing.
        if(!hasPopupToShow())
        {
            throw new IllegalAccessError("showNextPopup invoked when there are no popups to show");
        }
        // The slot is set before show, so a popup that finishes inside show still passes the
        // current-instance check.
        mCurrentPopup = mQueue.remove(0);
        mCurrentPopup.show();
    }
}
