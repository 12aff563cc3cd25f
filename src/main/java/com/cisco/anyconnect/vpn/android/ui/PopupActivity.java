/*
 * Turns each incoming intent that carries a popup message into an alert queued in a PopupManager
 * and shows the queued alerts one at a time. The launching intent and later ones from onNewIntent
 * both pass through handleIntent, and each finished popup either shows the next queued one or,
 * when none is left, finishes the activity. The title is always the translated application name.
 */
package com.cisco.anyconnect.vpn.android.ui;

import android.content.Intent;
import android.os.Bundle;

import com.cisco.anyconnect.vpn.android.R;
import com.cisco.anyconnect.vpn.android.localization.UITranslator;
import com.cisco.anyconnect.vpn.android.ui.helpers.PopupManager;
import com.cisco.anyconnect.vpn.android.util.AppLog;

public class PopupActivity extends ACActivity
{

    private static String ENTITY_NAME = "PopupActivity";
   

        
    public void onCreate(Bundle savedInstanceState)
    {

        super.onCreate(savedInstanceState);
        handleIntent(this.getIntent());
        
    }
    
    
    /**
     * Called by the manager when a popup closes; this listener is what ends the activity once the
     * queue is empty.
     */
    private PopupManager.IPopupListener mPopupListener = new PopupManager.IPopupListener(){
        
        public void onPopupFinished()
        {
            if (mPopupMgr.hasPopupToShow())
            {
                mPopupMgr.showNextPopup();
            }
            else
            {
                finish();
            }
        }
    };
    
    /**
     * Declared after mPopupListener so that field is already set when the manager is built with
     * it.
     */
    private final PopupManager mPopupMgr = new PopupManager(mPopupListener);

     private void showPopup(String title, String message, String neutralButtonLabel, Intent neutralButtonIntent)
    {
        // Create and show the popup
        PopupManager.AlertPopup popup;
            popup = new PopupManager.AlertPopup(mPopupMgr, title, message,neutralButtonLabel,neutralButtonIntent, this);
        mPopupMgr.addPopup(popup);
        if (mPopupMgr.hasPopupToShow())
        {
            mPopupMgr.showNextPopup();
        }
       

        
    }

    private void handleIntent(Intent intent)
    {
      String message = intent.getStringExtra("com.cisco.anyconnect.vpn.android.POPUP_TEXT_KEY");
      intent.getBooleanExtra("com.cisco.anyconnect.vpn.android.POPUP_TEXT_IS_ERROR_KEY", true);
      
      // A null or empty message adds no popup; the intent is logged, and an activity started
      // without a message finishes.
      if (message == null || message.equals(""))
      {
          AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "popup intent doesnt contain a message");
          if (intent == getIntent())
          {
              finish();
          }
          return;
      }
      String neutralButtonLabel;
      Intent neutralButtonIntent; 
      neutralButtonLabel = intent.getStringExtra("com.cisco.anyconnect.vpn.android.POPUP_NEUTRAL_BUTTON_LABEL_KEY");
      // Both neutral button extras are optional and pass to the popup as given, null when absent.
      neutralButtonIntent = (Intent) intent.getParcelableExtra("com.cisco.anyconnect.vpn.android.POPUP_NEUTRAL_BUTTON_INTENT_KEY");
      String title;
      title = UITranslator.getString(R.string.app_name);
      showPopup(title, message, neutralButtonLabel, neutralButtonIntent);
        
    }
    
  protected void onResume()
  {
      super.onResume();
      // Resuming shows a popup still waiting in the queue.
      if (mPopupMgr.hasPopupToShow())
      {
          mPopupMgr.showNextPopup();
      }
      
  }

    @Override
    protected void onNewIntent(Intent intent)
    {
        // Later intents reuse this instance and add to the same queue; getIntent() still returns
        // the launching intent, so an empty message here does not finish the activity.
        handleIntent(intent);
    }

}
