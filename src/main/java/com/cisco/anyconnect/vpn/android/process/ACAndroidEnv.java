/*
 * Publishes directory paths to the native layer as named environment entries through ACEnv: the
 * install directory and app files directory for one component, and a caller-supplied data
 * directory for another.
 */
package com.cisco.anyconnect.vpn.android.process;

import android.content.Context;

import com.cisco.anyconnect.vpn.android.ui.Globals;
import com.cisco.anyconnect.vpn.jni.ACEnv;

public class ACAndroidEnv 
{   
   public static void SetSNAKEnv(Context context) throws Exception
   {
      ACEnv.SetEnv("ANYCONNECT_INSTALL_DIR", Globals.GetSNAKDir(context), false);
      
      ACEnv.SetEnv("ANDROID_PARENT_APP_DATA_DIR", context.getFilesDir().getAbsolutePath());
   }
   
   public static void SetVpnApiEnv(String dataDir) throws Exception
   {
      ACEnv.SetEnv("NATIVE_COMPONENT_DATA_DIR", dataDir);
   }
}
