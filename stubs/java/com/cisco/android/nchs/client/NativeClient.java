/*
 * Stands in for a native component (vpnagentd and its libraries) talking to the host service over
 * its local sockets: com.cisco.android.nchs (NCHS requests), com.cisco.android.ncss (NCSS requests)
 * and com.cisco.android.ncss.broadcast (events). Frames as the native side writes them:
 *   request: opcode byte, argument count (2 bytes), then per argument type byte, length (4 bytes,
 *            big-endian) and value; the client writes each argument's header and value with
 *            separate write() calls, as a C client writing field by field does.
 *   reply:   return code byte, argument count, arguments.    event: opcode byte, count, arguments.
 * Argument types (NCHSArgumentTypeCode): 0 BYTE, 1 STRING, 2 INT, 3 BYTE_ARRAY, 4 INT_ARRAY,
 * 5 BOOLEAN; Java values Byte, String, Integer, byte[], int[], Boolean.
 * While a reply is awaited on a Robolectric test's main thread, the main looper is run, as the
 * host service answers some requests from its main-thread handler.
 */
package com.cisco.android.nchs.client;

import android.net.LocalSocket;
import android.net.LocalSocketAddress;
import android.os.Looper;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import org.robolectric.shadows.ShadowLooper;

public class NativeClient implements Closeable {
  public static final String NCHS = "com.cisco.android.nchs";
  public static final String NCSS = "com.cisco.android.ncss";
  public static final String BROADCAST = "com.cisco.android.ncss.broadcast";

  /** NCHS opcodes (NCHSOpcodeEnum). */
  public static final int UPDATE_COMPONENT_STATE = 12;
  /** NCSS opcodes (NCSSOpcode). */
  public static final int VERIFY_CERT_FOR_HOST = 0, IMPORT_TRUSTED_CERT = 1, GET_CLIENT_CERTS = 4,
      SIGN_HASH = 5, IMPORT_PKCS12 = 6, GET_LOCALE = 8, GET_CERTIFICATES = 9, DELETE_CERTIFICATES = 10,
      GET_RUNNING_MODE = 21, MODIFY_SYSTEM_PROPERTY = 22, GET_DEVICE_ID = 23, GET_DEVICE_TYPE = 24,
      GET_PLATFORM_VERSION = 25, GET_CERT_CHAIN = 32, GET_PACKAGE_INFO = 33;
  /** Return codes (NCHSReturnCode). */
  public static final int COMPLETED = 255;

  /** A reply (code = return code) or an event (code = broadcast opcode) with its arguments. */
  public static class Frame {
    public final int code;
    public final List<Object> args;
    Frame(int code, List<Object> args) { this.code = code; this.args = args; }
    @Override public String toString() { return code + " " + args; }
  }

  private final LocalSocket socket = new LocalSocket();
  private final DataInputStream in;
  private final BlockingQueue<Frame> frames = new LinkedBlockingQueue<>();
  private Thread reader;

  public NativeClient(String socketName) throws IOException {
    socket.connect(new LocalSocketAddress(socketName));
    in = new DataInputStream(socket.getInputStream());
  }

  /** Sends a request and returns its reply. */
  public Frame call(int opcode, Object... args) throws Exception {
    OutputStream out = socket.getOutputStream();
    ByteBuffer head = ByteBuffer.allocate(3).put((byte) opcode).putShort((short) args.length);
    out.write(head.array());
    for (Object a : args) {
      byte[] v = encode(a);
      out.write(ByteBuffer.allocate(5).put(typeOf(a)).putInt(v.length).array());
      out.write(v);
    }
    out.flush();
    return await();
  }

  /** Sends a request with file descriptors passed alongside it, and returns its reply. */
  public Frame call(java.io.FileDescriptor[] fds, int opcode, Object... args) throws Exception {
    socket.setFileDescriptorsForSend(fds);
    try { return call(opcode, args); } finally { socket.setFileDescriptorsForSend(null); }
  }

  /** The file descriptors that came with the last reply read, or null. */
  public java.io.FileDescriptor[] receivedDescriptors() throws IOException {
    return socket.getAncillaryFileDescriptors();
  }

  /** Waits for the next frame (reply or event) from the host service. */
  public Frame await() throws Exception {
    Frame f = poll(20000);
    if (f == null) throw new java.util.concurrent.TimeoutException("no frame from the host service");
    return f;
  }

