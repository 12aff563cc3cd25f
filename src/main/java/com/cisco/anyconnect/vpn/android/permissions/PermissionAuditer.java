/*
 * Takes a one-time snapshot of the app's networking privileges for diagnostics. getAudit reads the
 * package's user name and group ids and compares each group id with the net_raw, net_admin and vpn
 * ids resolved once when the class loads. It then probes /dev/tun and the lsmod output, and checks
 * each permission list for any granted entry. Every result goes into an Audit.Builder, and the
 * root probe runs only when one of the three individual permissions is not granted. The finished
 * Audit renders all fields as text, and any failure makes getAudit log and return null.
 */
package com.cisco.anyconnect.vpn.android.permissions;

import android.content.Context;
import android.content.pm.PackageManager;

import com.cisco.android.nchs.permissions.Prerequisites;
import com.cisco.anyconnect.vpn.android.process.ProcessUtils;
import com.cisco.anyconnect.vpn.android.util.AppLog;

import java.io.File;
import java.util.Arrays;

/** Android permission auditor. */
public final class PermissionAuditer
{
   private static final String ENTITY_NAME = "PermissionAuditer";

   private static final int GID_NET_RAW;
   private static final int GID_NET_ADMIN;
   private static final int GID_VPN;
   
   /**
    * Resolved once per process when the class loads, so every audit compares group ids against the
    * same three values.
    */
   static
   {
      // resolve the group ids by name at runtime
      GID_NET_RAW = android.os.Process.getGidForName("net_raw"); 
      GID_NET_ADMIN = android.os.Process.getGidForName("net_admin"); 
      GID_VPN = android.os.Process.getGidForName("vpn"); 
   }
   /**
    * Each list holds alternatives: holding any one of its names counts as holding that capability,
    * as decided by hasPermisionFromList.
    */
   private static final String[] POSSIBLE_NET_ADMIN_PERMISSIONS = new String[] {
      "android.permission.NET_ADMIN", 
      "android.permission.SAMSUNG_MODIFY_ROUTE", 
      "cisco.permission.NET_ADMIN"
   }; 
   private static final String[] POSSIBLE_NET_RAW_PERMISSIONS = new String[] {
      "android.permission.NET_RAW", 
      "android.permission.SAMSUNG_MODIFY_IPTABLES", 
      "cisco.permission.NET_RAW"
   }; 
   private static final String[] POSSIBLE_TUN_PERMISSIONS = new String[] {
      "android.permission.VPN", 
      "android.permission.SAMSUNG_TUNTAP",
      "cisco.permission.VPN"
   }; 
   /**
    * Checked the same way as the other lists; its result is reported, but it never decides whether
    * the root probe runs.
    */
   private static final String[] POSSIBLE_COMBINED_PERMISSIONS = new String[] {
      "com.cisco.permission.CISCO_VPN_ACCESS", 
   }; 

   /** Audits a full set of the user's permissions. */
   public static Audit getAudit(Context context)
   {
      // Declared final without a value, so the compiler requires exactly one assignment on the
      // success path before the return at the end.
      final Audit audit;

      try
      {
         // The throw happens inside the try, so a null context is caught below and, like any other
         // failure, makes the method log and return null instead of throwing.
         if (null == context)
            throw new IllegalArgumentException("unexpected null input context");
   
   
         final Audit.Builder builder = new Audit.Builder();
   
   
         // get user id
         final PackageManager pm = context.getPackageManager();
         builder.userId(pm.getNameForUid(android.os.Process.myUid()));
   
   
         // get group ids
         final int[] groups = pm.getPackageGids(context.getPackageName());
         // The full array is stored even though only three ids are looked for; any other id shows
         // up only in the groups field.
         builder.groups(groups);
         for (int gid : groups)
         {
            // Each gid sets at most one flag, tested in the order net_admin, net_raw, vpn; a gid
            // that matches none leaves all three flags unchanged.
            if (GID_NET_ADMIN == gid)
               builder.inGroupNetAdmin(true);
            else if (GID_NET_RAW == gid)
               builder.inGroupNetRaw(true);
            else if (GID_VPN == gid)
               builder.inGroupVpn(true);
         }
   
         
         // check the /dev/tun device
         final File TUN_FILE = new File("/dev/tun");
         final boolean hasTun = TUN_FILE.exists();
         builder.hasTun(hasTun);
         // Readability and writability are probed only when the file exists; otherwise they keep
         // the builder's false default, so a missing device reports exists, readable and writable
         // as all false.
         if (hasTun)
         {
            builder.isTunReadable(TUN_FILE.canRead());
            builder.isTunWritable(TUN_FILE.canWrite());
         }
         
         // Runs independently of whether /dev/tun exists; it launches lsmod on every audit and
         // yields false if that fails.
         builder.isTunModuleLoaded(isTunModuleLoaded());
   
   
         // get declared permissions that are granted to us
         builder.hasPermissionNetAdmin(
            hasPermisionFromList(context, POSSIBLE_NET_ADMIN_PERMISSIONS));
         builder.hasPermissionNetRaw(
            hasPermisionFromList(context, POSSIBLE_NET_RAW_PERMISSIONS));
         builder.hasPermissionTun(
            hasPermisionFromList(context, POSSIBLE_TUN_PERMISSIONS));
         builder.hasPermissionCombined(
            hasPermisionFromList(context, POSSIBLE_COMBINED_PERMISSIONS));
         
         // only check for root when one of the individual permissions is missing
         final boolean shouldRunRootCheck = ! (builder.mHasPermissionNetAdmin && builder.mHasPermissionNetRaw && builder.mHasPermissionTun);
         // The builder's private fields are read directly, which the enclosing class is allowed to
         // do. Example: with net_admin and net_raw granted but tun missing, shouldRunRootCheck is
         // true, so Prerequisites.haveRootAccess runs and checkedForRoot becomes true. With all
         // three granted the probe is skipped and isRooted stays false.
         if (shouldRunRootCheck)
         {
            final boolean isRooted = Prerequisites.haveRootAccess();
            builder.isRooted(isRooted);
            builder.checkedForRoot(true);
         }
         else
            builder.checkedForRoot(false); // will cause the "rooted: " line to not display
   
   
         // Calls the Audit constructor directly, which is what builder.build() does as well.
         audit = new Audit(builder);
      }
      catch (Exception ex)
      {
         // Any exception from the package manager, the file checks or the root probe ends here, so
         // callers must handle a null result.
         AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "audit failed due to unexpected exception: ", ex);
         return null;
      }
      
