package com.cisco.anyconnect.vpn.android.service;

import android.content.Context;
import android.content.Intent;

import com.cisco.anyconnect.vpn.android.R;
import com.cisco.anyconnect.vpn.android.localization.UITranslator;
import com.cisco.anyconnect.vpn.android.util.AppLog;
import com.cisco.anyconnect.vpn.jni.CertAuthMode;
import com.cisco.anyconnect.vpn.jni.ConnectProtocolType;
import com.cisco.anyconnect.vpn.jni.IPsecAuthMode;
import com.cisco.anyconnect.vpn.jni.VPNState;

import java.io.Serializable;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

// Keeps the VPN connections by name and the active connection; changes are reported
// through IVpnConnectionListCB.
public class VpnConnectionListImpl implements Serializable {

  /**
   * mCallback is transient, so after deserialization it is null until OnDeserialize supplies a new
   * one.
   */
  private static final long serialVersionUID = 1L;
  private static final String ENTITY_NAME = "VpnConnectionList";

  private transient IVpnConnectionListCB mCallback;
  private TreeMap<String, VpnConnection> mConnectionMap;
  
  // Used to allow the active connection to be removed via an edit and still
  // remain active.
  private VpnConnection mActiveConn;


  public VpnConnectionListImpl(IVpnConnectionListCB cb) {
    if (cb == null) {
      throw new IllegalArgumentException("unexpected null callback");
    }

    mCallback = cb;
    mConnectionMap = new TreeMap<String, VpnConnection> ();
  }

  /**
   * Must be called after deserialization and before any other method, because every change
   * notification goes through mCallback.
   */
  public void OnDeserialize(IVpnConnectionListCB cb) {
    if (cb == null) {
      throw new IllegalArgumentException("unexpected null callback");
    }

    mCallback = cb;

    if (mConnectionMap == null) {
      mConnectionMap = new TreeMap<String, VpnConnection> ();
    }

    // For upgrades, make sure that previously saved connection entries get
    // default values for fields that may be missing
    for (Map.Entry<String, VpnConnection> entry : mConnectionMap.entrySet()) {
      VpnConnection conn = entry.getValue();
      // Entries saved before these fields existed come back with null. The defaults are filled in
      // so later code can read them without null checks.
      if (conn.GetIPsecAuthMode() == null) {
        conn.SetIPsecAuthMode(IPsecAuthMode.USER_AUTH_IKE_EAP_ANYCONNECT);
      }

      if (conn.GetIKEIdentity() == null) {
        conn.SetIKEIdentity("");
      }

      if (conn.GetConnectProtocol() == null) {
        conn.SetConnectProtocolType(ConnectProtocolType.Ssl);
      }
    }
  }

  /**
   * Returns a bitmask of VpnConnectionValidationError values ORed together, or 0 when valid. For
   * example, a new connection with an empty name and an empty host gets Unpopulated, InvalidName
   * and InvalidHost: 64 | 2 | 8 = 74.
   */
  public int Validate(VpnConnection conn) {
    // We'll build up a bitmask of validation errors.
    int err = VpnConnectionValidationError.None.GetBitmask();

    // Empty connection.
    if (conn.GetId() == null &&
        (conn.GetName() == null || conn.GetName().length() == 0) &&
        (conn.GetHost() == null || conn.GetHost().length() == 0)) {
      err |= VpnConnectionValidationError.Unpopulated.GetBitmask();
    }

    // Names must be non-empty and unique.
    // If we're adding a new connection, make sure the name isn't in use.
    if (conn.GetId() == null) {
      // Check for non-empty name.
      if (conn.GetName() == null || conn.GetName().length() == 0) {
        err |= VpnConnectionValidationError.InvalidName.GetBitmask();
      }
      // Check for no duplicate name.
      else if (mConnectionMap.containsKey(conn.GetName())) {
        err |= VpnConnectionValidationError.DuplicateName.GetBitmask();
      }
    }
    // On edit, we will allow a non-name change, but if the name is being updated to
    // something that is in use, that's a problem.
    else {
      // Check for non-empty name.
      if (conn.GetName() == null || conn.GetName().length() == 0) {
        err |= VpnConnectionValidationError.InvalidName.GetBitmask();
      }
      // Check for no duplicate name.
      else if (mConnectionMap.containsKey(conn.GetName()) && !conn.GetName().equals(conn.GetId())) {
        err |= VpnConnectionValidationError.DuplicateName.GetBitmask();
      }
    }

    // Host is required.
    if (conn.GetHost() == null || conn.GetHost().length() == 0) {
      err |= VpnConnectionValidationError.InvalidHost.GetBitmask();
    }

    if (conn.GetCertAuthMode() != null && CertAuthMode.Manual == conn.GetCertAuthMode()) {
      // If SHA-1 is unavailable, checkSize stays 1, so any non-empty hash passes. With SHA-1 it is
      // 20 bytes.
      int checkSize = 1;
      try {
        MessageDigest sha1Digest = MessageDigest.getInstance("SHA-1");
        checkSize = sha1Digest.getDigestLength();
      } catch (NoSuchAlgorithmException e) {
        AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME,
            "Could not find SHA-1 algorithm to compare cert hash to.");
      }

      // The certHash needs to be the correct size or greater
      if (Arrays.equals(conn.GetCertHash(),null) || conn.GetCertHash().length < checkSize) { 
        err |= VpnConnectionValidationError.InvalidCertificate.GetBitmask();
      }
    }

