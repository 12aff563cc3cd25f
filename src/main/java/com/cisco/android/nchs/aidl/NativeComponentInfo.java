/*
 * Describes one component: its label, state text and state, package name, a name-to-flag services
 * map, and an intent that launches an activity in that package. The public constructor needs a
 * Context because it resolves the launch intent through PackageManager at construction. The
 * resolved Intent is then parceled, so the receiving side needs no Context. writeToParcel and
 * readFromParcel use the same order: three strings, the state ordinal, the serialized services
 * map, then the intent. Map deserialization resolves only the TreeMap, String and Boolean classes.
 */
package com.cisco.android.nchs.aidl;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import com.cisco.anyconnect.vpn.android.util.AppLog;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class NativeComponentInfo implements android.os.Parcelable
{
  /**
   * Tag passed to AppLog for this class's messages.
   */
  private static final String ENTITY_NAME = "NativeComponentInfo";
  private String mLabel;
  private String mStateString;
  private String mPackage;
  private TreeMap<String, Boolean> mServices;
  private NCHSState mState;
  /**
   * Remains null when neither lookup in populatePackageStartIntent finds an activity in mPackage.
   */
  private Intent mStartIntent;
  private String mPackageStartIntentName;
  
  /* For passing over IPC */
  public static final android.os.Parcelable.Creator<NativeComponentInfo> CREATOR = new
	  android.os.Parcelable.Creator<NativeComponentInfo>()
  {
    @Override
	public NativeComponentInfo createFromParcel(android.os.Parcel in)
    {
      return new NativeComponentInfo(in);
    }

    @Override
	public NativeComponentInfo[] newArray(int size)
    {
      return new NativeComponentInfo[size];
    }
  };

  /* Constructor */
  public NativeComponentInfo(Context context, String label, String stateString, NCHSState state, Map<String, Boolean> serv, String pkg)
  {
    // Every argument is required; any null throws IllegalArgumentException before any field is
    // set.
    if (context == null || label == null || stateString == null || state == null || serv == null || pkg == null)
    {
      throw new IllegalArgumentException("Cannot pass any null args to ComponentInfo constructor");
    }
    mLabel = label;
    mStateString = stateString;
    // Copied, so later changes to the caller's map do not reach this object; a null key makes the
    // TreeMap copy throw under natural ordering.
    mServices = new TreeMap<String, Boolean>(serv);
    mState = state;
    mPackage = pkg;
    mStartIntent = null;
    // Runs last because it reads mPackage through getPackageName and logs mLabel.
    populatePackageStartIntent(context);
    
  }

  /**
   * Tries two lookups in turn, keeping the first activity whose package matches mPackage
   * case-insensitively. The first looks for activities handling the COMPONENT_ACTIVITY action. The
   * second looks for activities handling ACTION_MAIN. If neither matches, only a warning is
   * logged.
   */
  private void populatePackageStartIntent(Context context){
	  PackageManager pm = context.getPackageManager();
		
	  /* Use the new activity which will look for available intents on the package */
	  Intent comi = new Intent("com.cisco.android.nchs.COMPONENT_ACTIVITY");
	  comi.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);

	  List<ResolveInfo> li = pm.queryIntentActivities( comi, 0 );
		
	  for(ResolveInfo ri : li) {
 		if ( ri.activityInfo.packageName.toLowerCase().equals( getPackageName().toLowerCase() ) ) {
 			comi.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
 			// An explicit component makes the intent start exactly the activity that was found.
 			comi.setComponent(new ComponentName(getPackageName(), ri.activityInfo.name));
 			mStartIntent = comi;
			return;
 		}
 	  }
	  // mStartIntent cannot be launched. Use an alternative. This is a recovery path in failure that might fail
	  Intent mi = new Intent(Intent.ACTION_MAIN);
	  // Fallback query using only ACTION_MAIN; results from other packages are skipped by the
	  // comparison below.
	  li = pm.queryIntentActivities( mi, 0 );
		
	  for(ResolveInfo ri : li) {
 		if ( ri.activityInfo.packageName.toLowerCase().equals( getPackageName().toLowerCase()) ) {
 		    // Builds a launcher-style intent (MAIN plus CATEGORY_LAUNCHER) aimed at the matched
 		    // activity.
 		    ComponentName cn = new ComponentName(ri.activityInfo.applicationInfo.packageName, ri.activityInfo.name);
 		    Intent launchIntent = new Intent(Intent.ACTION_MAIN);
 			launchIntent.setComponent(cn);
 			launchIntent.addCategory(Intent.CATEGORY_LAUNCHER);
 			mStartIntent = launchIntent;
 			return;
 		}
	  }     
	  // mStartIntent stays null, so getPackageStartIntent returns null.
	  AppLog.logDebugMessage(AppLog.Severity.DBG_WARN, ENTITY_NAME, "Component: " + mLabel + " has no intent to launch");
  }
  
  public Intent getPackageStartIntent() {
	  return mStartIntent;
  }

  public String getStateString()
  {
    return mStateString;
  }

  public String getPackageName()
  {
    return mPackage;
  }
  
  public NCHSState getState()
  {
    return mState;
  }

  public String getLabel()
  {
    return mLabel;
  }

  public Map<String, Boolean> getServices()
  {
    // Returns the internal map itself, so changes through it also change what writeToParcel sends.
    return mServices;
  }
  
  @Override
  public int describeContents()
  {
    return 0;
  }

  @Override
  public void writeToParcel(android.os.Parcel out, int flags)
  {
    out.writeString( mLabel );
    out.writeString( mStateString );
    out.writeString( mPackage );
    // The reader maps an out-of-range ordinal to IDLE.
    out.writeInt( mState.ordinal() );
    // writeSerializable writes the class name and then the serialized bytes; readServices reads
    // exactly those two fields.
    out.writeSerializable(mServices);
    // A null intent is written as null, and readParcelable then returns null.
    out.writeParcelable(mStartIntent, 0);
  }

  /* Private Constructor */
  private NativeComponentInfo(android.os.Parcel in)
  {
    readFromParcel(in);
  }

  /* IPC Helper Method */
  public void readFromParcel(android.os.Parcel in)
  {
    mLabel = in.readString();
    mStateString = in.readString();
    mPackage = in.readString();
    int ordinal = in.readInt();
    NCHSState[] states = NCHSState.values();
    mState = (ordinal >= 0 && ordinal < states.length) ? states[ordinal] : NCHSState.IDLE;
    // readServices consumes exactly the two fields that writeSerializable produced, leaving the
    // parcel positioned at the intent.
    mServices = readServices(in);
    // The Intent class loader is passed so readParcelable can find the Intent creator.
    mStartIntent = (Intent) in.readParcelable(Intent.class.getClassLoader());
  }

  /* Reads the services map written by Parcel.writeSerializable, limited to the map's own types */
  @SuppressWarnings("unchecked")
  private static TreeMap<String, Boolean> readServices(android.os.Parcel in)
  {
    String name = in.readString();
    // A null class name is how a null map was written, so the map reads back as null.
    if (name == null) {
      return null;
    }
    byte[] bytes = in.createByteArray();
    if (bytes == null) {
      return null;
    }
    try {
      // The resolveClass override resolves only TreeMap, String and Boolean; any other class in
      // the stream throws InvalidClassException before it is loaded.
      ObjectInputStream ois = new ObjectInputStream(new ByteArrayInputStream(bytes)) {
        @Override
        protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
          String cn = desc.getName();
          if (!TreeMap.class.getName().equals(cn) && !String.class.getName().equals(cn)
              && !Boolean.class.getName().equals(cn)) {
            throw new InvalidClassException(cn, "Unexpected class in services map");
          }
          return super.resolveClass(desc);
        }
      };
      Object obj = ois.readObject();
      // The top-level object must be a TreeMap, and its entries can only be String or Boolean
      // because of resolveClass.
      if (!(obj instanceof TreeMap)) {
        throw new RuntimeException("Unexpected object reading services map (name = " + name + ")");
      }
      return (TreeMap<String, Boolean>) obj;
    } catch (IOException e) {
      throw new RuntimeException("Parcelable encountered IOException reading a Serializable object (name = " + name + ")", e);
    } catch (ClassNotFoundException e) {
      throw new RuntimeException("Parcelable encountered ClassNotFoundException reading a Serializable object (name = " + name + ")", e);
    }
  }
}
