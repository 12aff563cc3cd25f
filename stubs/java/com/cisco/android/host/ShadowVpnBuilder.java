/*
 * Stands in for the system side of android.net.VpnService.Builder under Robolectric (whose JVM has
 * no libcore InetAddress.parseNumericAddress and no VpnManager): records what the app configures
 * and, on establish(), hands back one end of a pipe as the tun interface, as the system hands
 * back the tun descriptor. lastEstablished holds the configuration of the last interface made.
 */
package com.cisco.android.host;

import android.net.VpnService;
import android.os.ParcelFileDescriptor;
import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

@Implements(VpnService.Builder.class)
public class ShadowVpnBuilder {
  public static volatile String lastEstablished;

  @RealObject private VpnService.Builder real;
  private final StringBuilder config = new StringBuilder();

  private VpnService.Builder add(String what, String address, int prefix) {
    try {
      InetAddress a = InetAddress.getByName(address);
      if (address.isEmpty() || !Character.isLetterOrDigit(address.charAt(0)) && address.charAt(0) != ':'
          || prefix < 0 || prefix > a.getAddress().length * 8) throw new IllegalArgumentException("Bad " + what);
    } catch (UnknownHostException e) {
      throw new IllegalArgumentException("Bad " + what, e);
    }
    config.append(what).append(' ').append(address).append(prefix < 0 ? "" : "/" + prefix).append(';');
    return real;
  }

  @Implementation protected VpnService.Builder addAddress(String address, int prefix) { return add("address", address, prefix); }
  @Implementation protected VpnService.Builder addRoute(String address, int prefix) { return add("route", address, prefix); }
  @Implementation protected VpnService.Builder addDnsServer(String address) {
    config.append("dns ").append(address).append(';');
    return real;
  }
  @Implementation protected VpnService.Builder setMtu(int mtu) {
    if (mtu <= 0) throw new IllegalArgumentException("Bad mtu");
    config.append("mtu ").append(mtu).append(';');
    return real;
  }
  @Implementation protected VpnService.Builder setSession(String session) {
    config.append("session ").append(session).append(';');
    return real;
  }

  @Implementation protected ParcelFileDescriptor establish() throws IOException {
    lastEstablished = config.toString();
    ParcelFileDescriptor[] pipe = ParcelFileDescriptor.createPipe();
    pipe[1].close();
    return pipe[0];
  }
}
