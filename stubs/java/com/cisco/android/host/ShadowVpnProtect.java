/*
 * Stands in for the system side of android.net.VpnService.protect(int) under Robolectric, where the
 * platform's protectFromVpn is a native no-op that answers false. A descriptor that is a socket open
 * in this process is kept out of the tunnel, that is recorded in protectedSockets; any other number
 * is refused, as the system refuses it.
 */
package com.cisco.android.host;

import android.net.VpnService;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowVpnService;

@Implements(VpnService.class)
public class ShadowVpnProtect extends ShadowVpnService {
  public static final Set<Integer> protectedSockets = ConcurrentHashMap.newKeySet();

  @Implementation
  protected boolean protect(int socket) {
    try {
      if (socket < 0 || !Files.readSymbolicLink(Path.of("/proc/self/fd/" + socket)).toString().startsWith("socket:")) {
        return false;
      }
    } catch (IOException e) {
      return false;
    }
    protectedSockets.add(socket);
    return true;
  }
}