      return audit;
   }
   
   /**
    * Returns true at the first name granted to this package, so the list order only changes how
    * many lookups run; an empty array returns false.
    */
   private static boolean hasPermisionFromList(Context context, String[] possiblePermissions)
   {
      final PackageManager pm = context.getPackageManager();
      for (String permission : possiblePermissions)
         if (PackageManager.PERMISSION_GRANTED == pm.checkPermission(permission, context.getPackageName()))
            return true;
      
      return false;
   }
   
   private static boolean isTunModuleLoaded()
   {
      boolean isTunSpecified = false;
      
      // run lsmod
      try
      {
         final StringBuilder output = new StringBuilder();
         ProcessUtils.runCmd("lsmod", output);
      
         // A plain substring search over the whole output: any text containing the letters tun
         // makes this true, and empty output leaves it false.
         isTunSpecified = (-1 != output.indexOf("tun"));
         
      }
      catch (Exception ex)
      {
         // just assume that it isn't 
         AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "lsmod failed; cannot determine if tun is loaded");
      }
      
      // Stays false when lsmod cannot be launched or read, since the catch only logs.
      return isTunSpecified;
   }
   
   
   /** Contains a snapshot of a user's permissions. */
   public static final class Audit
   {
      // root-level access attributes
      
      /** If the device has root access. */
      public final boolean isRooted;
      
      // basic user properties
      
      /** The user name for the app's uid. */
      public final String userId;
      
      /** The group ids assigned to the package. */
      public final int[] groups;
      
      /** If the user is in the net_raw group. */
      public final boolean inGroupNetRaw;

      /** If the user is in the net_admin group. */
      public final boolean inGroupNetAdmin;
      
      /** If the user is in the vpn group. */
      public final boolean inGroupTun;
      
      /** If /dev/tun currently exists. */
      public final boolean devTunExists;
      
      /** If the tun module is loaded */
      public final boolean isTunModuleLoaded;
      
      /** If /dev/tun is readable to the current user. */
      public final boolean isTunReadable;

      /** If /dev/tun is writable to the current user. */
      public final boolean isTunWritable;

      // assigned user permissions
   
      public final boolean hasPermissionNetRaw;
      public final boolean hasPermissionNetAdmin;
      public final boolean hasPermissionTun;
      public final boolean hasPermissionCombined;

      /**
       * True only when getAudit ran the root probe; toString uses it to decide whether to print
       * isRooted, because isRooted alone cannot tell "not rooted" apart from "not checked".
       */
      public final boolean hasCheckedForRoot;

      /**
       * Copies each builder field once, so later builder changes do not reach this Audit; groups
       * is the one exception.
       */
      public Audit(Builder builder)
      {
         this.isRooted = builder.mIsRooted;
         this.userId = builder.mUserId;

         // Assigned by reference, so this Audit and its builder share one int array, and changing
         // its contents through either shows in both.
         this.groups = builder.mGroups;
         this.inGroupNetRaw = builder.mInGroupNetRaw;
         this.inGroupTun = builder.mInGroupTun;
         this.inGroupNetAdmin = builder.mInGroupNetAdmin;
         
         this.devTunExists = builder.mDevTunExists;
         this.isTunModuleLoaded = builder.mIsTunModuleLoaded;
         this.isTunReadable = builder.mIsTunReadable;
         this.isTunWritable = builder.mIsTunWritable;

         this.hasPermissionNetRaw = builder.mHasPermissionNetRaw;
         this.hasPermissionNetAdmin = builder.mHasPermissionNetAdmin;
         this.hasPermissionTun = builder.mHasPermissionTun;
         this.hasPermissionCombined = builder.mHasPermissionCombined;
         
         this.hasCheckedForRoot = builder.mHasCheckedForRoot;
      }

      /** Creates text of the entire audit. */
      @Override
      public String toString()
      {
         final StringBuilder sb = new StringBuilder();

         // Example: a probe that found no root access makes the text start with "rooted: false"; a
         // skipped probe makes it start with the newline before "user id:".
         if (this.hasCheckedForRoot)
            sb.append("rooted: ").append(isRooted);

         sb.append("\nuser id: ").append(userId);

         sb.append("\n\ngroup subscriptions:");
         sb.append("\nnet_raw: ").append(this.inGroupNetRaw);
         sb.append("\nnet_admin: ").append(this.inGroupNetAdmin);
         sb.append("\nvpn: ").append(this.inGroupTun);
         // Arrays.toString prints the array as, say, [10, 20], and prints null if groups was set
         // to null.
         sb.append("\nall: ").append(Arrays.toString(this.groups));

         sb.append("\n\ngranted permissions:");
         sb.append("\nnet_raw: ").append(hasPermissionNetRaw);
         sb.append("\nnet_admin: ").append(hasPermissionNetAdmin);
         sb.append("\ntun: ").append(hasPermissionTun);
         sb.append("\ncombined: ").append(hasPermissionCombined);
         
         sb.append("\n\nTUN Driver:");
         sb.append("\n/dev/tun exists: ").append(this.devTunExists);
         sb.append("\n/dev/tun readable: ").append(this.isTunReadable);
         sb.append("\n/dev/tun writable: ").append(this.isTunWritable);
         sb.append("\ntun.ko loaded: ").append(this.isTunModuleLoaded);

         return sb.toString();
      }

      /** Builder pattern for {@link Audit} */
      public static final class Builder
      {
         // by default, all booleans are negative and all
         // complex objects are null

         // root-level access attributes

         private boolean mIsRooted;

         // basic user properties

         private String mUserId;

         /**
          * Starts as an empty array, so an Audit built without calling groups prints [] instead of
          * null.
          */
         private int[] mGroups = new int[0];

         private boolean mInGroupNetRaw;
         private boolean mInGroupTun;
         private boolean mInGroupNetAdmin;

         private boolean mDevTunExists;
         private boolean mIsTunModuleLoaded;
         private boolean mIsTunReadable;
         private boolean mIsTunWritable;
         
         // individual permissions

         private boolean mHasPermissionNetRaw;
         private boolean mHasPermissionNetAdmin;

         private boolean mHasPermissionTun;

         private boolean mHasPermissionCombined;
         
         // indicates whether mIsRooted has been checked
         private boolean mHasCheckedForRoot;

         public Builder()
         {
         }

         public Builder isRooted(boolean isRooted)
         {
            this.mIsRooted = isRooted;
            return this;
         }

         public Builder userId(String userId)
         {
            this.mUserId = userId;
            return this;
         }

         public Builder groups(int[] groups)
         {
            this.mGroups = groups;
            return this;
         }

         /**
          * The boxed Boolean is unboxed on assignment, so passing null throws
          * NullPointerException; the same holds for the other two group setters.
          */
         public Builder inGroupNetRaw(Boolean isInGroup)
         {
            this.mInGroupNetRaw = isInGroup;
            return this;
         }

         public Builder inGroupNetAdmin(Boolean isInGroup)
         {
            this.mInGroupNetAdmin = isInGroup;
            return this;
         }

         public Builder inGroupVpn(Boolean isInGroup)
         {
            this.mInGroupTun = isInGroup;
            return this;
         }

         public Builder hasTun(boolean hasTun)
         {
            this.mDevTunExists = hasTun;
            return this;
         }
         
         public Builder isTunModuleLoaded(boolean isTunSpecified)
         {
            this.mIsTunModuleLoaded = isTunSpecified;
            return this;
         }
         
         public Builder isTunReadable(boolean isReadable)
         {
            this.mIsTunReadable = isReadable;
            return this;
         }
         
         public Builder isTunWritable(boolean isWritable)
         {
            this.mIsTunWritable = isWritable;
            return this;
         }
         
         public Builder hasPermissionNetRaw(boolean hasPermission)
         {
            this.mHasPermissionNetRaw = hasPermission;
            return this;
         }

         public Builder hasPermissionNetAdmin(boolean hasPermission)
         {
            this.mHasPermissionNetAdmin = hasPermission;
            return this;
         }

         public Builder hasPermissionTun(boolean hasPermission)
         {
            this.mHasPermissionTun = hasPermission;
            return this;
         }

         public Builder hasPermissionCombined(boolean hasPermission)
         {
            this.mHasPermissionCombined = hasPermission;
            return this;
         }

         public Builder checkedForRoot(boolean hasCheckedForRoot)
         {
            this.mHasCheckedForRoot = hasCheckedForRoot;
            return this;
         }
         
         /**
          * The builder stays usable afterwards, and each build copies whatever field values it
          * holds at that moment.
          */
         public Audit build()
         {
            return new Audit(this);
         }
      }
      
   }


}
