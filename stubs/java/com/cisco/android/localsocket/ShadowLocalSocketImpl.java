/*
 * Stands in for the native parts of android.net.LocalSocketImpl (host local sockets) under
 * Robolectric: a stream local socket over this machine's Unix-domain sockets. A name in the
 * abstract/reserved namespace maps to a file under java.io.tmpdir. Peer credentials are this
 * process's; file descriptors passed with a write go through an in-process queue keyed by
 * connection (both ends run in this JVM). SO_TIMEOUT is recorded but not enforced.
 */
package com.cisco.android.localsocket;

import android.net.Credentials;
import android.net.LocalSocketAddress;
import android.os.Process;
import java.io.FileDescriptor;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.SocketOptions;
import java.net.StandardProtocolFamily;
import java.net.UnixDomainSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import org.robolectric.annotation.ClassName;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;

@Implements(className = "android.net.LocalSocketImpl", isInAndroidSdk = false)
public class ShadowLocalSocketImpl {
  private static final Map<String, FileDescriptor[]> PENDING = new ConcurrentHashMap<>();
  private static final AtomicLong IDS = new AtomicLong();

  private final FileDescriptor fd = new FileDescriptor();
  private ServerSocketChannel server;
  private volatile SocketChannel ch;
  private LocalSocketAddress address;
  private long id;
  private boolean serverSide;
  private volatile FileDescriptor[] outbound;
  private volatile FileDescriptor[] inbound;
  private int timeout;

  /** File path standing for a local socket name. */
  public static Path pathFor(LocalSocketAddress a) {
    if (a.getNamespace() == LocalSocketAddress.Namespace.FILESYSTEM) return Path.of(a.getName());
    return Path.of(System.getProperty("java.io.tmpdir"),
        "lsock-" + ProcessHandle.current().pid() + "-" + a.getName());
  }

  /** Queue key for descriptors travelling on this connection towards the server or the client. */
  private String key(boolean toServer) { return id + (toServer ? ">" : "<"); }

  private SocketChannel channel() throws IOException {
    if (ch == null) throw new IOException("socket not connected");
    return ch;
  }

  /**
   * This create opens nothing, unlike Android's, which makes the socket here; in this stub the
   * channel comes later, from connect, bind or accept.
   */
  @Implementation
  protected void create(int type) {}

  @Implementation
  protected void connect(LocalSocketAddress a, int t) throws IOException {
    SocketChannel c = SocketChannel.open(UnixDomainSocketAddress.of(pathFor(a)));
    id = IDS.incrementAndGet();
    c.write(ByteBuffer.allocate(8).putLong(0, id));
    address = a;
    ch = c;
  }

  /** Binds (taking over any earlier binding of the name in this JVM) and listens. */
  @Implementation
  protected void bind(LocalSocketAddress a) throws IOException {
    Path p = pathFor(a);
    // Deleting a leftover socket file lets the bind succeed, whereas Android refuses a name that
    // is already bound with an address-in-use error.
    Files.deleteIfExists(p);
    server = ServerSocketChannel.open(StandardProtocolFamily.UNIX);
    server.bind(UnixDomainSocketAddress.of(p), 50);
    p.toFile().deleteOnExit();
    address = a;
  }

  @Implementation
  protected void listen(int backlog) throws IOException {
    // The backlog is ignored because bind already listens with 50, unlike Android, which passes
    // the backlog to listen(2).
    if (server == null) throw new IOException("socket not bound");
  }

  @Implementation
  protected void accept(@ClassName("android.net.LocalSocketImpl") Object other) throws IOException {
    if (server == null) throw new IOException("socket not created");
    SocketChannel c = server.accept();
    ByteBuffer b = ByteBuffer.allocate(8);
    while (b.hasRemaining() && c.read(b) >= 0) {}
    ShadowLocalSocketImpl s = Shadow.extract(other);
    s.id = b.hasRemaining() ? -1 : b.getLong(0);
    s.serverSide = true;
    s.ch = c;
  }

  @Implementation
  protected InputStream getInputStream() throws IOException {
    final SocketChannel c = channel();
    return new InputStream() {
      @Override public int read() throws IOException {
        byte[] b = new byte[1];
        return read(b, 0, 1) < 1 ? -1 : b[0] & 0xFF;
      }
      @Override public int read(byte[] b, int off, int len) throws IOException {
        if (len == 0) return 0;
        int n = c.read(ByteBuffer.wrap(b, off, len));
        if (n > 0) {
          FileDescriptor[] f = PENDING.remove(key(serverSide));
          if (f != null) inbound = f;
        }
        return n;
      }
    };
  }

  @Implementation
  protected OutputStream getOutputStream() throws IOException {
    final SocketChannel c = channel();
    return new OutputStream() {
      @Override public void write(int b) throws IOException { write(new byte[] {(byte) b}, 0, 1); }
      @Override public void write(byte[] b, int off, int len) throws IOException {
        FileDescriptor[] f = outbound;
        if (f != null && f.length > 0) PENDING.put(key(!serverSide), f);
        ByteBuffer bb = ByteBuffer.wrap(b, off, len);
        while (bb.hasRemaining()) c.write(bb);
      }
    };
  }

  @Implementation
  protected void close() throws IOException {
    if (server != null) server.close();
    if (ch != null) ch.close();
  }

  @Implementation
  protected void shutdownInput() throws IOException { channel().shutdownInput(); }

  @Implementation
  protected void shutdownOutput() throws IOException { channel().shutdownOutput(); }

  /**
   * This is a new descriptor that was never opened, unlike Android, which returns the socket's own
   * descriptor.
   */
  @Implementation
  protected FileDescriptor getFileDescriptor() { return fd; }

  @Implementation
  protected Object getOption(int opt) {
    // Every option other than SO_TIMEOUT reads as 64 KiB, and setOption below drops them, whereas
    // Android reads and sets the socket's real options.
    return opt == SocketOptions.SO_TIMEOUT ? timeout : 64 * 1024;
  }

  @Implementation
  protected void setOption(int opt, Object value) {
    if (opt == SocketOptions.SO_TIMEOUT) timeout = (Integer) value;
  }

  @Implementation
  protected void setFileDescriptorsForSend(FileDescriptor[] fds) { outbound = fds; }

  @Implementation
  protected FileDescriptor[] getAncillaryFileDescriptors() {
    FileDescriptor[] f = inbound;
    inbound = null;
    return f;
  }

  @Implementation
  protected Credentials getPeerCredentials() {
    return new Credentials(Process.myPid(), Process.myUid(), Process.myUid());
  }

  @Implementation
  protected LocalSocketAddress getSockAddress() { return address; }
}
