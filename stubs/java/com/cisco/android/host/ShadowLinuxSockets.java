/*
 * Stands in for the platform's socket(2) (libcore.io.Linux.socket, behind android.system.Os.socket)
 * under Robolectric, where it is a native no-op that answers null: an IPv4 stream or datagram socket
 * of this JVM, opened as a java.nio channel and kept open until the JVM ends. Other families and
 * types are refused with the errno the kernel gives.
 */
package com.cisco.android.host;

import android.system.ErrnoException;
import android.system.OsConstants;
import java.io.FileDescriptor;
import java.io.IOException;
import java.net.StandardProtocolFamily;
import java.nio.channels.DatagramChannel;
import java.nio.channels.NetworkChannel;
import java.nio.channels.SocketChannel;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLinux;
import org.robolectric.util.ReflectionHelpers;

@Implements(className = "libcore.io.Linux", isInAndroidSdk = false)
public class ShadowLinuxSockets extends ShadowLinux {
  private static final List<NetworkChannel> OPEN = new CopyOnWriteArrayList<>();

  @Implementation
  protected FileDescriptor socket(int domain, int type, int protocol) throws ErrnoException {
    if (domain != OsConstants.AF_INET) throw new ErrnoException("socket", OsConstants.EAFNOSUPPORT);
    if (type != OsConstants.SOCK_STREAM && type != OsConstants.SOCK_DGRAM) {
      throw new ErrnoException("socket", OsConstants.EINVAL);
    }
    try {
      NetworkChannel ch = type == OsConstants.SOCK_STREAM
          ? SocketChannel.open(StandardProtocolFamily.INET) : DatagramChannel.open(StandardProtocolFamily.INET);
      OPEN.add(ch);
      return ReflectionHelpers.getField(ch, "fd");
    } catch (IOException e) {
      throw new ErrnoException("socket", OsConstants.EMFILE);
    }
  }
}
