/*
 * Stands in for Motorola's system VPN service (package com.motorola.vpn, bound by the action
 * com.motorola.vpn.StartMotVpnService), which sets VPN properties and the VPN status for the VPN
 * client on Motorola devices (IMotVpnService). Here it only records what it was asked to set and
 * answers 0, as the service does on success. A test installs the package (ShadowPackageManager)
 * and hands out this service's binder for the action
 * (shadowOf(application).setComponentNameAndServiceForBindServiceForIntent).
 */
package com.motorola.vpn;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import com.motorola.vpn.ext.IMotVpnService;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class MotVpnService extends Service {
  public static final String PACKAGE = "com.motorola.vpn";
  public static final String ACTION = "com.motorola.vpn.StartMotVpnService";

  /** The VPN properties as set through this service; the status stands under "status". */
  public final Map<String, String> properties = new ConcurrentHashMap<>();

  private final IMotVpnService.Stub binder = new IMotVpnService.Stub() {
    @Override
    public int setVpnProperty(String token, String value) {
      properties.put(token, value);
      return 0;
    }

    @Override
    public int setVpnProperties(String[] tokens, String[] values) {
      for (int i = 0; i < tokens.length; i++) properties.put(tokens[i], values[i]);
      return 0;
    }

    @Override
    public int setVpnStatus(String status) {
      properties.put("status", status);
      return 0;
    }
  };

  @Override
  public IBinder onBind(Intent intent) {
    return binder;
  }
}
