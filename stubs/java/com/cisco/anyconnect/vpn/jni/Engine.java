package com.cisco.anyconnect.vpn.jni;

import com.cisco.anyconnect.vpn.stub.Gateway;

import java.io.*;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.*;
import java.util.concurrent.*;
import javax.net.ssl.*;

/**
 * Stands for the native VPN engine (libacjni, libvpnapi and the agent behind them). The C
 * stand-ins in stubs/native hand every native method of VpnApiImpl, ACLoggerImpl, ACImporterImpl,
 * ACEnv and ACTranslator to the static method of the same name here (importer natives as imp*,
 * logger natives as log*, translator natives as tr*, see L10n).
 *
 * State lives under the directory in NATIVE_COMPONENT_DATA_DIR (recorded by ACEnv.nativeSetEnv):
 * - profiles/NAME: an imported profile, kept as given. Its hosts are the lines "name=host[:port]";
 *   a line without "=" is both name and host; empty lines and lines starting with # are skipped.
 *   The default host is the first host of the first profile (by name).
 * - certs/user|system|server/SHA1HEX.der: certificates of the stores 0 (user), 1 (system), 2 (server),
 *   listed under the groups of GROUPS (the app's own stores start with "AC/", the system's with "SYS/").
 * - prefs.properties: AutomaticVPNPolicy=true|false and FIPS=true|false.
 * - l10n/LOCALE.properties: translation tables (format in L10n).
 *
 * Connect talks to the secure gateway at host[:port] (default 443) over TLS with the line
 * protocol documented in com.cisco.anyconnect.vpn.stub.Gateway. A gateway certificate is trusted
 * when it is in the server store or trusted by the JDK; otherwise the user is asked (CertBannerCB).
 */
