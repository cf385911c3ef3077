/*
 * Stand-in for the NetBird VPN engine's mobile binding (userspace/netstack mode). It runs no
 * WireGuard and joins no network: start() enrols with a setup key (a NetBird setup key is a UUID;
 * anything else is refused as NetBird refuses it) or reuses the credential stored in
 * configDir/netbird.json, then opens a local SOCKS5 listener on 127.0.0.1 (user/password auth)
 * that relays each CONNECT straight to its target, the name resolved from [DNS] (the names the
 * management server would publish in the tunnel) or else through the Resolver.
 * port(), username(), password() and status() report that listener as the engine would.
 */
package systems.belvivio.app.netbird.tunnel;

import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

public class NetBird {
    /** Names the management server publishes inside the tunnel (peer DNS), name to IP; others go to the Resolver. */
    public static final Map<String, String> DNS = new ConcurrentHashMap<>();
    private static final Pattern SETUP_KEY = Pattern.compile("[0-9A-Fa-f]{8}-[0-9A-Fa-f]{4}-[0-9A-Fa-f]{4}-[0-9A-Fa-f]{4}-[0-9A-Fa-f]{12}");
    private Interfaces interfaces;
    private volatile ServerSocket listener;
    private volatile String user = "";
    private volatile String pass = "";
    private volatile String error = "";
    private volatile int peers;

    public void setInterfaces(Interfaces interfaces) { this.interfaces = interfaces; }

    public synchronized void start(String managementUrl, String setupKey, String configDir, String deviceName, Resolver resolver) throws Exception {
        File config = new File(configDir, "netbird.json");
        if (!setupKey.isEmpty()) {
            if (!SETUP_KEY.matcher(setupKey.trim()).matches()) {
                error = "setup key is invalid";
                throw new Exception("rpc error: code = PermissionDenied desc = invalid setup key: " + error);
            }
            config.getParentFile().mkdirs();
            String peer = UUID.nameUUIDFromBytes(setupKey.trim().getBytes(StandardCharsets.UTF_8)).toString();
            Files.write(config.toPath(), ("{\"management\":\"" + managementUrl + "\",\"peer\":\"" + peer + "\",\"device\":\"" + deviceName + "\"}").getBytes(StandardCharsets.UTF_8));
        } else if (!config.isFile()) {
            error = "no stored credential";
            throw new Exception("unauthenticated: no stored credential, a setup key is needed");
        }
        if (interfaces != null) interfaces.iFaces();
        stop();
        user = UUID.randomUUID().toString().substring(0, 8);
        pass = UUID.randomUUID().toString();
        error = "";
        ServerSocket server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        listener = server;
        Thread accept = new Thread(() -> {
            while (!server.isClosed()) {
                try {
                    Socket client = server.accept();
                    Thread t = new Thread(() -> serve(client, resolver), "netbird-socks");
                    t.setDaemon(true);
                    t.start();
                } catch (IOException e) {
                    return;
                }
            }
        }, "netbird-accept");
        accept.setDaemon(true);
        accept.start();
        peers = 1;
    }

    public synchronized void stop() {
        ServerSocket s = listener;
        listener = null;
        peers = 0;
        if (s != null) try { s.close(); } catch (IOException ignored) { }
    }

    public long port() {
        ServerSocket s = listener;
        return s == null ? 0L : s.getLocalPort();
    }

    public String username() { return user; }

    public String password() { return pass; }

    public String status() {
        boolean running = listener != null;
        return "{\"running\":" + running + ",\"connected\":" + running + ",\"ip\":\"" + (running ? "100.64.0.2" : "")
            + "\",\"peers\":" + peers + ",\"relayed\":0,\"signal\":" + running + ",\"relay\":\"\",\"latency_ms\":" + (running ? 1 : 0)
            + ",\"local_ice\":\"host\",\"remote_ice\":\"host\",\"path\":\"IPv4\",\"error\":\"" + error + "\"}";
    }

    /** One SOCKS5 session: user/password auth, CONNECT by name or address, then a two-way relay. */
    private void serve(Socket client, Resolver resolver) {
        try (Socket c = client) {
            DataInputStream in = new DataInputStream(c.getInputStream());
            OutputStream out = c.getOutputStream();
            in.readUnsignedByte();
            in.readFully(new byte[in.readUnsignedByte()]);
            out.write(new byte[] {5, 2});
            in.readUnsignedByte();
            byte[] u = new byte[in.readUnsignedByte()]; in.readFully(u);
            byte[] p = new byte[in.readUnsignedByte()]; in.readFully(p);
            boolean ok = user.equals(new String(u, StandardCharsets.UTF_8)) && pass.equals(new String(p, StandardCharsets.UTF_8));
            out.write(new byte[] {1, (byte) (ok ? 0 : 1)});
            if (!ok) return;
            in.readUnsignedByte(); in.readUnsignedByte(); in.readUnsignedByte();
            int type = in.readUnsignedByte();
            String host;
            if (type == 3) { byte[] n = new byte[in.readUnsignedByte()]; in.readFully(n); host = new String(n, StandardCharsets.UTF_8); }
            else { byte[] a = new byte[type == 4 ? 16 : 4]; in.readFully(a); host = InetAddress.getByAddress(a).getHostAddress(); }
            int port = in.readUnsignedShort();
            Socket target;
            try {
                target = new Socket();
                String ip = DNS.get(host.toLowerCase());
                target.connect(new InetSocketAddress(InetAddress.getByName(ip != null ? ip : resolver.resolve(host)), port), 10_000);
            } catch (Exception e) {
                out.write(new byte[] {5, 5, 0, 1, 0, 0, 0, 0, 0, 0});
                return;
            }
            out.write(new byte[] {5, 0, 0, 1, 127, 0, 0, 1, 0, 0});
            out.flush();
            try (Socket t = target) {
                Thread up = new Thread(() -> pipe(in, t), "netbird-up");
                up.setDaemon(true);
                up.start();
                pipe(t.getInputStream(), out);
            }
        } catch (Exception ignored) {
        }
    }

    private static void pipe(InputStream from, Object to) {
        try {
            OutputStream out = to instanceof Socket ? ((Socket) to).getOutputStream() : (OutputStream) to;
            byte[] buf = new byte[16384];
            int n;
            while ((n = from.read(buf)) >= 0) { out.write(buf, 0, n); out.flush(); }
            if (to instanceof Socket) ((Socket) to).shutdownOutput();
        } catch (IOException ignored) {
        }
    }
}
