package com.cisco.anyconnect.vpn.android.localization;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cisco.anyconnect.vpn.android.util.AppLog;
import com.cisco.anyconnect.vpn.jni.localization.ACTranslator;

import java.util.LinkedList;
import java.util.Locale;
import java.util.Queue;

/**
 * UITranslator is a wrapper around ACTranslator that helps with Android UI
 * specific translation. It keeps the application Context so that callers
 * can translate string resources without holding a Context themselves.
 */
public enum UITranslator {
   INSTANCE;
   
   public static String ENTITY_NAME = "UITranslator";
   
   private Context mContext;
   
   public static void Initialize(Context context)
   {
      try
      {
         // The context is stored before the translator is initialized, so getString(int) still has
         // a context when ACTranslator.Initialize throws; that failure is only logged and never
         // reaches the caller.
         INSTANCE.mContext = context;
         ACTranslator.INSTANCE.Initialize();
      }
      catch (Exception ex)
      {
         AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "ACTranslator failed to initialize.", ex);
      }
   }

   public static void Invalidate()
   {
      ACTranslator.INSTANCE.Free();
   }
   
   public static String getString(int id)
   {
      // Initialize must have run first, otherwise mContext is null and this throws
      // NullPointerException.
      return ACTranslator.INSTANCE.Translate(INSTANCE.mContext.getString(id));
   }
   
   public static String getString(String key)
   {
      return ACTranslator.INSTANCE.Translate(key);
   }
   
   public static void RegisterListener(ACTranslator.IListener listener)
   {
      ACTranslator.INSTANCE.RegisterListener(listener);
   }

   public static void UnregisterListener(ACTranslator.IListener listener)
   {     
      ACTranslator.INSTANCE.UnregisterListener(listener);
   }   
   
   /**
    * Translates all text within the displayed layout.
    *
    * @param layout the root view whose TextViews are translated
    */
   public static void translateTextInView(View layout)
   {
      if(layout == null) {
         AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, 
               "Unexpected NULL parameter in translateTextInView");
         return;
      }
      
      // Traverse the current layout to translate all TextViews.
      Queue<View> fifo = new LinkedList<View>();
      // Breadth-first walk: groups only enqueue their children, and every TextView (subclasses
      // included) has its current text replaced by its translation, with that text used as the
      // key.
      fifo.add(layout);
      while(!fifo.isEmpty()) {
         View current = fifo.remove();
         if(current instanceof ViewGroup) {
            for(int i = 0; i < ((ViewGroup)current).getChildCount(); i++) {
               fifo.add(((ViewGroup)current).getChildAt(i));
            }
         } else if(current instanceof TextView) {
            TextView textView = (TextView) current;
            String nativeText = textView.getText().toString();
            String translatedText = getString(nativeText);
            textView.setText(translatedText);
         }
      }
   }
   
   public static String GetFormattedLocale()
   {
      // For example, language "en" with country "US" gives "en-us"; a locale with no country gives
      // a trailing dash, as in "fr-".
      return Locale.getDefault().getLanguage().toLowerCase() + "-" + Locale.getDefault().getCountry().toLowerCase();
   }
}
