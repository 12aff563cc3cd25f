/*
 * Stands in for the system-support app (package com.cisco.anyconnect.vpn.android.systemsupport),
 * a platform-signed app whose service sets system properties for the VPN client
 * (ISystemSupportService). Here it only records what it was asked to set. A test installs the
 * package (ShadowPackageManager) and hands out this service's binder for the service's action
 * (shadowOf(application).setComponentNameAndServiceForBindServiceForIntent).
 */
package com.cisco.anyconnect.vpn.android.systemsupport;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import com.cisco.anyconnect.vpn.android.systemsupport.aidl.AAVKReturnCode;
import com.cisco.anyconnect.vpn.android.systemsupport.aidl.AAVKReturnCodeParcel;
import com.cisco.anyconnect.vpn.android.systemsupport.aidl.ISystemSupportService;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class SystemSupportService extends Service {
  public static final String PACKAGE = "com.cisco.anyconnect.vpn.android.systemsupport";

  /** The system properties as set through this service. */
  public final Map<String, String> properties = new ConcurrentHashMap<>();

  private final ISystemSupportService.Stub binder = new ISystemSupportService.Stub() {
    @Override
    public AAVKReturnCodeParcel SetSystemProperty(String key, String value) {
      properties.put(key, value);
      return new AAVKReturnCodeParcel(AAVKReturnCode.RESULT_OPERATION_COMPLETED);
    }
  };

  @Override
  public IBinder onBind(Intent intent) {
    return binder;
  }
}