public final class Engine {
    static final Map<String, String> ENV = new ConcurrentHashMap<>();
    static final Map<Long, Session> SESSIONS = new ConcurrentHashMap<>();
    static final Map<Long, Object[]> IMPORTERS = new ConcurrentHashMap<>();
    static final List<ACLogEntry> LOG = new ArrayList<>();
    /** SHA-1 (hex) of gateway certificates the user accepted in this process. */
    static final Set<String> ACCEPTED = ConcurrentHashMap.newKeySet();
    static final String[] STORES = {"user", "system", "server"};
    static final String[] GROUPS = {"AC/client", "SYS/System", "AC/root"};
    static final ExecutorService WORK = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "engine");
        t.setDaemon(true);
        return t;
    });
    static long nextHandle = 1;

    static final class Session {
        final IVpnApiCB cb;
        volatile boolean attached;
        volatile VPNState state = VPNState.DISCONNECTED;
        volatile Conn conn;
        volatile byte[] pendingP12;

        Session(IVpnApiCB cb) { this.cb = cb; }
    }

    // ---- environment, files, log ----

    public static void setEnv(String name, String value, boolean overwrite) {
        if (overwrite) ENV.put(name, value); else ENV.putIfAbsent(name, value);
    }

    static File dataDir() {
        String d = ENV.getOrDefault("NATIVE_COMPONENT_DATA_DIR", System.getenv("NATIVE_COMPONENT_DATA_DIR"));
        return d == null ? null : new File(d);
    }

    static File dir(String name) {
        File d = dataDir();
        if (d == null) return null;
        File f = new File(d, name);
        f.mkdirs();
        return f;
    }

    static boolean safeName(String n) {
        return n != null && !n.isEmpty() && !n.contains("/") && !n.contains("\\") && !n.startsWith(".");
    }

    static void log(ACLogEntry.Severity sev, String msg) {
        ACLogEntry e = new ACLogEntry();
        long now = System.currentTimeMillis();
        e.tag = "vpnapi";
        e.severity = sev;
        e.time = now / 1000;
        e.timeMs = now % 1000;
        e.message = msg;
        synchronized (LOG) {
            LOG.add(e);
            if (LOG.size() > 2000) LOG.remove(0);
        }
    }

    static String sha1(byte[] b) {
        try {
            StringBuilder s = new StringBuilder();
            for (byte x : MessageDigest.getInstance("SHA-1").digest(b)) s.append(String.format("%02X", x));
            return s.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static Properties prefs() {
        Properties p = new Properties();
        File d = dataDir();
        if (d != null) try (InputStream in = new FileInputStream(new File(d, "prefs.properties"))) {
            p.load(in);
        } catch (IOException ignored) {
        }
        return p;
    }

    static boolean setPref(String key, String value) {
        Properties p = prefs();
        p.setProperty(key, value);
        File d = dataDir();
        if (d == null) return false;
        try (OutputStream out = new FileOutputStream(new File(d, "prefs.properties"))) {
            p.store(out, null);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    // ---- life cycle ----

    public static synchronized long vpnCreate(IVpnApiCB cb) {
        if (cb == null) return 0;
        long h = nextHandle++;
        SESSIONS.put(h, new Session(cb));
        return h;
    }

    public static boolean vpnAttach(long h) {
        Session s = SESSIONS.get(h);
        File d = dataDir();
        if (s == null || d == null || !d.isDirectory()) {
            log(ACLogEntry.Severity.ERROR, "attach failed: no data directory");
            return false;
        }
        s.attached = true;
        log(ACLogEntry.Severity.INFO, "attached, data directory " + d);
        VPNState st = s.state;
        WORK.execute(() -> s.cb.StateCB(st, ""));
        return true;
    }

    public static void vpnDetach(long h) {
        Session s = SESSIONS.get(h);
        if (s != null) s.attached = false;
    }

    public static void vpnDelete(long h) {
        Session s = SESSIONS.remove(h);
        if (s != null && s.conn != null) s.conn.post("disconnect");
    }

    public static void vpnDestroy() {
        for (Long h : new ArrayList<>(SESSIONS.keySet())) vpnDelete(h);
    }

    public static void vpnProcessEvents(long h) {
        // Events are delivered as they happen, from the engine's threads.
    }

    public static boolean vpnIsConnected(long h) {
        Session s = SESSIONS.get(h);
        return s != null && s.state == VPNState.CONNECTED;
    }

    public static boolean vpnIsServiceAvailable(long h) {
        Session s = SESSIONS.get(h);
        return s != null && s.attached;
    }

    // ---- profiles and hosts ----

    public static boolean vpnImportProfile(long h, String name, String contents) {
        File d = dir("profiles");
        if (d == null || !safeName(name) || contents == null) return false;
        try {
            Files.write(new File(d, name).toPath(), contents.getBytes(StandardCharsets.UTF_8));
            log(ACLogEntry.Severity.INFO, "imported profile " + name);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    public static String vpnGetProfileContents(long h, String name) {
        File d = dir("profiles");
        if (d == null || !safeName(name)) return null;
        try {
            return new String(Files.readAllBytes(new File(d, name).toPath()), StandardCharsets.UTF_8);
        } catch (IOException e) {
            return null;
        }
    }

    public static boolean vpnDeleteProfileByName(long h, String name) {
        File d = dir("profiles");
        return d != null && safeName(name) && new File(d, name).delete();
    }

    public static HostEntry[] vpnGetHosts(long h) {
        List<HostEntry> hosts = new ArrayList<>();
        File d = dir("profiles");
        String[] names = d == null ? null : d.list();
        if (names != null) {
            Arrays.sort(names);
            for (String p : names) {
                String text = vpnGetProfileContents(h, p);
                if (text == null) continue;
                for (String line : text.split("\r?\n")) {
                    line = line.trim();
                    if (line.isEmpty() || line.startsWith("#")) continue;
                    int eq = line.indexOf('=');
                    HostEntry e = new HostEntry();
                    e.name = (eq < 0 ? line : line.substring(0, eq)).trim();
                    e.host = (eq < 0 ? line : line.substring(eq + 1)).trim();
                    e.profileName = p;
                    e.ikeIdentity = e.certHash = e.certCommonName = e.userGroup = "";
                    e.certificateAuthMode = CertAuthMode.Automatic;
                    e.protocol = ConnectProtocolType.Ssl;
                    e.IPsecureAuthMode = IPsecAuthMode.USER_AUTH_UNKNOWN;
                    e.isProfileImported = true;
                    hosts.add(e);
                }
            }
        }
        return hosts.toArray(new HostEntry[0]);
    }

    public static String[] vpnGetHostnames(long h) {
        HostEntry[] hosts = vpnGetHosts(h);
        String[] r = new String[hosts.length];
        for (int i = 0; i < r.length; i++) r[i] = hosts[i].name;
        return r;
    }

    public static String vpnGetDefaultHostname(long h) {
        String[] n = vpnGetHostnames(h);
        return n.length > 0 ? n[0] : "";
    }

    // ---- connection ----

    public static boolean vpnConnect(long h, HostEntry he, JniHashMap creds) {
        Session s = SESSIONS.get(h);
        if (s == null || he == null || he.host == null || he.host.trim().isEmpty()) {
            log(ACLogEntry.Severity.ERROR, "connect refused: no host");
            return false;
        }
        synchronized (s) {
            if (s.conn != null) return false;
            Map<String, String> c = new HashMap<>();
            if (creds != null && creds.map != null) for (JniHashMap.Mapping m : creds.map) c.put(m.name, m.value);
            s.conn = new Conn(s, he, c);
        }
        WORK.execute(s.conn);
        return true;
    }

    public static void vpnDisconnect(long h) {
        Session s = SESSIONS.get(h);
        Conn c = s == null ? null : s.conn;
        if (c != null) c.post("disconnect");
    }

    public static void vpnSetBannerResponse(long h, boolean accepted) {
        post(h, "banner", accepted);
    }

    public static void vpnSetCertBannerResponse(long h, boolean accepted, boolean importCert) {
        post(h, "cert", accepted, importCert);
    }

    public static void vpnSetNewTunnelGroup(long h, String group) {
        post(h, "group", group);
    }

    public static void vpnUserSubmit(long h, ConnectPromptInfo p) {
        Session s = SESSIONS.get(h);
        if (s == null || p == null) return;
        if (p.type == ConnectPromptInfo.ConnectPromptType.MANUAL_IMPORT_PKCS12) {
            byte[] data = s.pendingP12;
            s.pendingP12 = null;
            if (data == null) return;
            if (p.isCancelled) s.cb.ImportPKCS12ResultCB(new byte[0], "Certificate import cancelled");
            else WORK.execute(() -> importP12(s, data, true, value(p, PromptEntry.PROMPT_ENTRY_NAME_PASSWORD)));
        } else {
            post(h, "submit", p);
        }
    }

    static void post(long h, Object... ev) {
        Session s = SESSIONS.get(h);
        Conn c = s == null ? null : s.conn;
        if (c != null) c.q.add(ev);
    }

    static String value(ConnectPromptInfo p, String name) {
        if (p.entries != null) for (PromptEntry e : p.entries) if (e != null && name.equals(e.name)) return e.value;
        return null;
    }

    static PromptEntry entry(String name, String label, PromptEntry.PromptType type, String value) {
        PromptEntry e = new PromptEntry();
        e.name = name;
        e.label = label;
        e.type = type;
        e.value = value == null ? "" : value;
        e.isEnabled = e.isVisible = true;
        return e;
    }

    static ConnectPromptInfo prompt(ConnectPromptInfo.ConnectPromptType type, String message, PromptEntry... entries) {
        ConnectPromptInfo p = new ConnectPromptInfo();
        p.type = type;
        p.message = message;
        p.entries = entries;
        p.submitButtonName = "";
        return p;
    }

    /** Opens a TLS connection to host[:port]; the certificate is checked by the caller. */
    static SSLSocket open(String address) throws Exception {
        String a = address.trim().replaceFirst("^[a-zA-Z]+://", "");
        int slash = a.indexOf('/');
        if (slash >= 0) a = a.substring(0, slash);
        int colon = a.lastIndexOf(':');
        String host = colon > 0 ? a.substring(0, colon) : a;
        int port = colon > 0 ? Integer.parseInt(a.substring(colon + 1)) : 443;
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(null, new TrustManager[]{new X509TrustManager() {
            public void checkClientTrusted(X509Certificate[] c, String t) { }
            public void checkServerTrusted(X509Certificate[] c, String t) { }
            public X509Certificate[] getAcceptedIssuers() { return new X509Certificate[0]; }
        }}, null);
        SSLSocket sock = (SSLSocket) ctx.getSocketFactory().createSocket();
        sock.connect(new InetSocketAddress(host, port), 10000);
        sock.setSoTimeout(30000);
        sock.startHandshake();
        return sock;
    }

    static boolean trusted(X509Certificate[] chain, String authType) {
        try {
            if (new File(dir("certs/server"), sha1(chain[0].getEncoded()) + ".der").isFile()
                    || ACCEPTED.contains(sha1(chain[0].getEncoded()))) return true;
            TrustManagerFactory f = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            f.init((KeyStore) null);
            ((X509TrustManager) f.getTrustManagers()[0]).checkServerTrusted(chain, authType);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    static final class Stop extends Exception {
        final boolean byUser;

        Stop(boolean byUser) { this.byUser = byUser; }
    }

    /** One connection attempt and, once connected, its keep-alive loop. Runs on an engine thread. */
    static final class Conn implements Runnable {
        final Session s;
        final HostEntry he;
        final Map<String, String> creds;
        final BlockingQueue<Object[]> q = new LinkedBlockingQueue<>();
        SSLSocket sock;
        BufferedReader in;
        Writer out;
        long[] counts = new long[4]; // bytes sent, bytes received, messages sent, messages received
        String clientAddress = "", serverAddress = "";
        RouteInfo[] routes = new RouteInfo[0];
        long since;

        Conn(Session s, HostEntry he, Map<String, String> creds) {
            this.s = s;
            this.he = he;
            this.creds = creds;
        }

        void post(Object... ev) { q.add(ev); }

        void state(VPNState st, String err) {
            s.state = st;
            log(ACLogEntry.Severity.INFO, "state " + st + (err.isEmpty() ? "" : ": " + err));
            s.cb.StateCB(st, err);
        }

        Object[] await(String... kinds) throws Exception {
            while (true) {
                Object[] ev = q.take();
                if ("disconnect".equals(ev[0])) throw new Stop(true);
                if (Arrays.asList(kinds).contains(ev[0])) return ev;
            }
        }

        void send(String line) throws IOException {
            out.write(line + "\n");
            out.flush();
            counts[0] += line.length() + 1;
            counts[2]++;
        }

        String[] receive() throws IOException {
            String line = in.readLine();
            if (line == null) throw new EOFException("The secure gateway closed the connection");
            counts[1] += line.length() + 1;
            counts[3]++;
            String[] f = line.split("\t", -1);
            for (int i = 0; i < f.length; i++) f[i] = Gateway.unescape(f[i]);
            return f;
        }

        public void run() {
            try {
                state(VPNState.CONNECTING, "");
                sock = open(he.host);
                in = new BufferedReader(new InputStreamReader(sock.getInputStream(), StandardCharsets.UTF_8));
                out = new OutputStreamWriter(sock.getOutputStream(), StandardCharsets.UTF_8);
                X509Certificate[] chain = (X509Certificate[]) sock.getSession().getPeerCertificates();
                String id = sha1(chain[0].getEncoded());
                if (!trusted(chain, "RSA")) {
                    s.cb.CertBannerCB("Untrusted server certificate. The certificate of " + he.host
                            + " is not trusted. Connect anyway?", chain[0].getEncoded(),
                            new String[]{chain[0].getSubjectX500Principal().getName()}, true); // importAllowed, as VpnService reads it
                    Object[] ev = await("cert");
                    if (!(Boolean) ev[1]) throw new Stop(false);
                    ACCEPTED.add(id);
                    if ((Boolean) ev[2]) Files.write(new File(dir("certs/server"), id + ".der").toPath(), chain[0].getEncoded());
                }
                send("HELLO");
                String[] w = receive();
                String banner = w.length > 1 ? w[1] : "";
                List<String> groups = w.length > 2 && !w[2].isEmpty() ? Arrays.asList(w[2].split(",")) : List.of();
                if (!banner.isEmpty()) {
                    s.cb.BannerCB(banner);
                    if (!(Boolean) await("banner")[1]) throw new Stop(false);
                }
                String group = he.userGroup != null && !he.userGroup.isEmpty() ? he.userGroup
                        : creds.getOrDefault(PromptEntry.PROMPT_ENTRY_NAME_GROUP_LIST, "");
                if (!groups.isEmpty() && !groups.contains(group)) group = groups.get(0);
                String user = creds.get(PromptEntry.PROMPT_ENTRY_NAME_USERNAME);
                String pass = creds.get(PromptEntry.PROMPT_ENTRY_NAME_PASSWORD);
                String error = null;
                while (true) {
                    if (user == null || user.isEmpty() || pass == null || error != null) {
                        List<PromptEntry> e = new ArrayList<>();
                        if (!groups.isEmpty()) {
                            PromptEntry g = entry(PromptEntry.PROMPT_ENTRY_NAME_GROUP_LIST, "Group:", PromptEntry.PromptType.Prompt_Combo, group);
                            g.comboValues = groups.toArray(new String[0]);
                            e.add(g);
                        }
                        e.add(entry(PromptEntry.PROMPT_ENTRY_NAME_USERNAME, "Username:", PromptEntry.PromptType.Prompt_Input, user));
                        e.add(entry(PromptEntry.PROMPT_ENTRY_NAME_PASSWORD, "Password:", PromptEntry.PromptType.Prompt_Password, ""));
                        ConnectPromptInfo p = prompt(ConnectPromptInfo.ConnectPromptType.CREDENTIALS,
                                error != null ? error : "Please enter your username and password.", e.toArray(new PromptEntry[0]));
                        p.hasAuthenticationError = error != null;
                        s.cb.UserPromptCB(p);
                        Object[] ev = await("submit", "group");
                        if ("group".equals(ev[0])) {
                            if (ev[1] != null && groups.contains((String) ev[1])) group = (String) ev[1];
                            error = null;
                            pass = null;
                            continue;
                        }
                        ConnectPromptInfo a = (ConnectPromptInfo) ev[1];
                        if (a.isCancelled) throw new Stop(false);
                        String g = value(a, PromptEntry.PROMPT_ENTRY_NAME_GROUP_LIST);
                        if (g != null && groups.contains(g)) group = g;
                        user = value(a, PromptEntry.PROMPT_ENTRY_NAME_USERNAME);
                        pass = value(a, PromptEntry.PROMPT_ENTRY_NAME_PASSWORD);
                        if (user == null) user = "";
                        if (pass == null) pass = "";
                    }
                    send("AUTH\t" + Gateway.escape(group) + "\t" + Gateway.escape(user) + "\t" + Gateway.escape(pass));
                    String[] r = receive();
                    if ("OK".equals(r[0])) {
                        clientAddress = r[1];
                        serverAddress = r[2];
                        List<RouteInfo> rl = new ArrayList<>();
                        for (String n : r[3].split(",")) {
                            if (n.isEmpty()) continue;
                            RouteInfo ri = new RouteInfo();
                            ri.network = n.split("/")[0];
                            ri.subnet = n.contains("/") ? n.split("/")[1] : "255.255.255.255";
                            rl.add(ri);
                        }
                        routes = rl.toArray(new RouteInfo[0]);
                        break;
                    }
                    error = r.length > 1 ? r[1] : "Login failed.";
                    log(ACLogEntry.Severity.WARNING, "authentication rejected: " + error);
                    s.cb.NoticeCB(error, MessageType.MsgType_Error);
                }
                since = System.currentTimeMillis();
                state(VPNState.CONNECTED, "");
                stats("Connected");
                while (true) {
                    Object[] ev = q.poll(5, TimeUnit.SECONDS);
                    if (ev != null && "disconnect".equals(ev[0])) throw new Stop(true);
                    if (ev == null) {
                        send("PING");
                        receive();
                        stats("Connected");
                    }
                }
            } catch (Stop st) {
                if (st.byUser) state(VPNState.DISCONNECTING, "");
                try {
                    if (out != null) send("BYE");
                } catch (IOException ignored) {
                }
                finish("");
            } catch (Exception e) {
                String msg = e instanceof IOException && e.getMessage() != null ? e.getMessage()
                        : "Connection attempt has failed: " + e;
                log(ACLogEntry.Severity.ERROR, msg);
                s.cb.NoticeCB(msg, MessageType.MsgType_Error);
                finish(msg);
            }
        }

        /** Ends the attempt; a tunnel that was up reports its last stats as it ends, as an engine does. */
        void finish(String err) {
            if (since != 0) stats("Disconnected");
            try {
                if (sock != null) sock.close();
            } catch (IOException ignored) {
            }
            synchronized (s) {
                s.conn = null;
            }
            state(VPNState.DISCONNECTED, err);
        }

        void stats(String state) {
            VPNStats v = new VPNStats();
            long t = (System.currentTimeMillis() - since) / 1000;
            v.state = state;
            v.serverHostName = he.host;
            v.timeConnected = String.format("%02d:%02d:%02d", t / 3600, t / 60 % 60, t % 60);
            v.clientAddress = clientAddress;
            v.clientAddressV6 = "";
            v.serverAddress = serverAddress;
            v.bytesSent = "" + counts[0];
            v.bytesReceived = "" + counts[1];
            v.packetsSent = v.packetsReceived = "0";
            v.controlPacketsSent = "" + counts[2];
            v.controlPacketsReceived = "" + counts[3];
            v.tunnelingMode = Arrays.stream(routes).anyMatch(r -> r.network.equals("0.0.0.0") && r.subnet.equals("0.0.0.0"))
                    ? "Tunnel All Traffic" : "Split Include";
            v.trustedNetworkDetectionMode = "true".equals(prefs().getProperty("AutomaticVPNPolicy")) ? "Enabled" : "Disabled";
            v.fipsMode = "true".equals(prefs().getProperty("FIPS")) ? "Enabled" : "Disabled";
            v.secureRoutes = routes;
            v.nonSecureRoutes = new RouteInfo[0];
            ProtocolInfo p = new ProtocolInfo();
            p.isActive = true;
            p.protocol = "TLS";
            p.cipher = sock.getSession().getCipherSuite();
            p.compression = "None";
            v.protocolInfo = new ProtocolInfo[]{p};
            s.cb.StatsCB(v);
        }
    }

    // ---- certificates ----

    public static boolean vpnRequestImportPKCS12(long h, byte[] data, boolean withPassword, String password) {
        Session s = SESSIONS.get(h);
        if (s == null || data == null || dataDir() == null) return false;
        WORK.execute(() -> importP12(s, data, withPassword, password));
        return true;
    }

    static void importP12(Session s, byte[] data, boolean withPassword, String password) {
        X509Certificate cert = null;
        for (String pw : withPassword ? new String[]{password == null ? "" : password} : new String[]{null, ""}) {
            try {
                KeyStore ks = KeyStore.getInstance("PKCS12");
                ks.load(new ByteArrayInputStream(data), pw == null ? null : pw.toCharArray());
                for (String alias : Collections.list(ks.aliases())) {
                    Certificate c = ks.getCertificate(alias);
                    if (c instanceof X509Certificate && (cert == null || ks.isKeyEntry(alias))) cert = (X509Certificate) c;
                }
                if (cert != null) break;
            } catch (Exception ignored) {
            }
        }
        if (cert == null && !withPassword) {
            s.pendingP12 = data;
            s.cb.UserPromptCB(prompt(ConnectPromptInfo.ConnectPromptType.MANUAL_IMPORT_PKCS12,
                    "Enter the password of the certificate file.",
                    entry(PromptEntry.PROMPT_ENTRY_NAME_PASSWORD, "Password:", PromptEntry.PromptType.Prompt_Password, "")));
            return;
        }
        if (cert == null) {
            log(ACLogEntry.Severity.ERROR, "PKCS12 import failed");
            s.cb.ImportPKCS12ResultCB(new byte[0], "The certificate could not be imported: wrong password or damaged file.");
            return;
        }
        try {
            byte[] der = cert.getEncoded();
            Files.write(new File(dir("certs/user"), sha1(der) + ".der").toPath(), der);
            log(ACLogEntry.Severity.INFO, "imported certificate " + cert.getSubjectX500Principal());
            s.cb.ImportPKCS12ResultCB(MessageDigest.getInstance("SHA-1").digest(der), "");
        } catch (Exception e) {
            s.cb.ImportPKCS12ResultCB(new byte[0], "The certificate could not be stored: " + e.getMessage());
        }
    }

    static File[] certFiles(int store) {
        File d = store >= 0 && store < STORES.length ? dir("certs/" + STORES[store]) : null;
        File[] f = d == null ? null : d.listFiles((x, n) -> n.endsWith(".der"));
        if (f == null) return new File[0];
        Arrays.sort(f);
        return f;
    }

    public static ManagedCertInfo[] vpnEnumerateCertificates(long h, int store) {
        List<ManagedCertInfo> r = new ArrayList<>();
        for (File f : certFiles(store)) {
            try {
                ManagedCertInfo m = new ManagedCertInfo();
                m.derBlob = Files.readAllBytes(f.toPath());
                m.id = f.getName().replace(".der", "");
                m.group = GROUPS[store];
                m.certType = store;
                r.add(m);
            } catch (IOException ignored) {
            }
        }
        return r.toArray(new ManagedCertInfo[0]);
    }

    public static boolean vpnDeleteCertificates(long h, int store, String[] ids) {
        boolean all = true;
        for (String id : ids) {
            File d = store >= 0 && store < STORES.length ? dir("certs/" + STORES[store]) : null;
            all &= d != null && safeName(id) && new File(d, id + ".der").delete();
        }
        return all;
    }

    public static boolean vpnGetClientCertificates(long h) {
        Session s = SESSIONS.get(h);
        if (s == null) return false;
        ManagedCertInfo[] c = vpnEnumerateCertificates(h, 0);
        byte[][] list = new byte[c.length][];
        for (int i = 0; i < c.length; i++) list[i] = c[i].derBlob;
        WORK.execute(() -> s.cb.ClientCertificateCB(list));
        return true;
    }

    // ---- preferences and modes ----

    public static PreferenceInfo vpnGetPreferences(long h) {
        Preference p = new Preference();
        p.id = Preference.PreferenceId.AutomaticVPNPolicy;
        p.promptEntry = entry("AutomaticVPNPolicy", "Automatic VPN Policy", PromptEntry.PromptType.Prompt_CheckBox,
                prefs().getProperty("AutomaticVPNPolicy", "false"));
        p.children = new Preference[0];
        PreferenceInfo i = new PreferenceInfo();
        i.heading = "Preferences";
        i.prefs = new Preference[]{p};
        return i;
    }

    public static boolean vpnSavePreferences(long h, PreferenceInfo info) {
        boolean ok = info != null && info.prefs != null;
        if (ok) for (Preference p : info.prefs)
            if (p != null && p.id == Preference.PreferenceId.AutomaticVPNPolicy && p.promptEntry != null)
                ok &= setPref("AutomaticVPNPolicy", "true".equals(p.promptEntry.value) ? "true" : "false");
        return ok;
    }

    public static boolean vpnSetFipsMode(long h, boolean enabled) {
        return setPref("FIPS", "" + enabled);
    }

    public static boolean vpnIsOperatingMode(long h, OperatingMode mode) {
        if (mode == null) return false;
        switch (mode) {
            case FIPS: return "true".equals(prefs().getProperty("FIPS"));
            case TrustedNetworkDetection: return "true".equals(prefs().getProperty("AutomaticVPNPolicy"));
            case DisconnectAllowed: return true;
            default: return false;
        }
    }

    // ---- logger ----

    public static ACLoggerImpl vpnGetLogger(long h) {
        return SESSIONS.containsKey(h) ? new ACLoggerImpl(h) : null;
    }

    public static ACLogEntry[] logGetAllMessages(long h) {
        synchronized (LOG) {
            return LOG.toArray(new ACLogEntry[0]);
        }
    }

    public static void logInvalidate(long h) {
    }

    // ---- localization ----

    public static String[] vpnGetAvailableLocales(long h) {
        return L10n.available().toArray(new String[0]);
    }

    public static String vpnGetActiveLocale(long h) {
        return L10n.active();
    }

    public static synchronized ACImporterImpl vpnCreateImporter(long h, IACImporter.IACImporterCB cb) {
        if (cb == null || !SESSIONS.containsKey(h)) return null;
        long id = nextHandle++;
        IMPORTERS.put(id, new Object[]{h, cb});
        return new ACImporterImpl(id);
    }

    public static boolean impRequestImportL10nArchive(long id, String path) {
        Object[] imp = IMPORTERS.get(id);
        if (imp == null || path == null) return false;
        IACImporter.IACImporterCB cb = (IACImporter.IACImporterCB) imp[1];
        WORK.execute(() -> cb.ImportL10nArchiveCB(L10n.importArchive(new File(path))));
        return true;
    }

    public static boolean impRequestImportSGL10nData(long id, String host, String lang) {
        Object[] imp = IMPORTERS.get(id);
        if (imp == null || host == null || !safeName(lang)) return false;
        IACImporter.IACImporterCB cb = (IACImporter.IACImporterCB) imp[1];
        WORK.execute(() -> {
            boolean ok = false;
            try (SSLSocket sock = open(host)) {
                X509Certificate[] chain = (X509Certificate[]) sock.getSession().getPeerCertificates();
                if (!trusted(chain, "RSA")) throw new IOException("untrusted gateway certificate");
                BufferedReader in = new BufferedReader(new InputStreamReader(sock.getInputStream(), StandardCharsets.UTF_8));
                Writer out = new OutputStreamWriter(sock.getOutputStream(), StandardCharsets.UTF_8);
                out.write("L10N\t" + Gateway.escape(lang) + "\n");
                out.flush();
                String[] head = in.readLine().split("\t");
                if ("TABLE".equals(head[0])) {
                    StringBuilder t = new StringBuilder();
                    for (int n = Integer.parseInt(head[1]); n > 0; n--) t.append(in.readLine()).append('\n');
                    out.write("BYE\n");
                    out.flush();
                    ok = L10n.store(lang, t.toString().getBytes(StandardCharsets.UTF_8));
                }
            } catch (Exception e) {
                log(ACLogEntry.Severity.ERROR, "localization download failed: " + e);
            }
            cb.ImportSGL10nDataCB(ok);
        });
        return true;
    }

    public static boolean impCanImport(long id) {
        return IMPORTERS.containsKey(id) && dataDir() != null;
    }

    public static void impInvalidate(long id) {
        IMPORTERS.remove(id);
    }

    // ---- ACTranslator ----

    public static void trInit() {
        L10n.init();
    }

    public static String trTranslate(String english) {
        return L10n.translate(english);
    }

    public static void trInvalidate() {
        L10n.invalidate();
    }
}