  /** The next frame, or null if none came within the time given. */
  public synchronized Frame poll(long millis) throws Exception {
    if (reader == null) {
      reader = new Thread(() -> {
        try {
          while (true) frames.put(readFrame());
        } catch (Exception e) {
          frames.add(new Frame(-1, List.of(e)));
        }
      }, "native-client-reader");
      reader.setDaemon(true);
      reader.start();
    }
    long end = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(millis);
    do {
      if (Looper.myLooper() == Looper.getMainLooper()) ShadowLooper.idleMainLooper();
      Frame f = frames.poll(5, TimeUnit.MILLISECONDS);
      if (f != null) {
        if (f.code == -1) throw (Exception) f.args.get(0);
        return f;
      }
    } while (System.nanoTime() < end);
    return null;
  }

  private Frame readFrame() throws IOException {
    int code = in.readUnsignedByte();
    int n = in.readUnsignedShort();
    List<Object> args = new ArrayList<>();
    for (int i = 0; i < n; i++) {
      int type = in.readUnsignedByte();
      byte[] v = new byte[in.readInt()];
      in.readFully(v);
      ByteBuffer b = ByteBuffer.wrap(v);
      switch (type) {
        case 0: args.add(v[0]); break;
        case 1: args.add(new String(v, StandardCharsets.UTF_8)); break;
        case 2: args.add(b.getInt()); break;
        case 4: { int[] ints = new int[v.length / 4]; b.asIntBuffer().get(ints); args.add(ints); break; }
        case 5: args.add(v[0] != 0); break;
        default: args.add(v);
      }
    }
    return new Frame(code, args);
  }

  private static byte typeOf(Object a) {
    if (a instanceof Byte) return 0;
    if (a instanceof String) return 1;
    if (a instanceof Integer) return 2;
    if (a instanceof byte[]) return 3;
    if (a instanceof int[]) return 4;
    if (a instanceof Boolean) return 5;
    throw new IllegalArgumentException("no argument type for " + a);
  }

  private static byte[] encode(Object a) {
    if (a instanceof Byte) return new byte[] {(Byte) a};
    if (a instanceof String) return ((String) a).getBytes(StandardCharsets.UTF_8);
    if (a instanceof Integer) return ByteBuffer.allocate(4).putInt((Integer) a).array();
    if (a instanceof byte[]) return (byte[]) a;
    if (a instanceof Boolean) return new byte[] {(byte) ((Boolean) a ? 1 : 0)};
    int[] ints = (int[]) a;
    ByteBuffer b = ByteBuffer.allocate(ints.length * 4);
    for (int i : ints) b.putInt(i);
    return b.array();
  }

  /** VERIFY_CERT_FOR_HOST arguments: sizes of the DER blobs, the blobs back to back, the host. */
  public Frame verifyCertForHost(String host, byte[]... ders) throws Exception {
    int[] sizes = new int[ders.length];
    ByteArrayOutputStream all = new ByteArrayOutputStream();
    for (int i = 0; i < ders.length; i++) {
      sizes[i] = ders[i].length;
      all.write(ders[i]);
    }
    return call(VERIFY_CERT_FOR_HOST, sizes, all.toByteArray(), host);
  }

  @Override
  public void close() throws IOException {
    socket.close();
  }

  /**
   * A PKCS#12 file holding a fresh RSA key and its self-signed certificate for CN=cn (with
   * subjectAltName DNS:cn), made with the JDK's keytool, as a certificate authority would issue one.
   */
  public static byte[] pkcs12(String cn, String password) throws Exception {
    File ks = File.createTempFile("client", ".p12");
    ks.delete();
    Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
        "-alias", "id", "-keyalg", "RSA", "-keysize", "2048", "-validity", "30", "-dname", "CN=" + cn,
        "-ext", "SAN=dns:" + cn, "-storetype", "PKCS12", "-keystore", ks.getPath(),
        "-storepass", password, "-keypass", password).redirectErrorStream(true).start();
    String log = new String(p.getInputStream().readAllBytes());
    if (p.waitFor() != 0) throw new IOException("keytool failed: " + log);
    byte[] b = Files.readAllBytes(ks.toPath());
    ks.delete();
    return b;
  }
}