    return err;
  }

  public boolean Delete(VpnConnection conn) {
    boolean deleted = false;

    // Entries are keyed by name, so the name on conn must match the stored name.
    if (mConnectionMap.remove(conn.GetName()) == null) {
      AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME,
          "cannot delete non-existing connection");
    }
    else {
      deleted = true;

      // mActiveConn is left set here. The callback runs before OnConnectionsChanged.
      if (mActiveConn != null && conn.GetName().equals(mActiveConn.GetName())) {
        mCallback.OnActiveConnectionRemoved();
      }

      mCallback.OnConnectionsChanged();
    }

    return deleted;
  }

  public List<String> GetAllConnectionNames() {
    return new ArrayList<String>(mConnectionMap.keySet());
  }

  /**
   * Does not notify the callback, so batch imports can save many entries and notify once. After a
   * successful save, the entry's id equals its name and its map key.
   */
  private int save(VpnConnection conn){
    int err = Validate(conn);

    // Fail the save if we have any validation errors
    if (err != VpnConnectionValidationError.None.GetBitmask()) {
      AppLog.logDebugMessage(AppLog.Severity.DBG_WARN, ENTITY_NAME,
          "Failed to save VpnConnection due to invalid user input:" + err);
    }
    else {
      // Let's figure out whether this is a new id or not.
      String id = conn.GetId();

      // If it's an add, then we'll use the name as the ID.
      if (id == null) {
        conn.SetId(conn.GetName());
        mConnectionMap.put(conn.GetName(), conn);
      }
      // If it's an edit, then we need to clean up some stuff first.
      else {
        // The old entry is looked up by id, since the name may be changed by this save
        VpnConnection oldConnection = mConnectionMap.get(id);

        if (oldConnection != null) {
          // Keep active connection active
          if (mActiveConn != null && oldConnection.GetId().equals(mActiveConn.GetName())) {
            mActiveConn = conn;
          }

          // Clean up the old connection.
          mConnectionMap.remove(oldConnection.GetId());

          // Add it back into the map with the new name in place, using the
          // name as the ID.
          conn.SetId(conn.GetName());
          mConnectionMap.put(conn.GetName(), conn);
        } else {
          AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME,
              "Failed to modify existing Connection due to invalid id");
          
          err = VpnConnectionValidationError.InvalidState.GetBitmask();
          
          return err;
        }
      }

      err = VpnConnectionValidationError.None.GetBitmask();
    }

    return err;
  }
  
  public int Save(VpnConnection conn) {
    int retVal = save(conn);
    if (VpnConnectionValidationError.None.GetBitmask() == retVal) {
        mCallback.OnConnectionsChanged();
    }
    return retVal;
  }

  /**
   * Returns true for an unchanged active connection and for a deferred switch too. Only an unknown
   * name gives false.
   */
  public boolean SetActive(String connName, VPNState state, boolean force) {
    boolean result = true;

    if (!mConnectionMap.containsKey(connName)) {
      AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME,
          "SetActive with invalid connection name");
      result = false;
    }
    else if ((mActiveConn == null || mActiveConn.GetName() == null ||
        !mActiveConn.GetName().equals(connName))) {
      if (VPNState.DISCONNECTED == state || force) {
        AppLog.logDebugMessage(AppLog.Severity.DBG_INFO, ENTITY_NAME,
            "Setting active connection to: " + connName + " forced? " + force);

        mActiveConn = GetConnection(connName);
        mCallback.OnConnectionsChanged();
      }
      else {
        AppLog.logDebugMessage(AppLog.Severity.DBG_INFO, ENTITY_NAME,
            "Transitioning active connection to: " + connName);

        // While connected and not forced, mActiveConn is left unchanged. The callback performs the
        // switch.
        mCallback.SwitchActiveConnection(connName);
      }
    }

    return result;
  }

  public String GetActiveConnectionName() {
    return mActiveConn == null ? null : mActiveConn.GetName();
  }

  public VpnConnection getActiveConnection() {
    return mActiveConn;
  }

  public void ClearActiveConnection() {
    mActiveConn = null;
    mCallback.OnConnectionsChanged();
  }

  /**
   * Returns a copy, so callers cannot change stored entries without Save. Falls back to the active
   * connection, which may no longer be in the map.
   */
  public VpnConnection GetConnection(String connName) {
    VpnConnection conn = mConnectionMap.get(connName);

    if (conn == null) {
      // See if we're trying to get the active connection. If so, return that.
      if (mActiveConn != null && mActiveConn.GetName().equals(connName)) {
        return new VpnConnection(mActiveConn);
      }
      else {
        return null;
      }
    }
    else {
      return new VpnConnection(conn);
    }
  }

  public boolean ImportProfileConnections(List<VpnConnection> importedConnections, Context context) {
    // TreeMap.clone is shallow: the snapshot shares the VpnConnection objects and copies only the
    // key mapping.
    TreeMap<String, VpnConnection> oldConnectionMap = (TreeMap<String, VpnConnection>) mConnectionMap.clone();
    String userTag = UITranslator.getString(R.string.user_tag);
    String renamedConnectionWarning = UITranslator.getString(R.string.renamed_connection_warning);

    List<VpnConnection> connectionsToAdd = new ArrayList<VpnConnection>();
    HashMap<String, String> changedConnectionHash = new HashMap<String, String>();
    boolean saveActiveConnection = false;

    // if there is an active connection that's a dupe, we'll save it so we can re-activate it at the end
    // just keeping track if we saw it in this import so we should re-activate it
    for(VpnConnection newConn: importedConnections) {
      if(mActiveConn != null
          && mActiveConn.IsProfileImportDupeOf(newConn)
          && mActiveConn.GetType() == ConnectionType.Profile_Imported) {
        saveActiveConnection = true;
      }
      // A manual connection with the imported name is moved aside to "name<tag>" or "name<tag> N".
      // If suffixes 1 through 99 are all taken, newName stays empty and the retry loop below
      // handles the invalid name.
      if (connectionNameExistsandIsManual(newConn.GetName())) {
        VpnConnection oldConn = mConnectionMap.get(newConn.GetName());
        // Remove the old connection
        String originalName = oldConn.GetName();
        String newName = "";
        mConnectionMap.remove(oldConn.GetName());

        // Check to see if basename <Tag> exists
        if (connectionNameExistsandIsManual(originalName + userTag)) {
          // If so then create basename <Tag> <Num> and increment until we find an unused Num
          for (int i = 1; i < 100; i++ ) {
            if (!connectionNameExistsandIsManual(originalName + userTag  + " " + i)) {
              newName = originalName + userTag + " " + i;
              break;
            }
          }
        }
        else {
          newName = originalName + userTag;
        }

        // Save the change and new name
        changedConnectionHash.put(originalName, newName);
        oldConn.SetName(newName);
        // A null id makes save treat the renamed connection as a new add.
        oldConn.SetId(null);
        // Renamed manual connections are queued before any import, so they are saved first.
        connectionsToAdd.add(oldConn);
      }
    }

    // Remove profile conns that may be stale
    for (String name : GetAllConnectionNames()) {
      VpnConnection oldConn = mConnectionMap.get(name);
      // if it's an imported connection and not a connection we're saving
      if( (ConnectionType.Profile_Imported == oldConn.GetType())
          && (!(mActiveConn != null) || !mActiveConn.IsProfileImportDupeOf(oldConn) || !saveActiveConnection) ) {
        mConnectionMap.remove(oldConn.GetName());
      }
    }

    // add the imported connections, except a kept active connection whose name is taken by a manual one
    for (VpnConnection importedConn : importedConnections) {
      if( (mActiveConn != null)
          && mActiveConn.IsProfileImportDupeOf(importedConn)
          && saveActiveConnection
          && connectionNameExistsandIsManual(importedConn.GetName()) ){
        continue;
      }
      connectionsToAdd.add(importedConn);
    }

    // add/update connections with retry logic
    for (VpnConnection c : connectionsToAdd) {
      // Only InvalidName is retried, by using the host as the name. Any other error, such as
      // DuplicateName, drops the entry. With a non-empty host the renamed entry cannot fail on
      // InvalidName again, so the loop ends.
      int ret = save(c);
      EnumSet<VpnConnectionValidationError>errorEnumSet = getErrorEnum(ret);

      while(!errorEnumSet.contains(VpnConnectionValidationError.None)) {
        if (errorEnumSet.contains(VpnConnectionValidationError.InvalidName)) {
          if (errorEnumSet.contains(VpnConnectionValidationError.InvalidHost)) {
            // If connection is bad, drop it
            AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME,
                "Connection save failed invalid name and invalide host, skipping...");
            break;
          } else {
            AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME,
                "Invalid connection name, setting to hostname (" + c.GetHost() + ")");
            c.SetName(c.GetHost());
            // The public Save also fires OnConnectionsChanged on success.
            ret = Save(c);
            errorEnumSet = getErrorEnum(ret);
          }
        } else {
          AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME,
              "Connection save failed due to: " + errorEnumSet.toString());
          break;
        }
      }
    }

    if(!changedConnectionHash.isEmpty()) {
      // For example: "<warning>\n \nWork --> Work<tag>\n".
      String changedConnectionMessage = renamedConnectionWarning + "\n \n";
      Set<Map.Entry<String, String> > changedConnectionSet = changedConnectionHash.entrySet();
      for( Map.Entry<String, String> changedConnection : changedConnectionSet) {
        changedConnectionMessage = changedConnectionMessage + (changedConnection.getKey()
            + " --> " + changedConnection.getValue() + "\n");
      }
      Intent i = new Intent("com.cisco.anyconnect.vpn.android.ACTION_SHOW_POPUP");
      i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      i.putExtra("com.cisco.anyconnect.vpn.android.POPUP_TEXT_KEY", changedConnectionMessage);
      i.putExtra("com.cisco.anyconnect.vpn.android.POPUP_TEXT_IS_ERROR_KEY", false);
      context.startActivity(i);
    }

    mCallback.OnConnectionsChanged();

    // True when the set of names differs from the snapshot, or when any entry differs other than
    // by id.
    return hasExistingConnectionsChange(oldConnectionMap, mConnectionMap);
  }

  private boolean connectionNameExistsandIsManual(String conName){
    VpnConnection vpnCon = mConnectionMap.get(conName);
    return!(vpnCon == null) && vpnCon.GetType() == ConnectionType.Manual;
  }

  private boolean hasExistingConnectionsChange(TreeMap<String, VpnConnection> oldMap,
                                               TreeMap<String, VpnConnection> newMap) {

    if(oldMap.keySet().size() != newMap.keySet().size()) {
      return true;
    } else {
      for(Map.Entry<String, VpnConnection> entry : oldMap.entrySet()) {
        String key = entry.getKey();
        VpnConnection connEntry = entry.getValue();
        VpnConnection oldConnEntry = newMap.get(key);
        if(!connEntry.equalsIgnoreIDInequality(oldConnEntry)){
          return true;
        }
      }
    }

    return false;
  }

  private EnumSet<VpnConnectionValidationError> getErrorEnum(int returncode){
    EnumSet<VpnConnectionValidationError> errset = EnumSet.noneOf(VpnConnectionValidationError.class);
    
    // None is added only for a return code of exactly 0. Any set bit excludes it.
    if(returncode == VpnConnectionValidationError.None.GetBitmask()){
      errset.add(VpnConnectionValidationError.None);
    }
    if((VpnConnectionValidationError.InvalidName.GetBitmask()&returncode) != 0){
      errset.add(VpnConnectionValidationError.InvalidName);
    }
    if((VpnConnectionValidationError.DuplicateName.GetBitmask()&returncode) != 0){
      errset.add(VpnConnectionValidationError.DuplicateName);
    }
    if((VpnConnectionValidationError.InvalidHost.GetBitmask()&returncode) != 0){
      errset.add(VpnConnectionValidationError.InvalidHost);
    }
    if((VpnConnectionValidationError.InvalidState.GetBitmask()&returncode) != 0){
      errset.add(VpnConnectionValidationError.InvalidState);
    }
    if((VpnConnectionValidationError.InvalidCertificate.GetBitmask()&returncode) != 0){
      errset.add(VpnConnectionValidationError.InvalidCertificate);
    }
    if((VpnConnectionValidationError.Unpopulated.GetBitmask()&returncode) != 0){
      errset.add(VpnConnectionValidationError.Unpopulated);
    }
    if((VpnConnectionValidationError.Unknown.GetBitmask()&returncode) != 0 ||
      errset.isEmpty()){
      errset.add(VpnConnectionValidationError.Unknown);
    }
      
    return errset;
  }

  // Callback interface used to notify calling object that the connection
  // list has changed.
  public interface IVpnConnectionListCB {
    // When the connection list itself has changed but not active specifically.
    void OnConnectionsChanged();

    // When the active connection should be switched to the given one.
    void SwitchActiveConnection(String id);

    // When the active connection has been removed from the list.
    void OnActiveConnectionRemoved();
  }
}
