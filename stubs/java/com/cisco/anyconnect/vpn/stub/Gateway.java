package com.cisco.anyconnect.vpn.stub;

import java.io.*;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.*;
import java.util.concurrent.atomic.AtomicInteger;
import javax.net.ssl.*;

/**
 * Stands for the secure gateway the VPN engine (jni.Engine) connects to: a TLS server on
 * loopback with a certificate of its own, made at start with the JDK's keytool (so it is
 * untrusted until the user accepts or imports it).
 *
 * Start: java -cp target/test-classes com.cisco.anyconnect.vpn.stub.Gateway --port 8443
 *        --user u --password p [--banner text] [--groups a,b] [--l10n de=path/to/de.properties]
 *        [--routes net/mask,...]
 * In-process: new Gateway(port or 0, user, password, banner, groups, l10n[, routes]).start(); port(); close().
 * The routes handed to clients default to ROUTES (a split tunnel); 0.0.0.0/0.0.0.0 tunnels all traffic.
 *
 * Line protocol (UTF-8, one message per line, fields separated by TAB; inside a field "\\" is a
 * backslash, "\t" a tab and "\n" a newline):
 *   C: HELLO                          S: WELCOME <banner or empty> <groups comma-separated or empty>
 *   C: AUTH <group> <user> <password> S: OK <client address> <server address> <routes net/mask,...>
 *                                     or FAIL <message> (the client may send AUTH again)
 *   C: PING                           S: PONG
 *   C: L10N <locale>                  S: TABLE <n> followed by n lines of the table (L10N-FORMAT.txt)
 *                                     or FAIL <message>
 *   C: BYE                            (the gateway closes the connection)
 */
public class Gateway implements Closeable {
    final int wantedPort;
    final String user, password, banner;
    final List<String> groups;
    final Map<String, File> l10n;
    final String routes;
    final AtomicInteger clients = new AtomicInteger();
    SSLServerSocket server;

    public static final String ROUTES = "10.10.0.0/255.255.255.0";

    public Gateway(int port, String user, String password, String banner, List<String> groups, Map<String, File> l10n) {
        this(port, user, password, banner, groups, l10n, ROUTES);
    }

    public Gateway(int port, String user, String password, String banner, List<String> groups, Map<String, File> l10n, String routes) {
        this.wantedPort = port;
        this.user = user;
        this.password = password;
        this.banner = banner == null ? "" : banner;
        this.groups = groups == null ? List.of() : groups;
        this.l10n = l10n == null ? Map.of() : l10n;
        this.routes = routes;
    }

    public static String escape(String s) {
        return s == null ? "" : s.replace("\\", "\\\\").replace("\t", "\\t").replace("\n", "\\n");
    }

    public static String unescape(String s) {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '\\' && i + 1 < s.length()) {
                char n = s.charAt(++i);
                b.append(n == 't' ? '\t' : n == 'n' ? '\n' : n);
            } else b.append(c);
        }
        return b.toString();
    }

    public Gateway start() throws Exception {
        File ks = File.createTempFile("gateway", ".p12");
        ks.delete();
        Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                "-alias", "gateway", "-keyalg", "RSA", "-keysize", "2048", "-validity", "30",
                "-dname", "CN=localhost, O=Test Gateway", "-ext", "san=dns:localhost,ip:127.0.0.1",
                "-storetype", "PKCS12", "-keystore", ks.getPath(), "-storepass", "gateway", "-keypass", "gateway")
                .redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes());
        if (p.waitFor() != 0) throw new IOException("keytool failed: " + out);
        KeyStore k = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(ks)) {
            k.load(in, "gateway".toCharArray());
        }
        ks.delete();
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(k, "gateway".toCharArray());
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(kmf.getKeyManagers(), null, null);
        server = (SSLServerSocket) ctx.getServerSocketFactory().createServerSocket(wantedPort, 50, InetAddress.getLoopbackAddress());
        Thread t = new Thread(this::accept, "gateway");
        t.setDaemon(true);
        t.start();
        return this;
    }

    public int port() {
        return server.getLocalPort();
    }

    public void close() throws IOException {
        server.close();
    }

    void accept() {
        while (!server.isClosed()) {
            try {
                Socket s = server.accept();
                Thread t = new Thread(() -> serve(s), "gateway-client");
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                return;
            }
        }
    }

    void serve(Socket s) {
        String peer = s.getRemoteSocketAddress().toString();
        try (s; BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
             Writer out = new OutputStreamWriter(s.getOutputStream(), StandardCharsets.UTF_8)) {
            for (String line; (line = in.readLine()) != null; ) {
                String[] f = line.split("\t", -1);
                for (int i = 0; i < f.length; i++) f[i] = unescape(f[i]);
                String reply;
                switch (f[0]) {
                    case "HELLO":
                        reply = "WELCOME\t" + escape(banner) + "\t" + escape(String.join(",", groups));
                        break;
                    case "AUTH":
                        if (f.length < 4) reply = "FAIL\tMalformed request";
                        else if (!groups.isEmpty() && !groups.contains(f[1])) reply = "FAIL\tUnknown group " + escape(f[1]);
                        else if (!f[2].equals(user) || !f[3].equals(password)) reply = "FAIL\tLogin failed.";
                        else reply = "OK\t10.10.0." + (10 + clients.incrementAndGet() % 200) + "\t"
                                + s.getLocalAddress().getHostAddress() + "\t" + escape(routes);
                        System.out.println("gateway: " + peer + " AUTH " + (f.length > 2 ? f[2] : "") + " -> " + reply.split("\t")[0]);
                        break;
                    case "PING":
                        reply = "PONG";
                        break;
                    case "L10N":
                        File t = f.length > 1 ? l10n.get(f[1]) : null;
                        if (t == null) reply = "FAIL\tNo table for that language";
                        else {
                            List<String> lines = Files.readAllLines(t.toPath(), StandardCharsets.UTF_8);
                            reply = "TABLE\t" + lines.size() + "\n" + String.join("\n", lines);
                        }
                        break;
                    case "BYE":
                        return;
                    default:
                        reply = "FAIL\tUnknown request";
                }
                out.write(reply + "\n");
                out.flush();
            }
        } catch (IOException e) {
            System.out.println("gateway: " + peer + " " + e);
        }
    }

    public static void main(String[] args) throws Exception {
        Map<String, String> a = new HashMap<>();
        Map<String, File> l10n = new HashMap<>();
        for (int i = 0; i + 1 < args.length; i += 2) {
            if (args[i].equals("--l10n")) {
                String[] kv = args[i + 1].split("=", 2);
                l10n.put(kv[0], new File(kv[1]));
            } else a.put(args[i], args[i + 1]);
        }
        String groups = a.getOrDefault("--groups", "");
        Gateway g = new Gateway(Integer.parseInt(a.getOrDefault("--port", "8443")), a.getOrDefault("--user", "user"),
                a.getOrDefault("--password", "password"), a.get("--banner"),
                groups.isEmpty() ? List.of() : Arrays.asList(groups.split(",")), l10n, a.getOrDefault("--routes", ROUTES)).start();
        System.out.println("gateway listening on 127.0.0.1:" + g.port());
        Thread.currentThread().join();
    }
}
