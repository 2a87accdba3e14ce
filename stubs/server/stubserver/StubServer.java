// Stand-in replacement of the app's server (not the original), for running the app here: a plain
// JVM HTTP/1.1 server on the port of host_url in src/main/res/values/settings.xml, answering from
// data kept in memory (seeded from stubs/server/seed.json). One small *Api class per area registers
// its endpoints below. It reads requests off a ServerSocket itself because the JDK's HttpServer
// refuses request paths that start with "//", which the app sends (host_url + "/common/qa").
package stubserver;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import stubserver.Call.Failure;
import stubserver.Call.Reply;

public final class StubServer {
    /** Who may call an endpoint. */
    public enum Access {
        /** anyone (the announcement host takes no Authorization) */
        OPEN,
        /** the app: the Basic client credential, or a Bearer token this server issued */
        CLIENT,
        /** a signed-in member: a valid Bearer token */
        MEMBER
    }

    public interface Endpoint {
        Reply handle(Call call) throws Exception;
    }

    private static final class Route {
        final Access access;
        final Endpoint endpoint;

        Route(Access access, Endpoint endpoint) {
            this.access = access;
            this.endpoint = endpoint;
        }
    }

    private static volatile StubServer running;

    public final Settings settings;
    public final Store store;
    public final AppCrypto crypto;
    private final Map<String, Route> routes = new LinkedHashMap<>();
    private final Map<String, Route> prefixRoutes = new LinkedHashMap<>();
    private ServerSocket socket;
    private ExecutorService executor;
    private volatile boolean closed;
    public boolean quiet = Boolean.getBoolean("stubserver.quiet");

    private StubServer(Settings settings, Store store) {
        this.settings = settings;
        this.store = store;
        this.crypto = new AppCrypto(settings);
        StartApi.register(this);
        OauthApi.register(this);
        MemberApi.register(this);
        ElectricApi.register(this);
        BlackoutApi.register(this);
        TrialApi.register(this);
        BillApi.register(this);
        PayApi.register(this);
        MessageApi.register(this);
        InfoApi.register(this);
        RewardApi.register(this);
        HomeApi.register(this);
        AmiApi.register(this);
        CaseApi.register(this);
        ApplyApi.register(this);
    }

    /** Registers an endpoint at an exact path. */
    public void on(String path, Access access, Endpoint endpoint) {
        routes.put(path, new Route(access, endpoint));
    }

    /** Registers an endpoint for every path under a prefix ("homeAnnouncement/cdn/maintain/"). */
    public void onPrefix(String prefix, Access access, Endpoint endpoint) {
        prefixRoutes.put(prefix, new Route(access, endpoint));
    }

    /** Starts on the port with the project's settings.xml and seed.json. */
    public static StubServer start(int port) throws Exception {
        return start(port, null, null);
    }

    /** Starts with the given settings and seed files (null: the project's); port 0 picks one. */
    public static StubServer start(int port, Path settingsFile, Path seedFile) throws Exception {
        StubServer s = new StubServer(Settings.load(settingsFile), Store.load(seedFile));
        s.socket = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
        // daemon threads: a test that forgets stop() does not keep its JVM alive
        s.executor = Executors.newFixedThreadPool(8, r -> {
            Thread t = new Thread(r, "stubserver-worker");
            t.setDaemon(true);
            return t;
        });
        Thread acceptor = new Thread(s::acceptLoop, "stubserver-" + s.port());
        acceptor.setDaemon(true);
        acceptor.start();
        running = s;
        return s;
    }

    private void acceptLoop() {
        while (!closed) {
            try {
                Socket client = socket.accept();
                executor.execute(() -> serve(client));
            } catch (IOException e) {
                if (!closed) {
                    e.printStackTrace();
                }
            }
        }
    }

    public void stop() {
        closed = true;
        try {
            socket.close();
        } catch (IOException ignored) {
            // closing anyway
        }
        executor.shutdownNow();
        if (running == this) {
            running = null;
        }
    }

    /** The last server started in this process, or null. */
    public static StubServer running() {
        return running;
    }

    public int port() {
        return socket.getLocalPort();
    }

    /** The last SMS code sent to the phone (registration, password reset, transfer), or null. */
    public String lastSmsCode(String phone) {
        synchronized (store) {
            return store.lastSmsCode(phone);
        }
    }

    public static void main(String[] args) throws Exception {
        Settings settings = Settings.load(null);
        int port = args.length > 0 ? Integer.parseInt(args[0]) : Integer.getInteger("stubserver.port", settings.port());
        StubServer s = start(port);
        Runtime.getRuntime().addShutdownHook(new Thread(s::stop));
        System.out.println("[stubserver] listening on http://127.0.0.1:" + s.port() + "/ (settings "
                + s.settings.file + ", " + s.store.members.size() + " members)");
        Thread.currentThread().join();
    }

    /** One connection, one request: HTTP/1.1 with Content-Length or chunked bodies. */
    private void serve(Socket socket) {
        try (Socket sock = socket) {
            sock.setSoTimeout(30000);
            InputStream in = new BufferedInputStream(sock.getInputStream());
            OutputStream out = sock.getOutputStream();
            String[] requestLine = line(in).split(" ");
            if (requestLine.length < 3) {
                return;
            }
            Map<String, String> headers = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
            for (String h = line(in); !h.isEmpty(); h = line(in)) {
                int colon = h.indexOf(':');
                if (colon > 0) {
                    headers.put(h.substring(0, colon).trim(), h.substring(colon + 1).trim());
                }
            }
            if ("100-continue".equalsIgnoreCase(headers.get("Expect"))) {
                out.write("HTTP/1.1 100 Continue\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                out.flush();
            }
            String body = new String(body(in, headers), StandardCharsets.UTF_8);
            Reply reply = answer(requestLine[0], requestLine[1], body, headers, sock.getInetAddress().getHostAddress());
            byte[] json = reply.raw != null ? reply.raw : ascii(reply.body.toString()).getBytes(StandardCharsets.US_ASCII);
            out.write(("HTTP/1.1 " + reply.status + " " + (reply.status == 200 ? "OK" : "Error") + "\r\n"
                    + "Content-Type: " + (reply.raw != null ? reply.contentType : "application/json; charset=UTF-8") + "\r\n"
                    + (reply.headerLines.length > 0 ? String.join("\r\n", reply.headerLines) + "\r\n" : "")
                    + "Content-Length: " + json.length + "\r\n"
                    + "Connection: close\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
            out.write(json);
            out.flush();
        } catch (Exception e) {
            if (!closed) {
                e.printStackTrace();
            }
        }
    }

    /** The reply to one request; the target may start with "//" (the app sends such paths). */
    private Reply answer(String method, String target, String body, Map<String, String> headers, String remote) {
        target = target.replaceFirst("^[a-zA-Z]+://[^/]*", "");
        int q = target.indexOf('?');
        String path = URLDecoder.decode((q < 0 ? target : target.substring(0, q)).replace("+", "%2B"), StandardCharsets.UTF_8);
        Reply reply;
        try {
            Call call = new Call(method, path, q < 0 ? null : target.substring(q + 1), body, headers, remote, this);
            path = call.path;
            synchronized (store) {
                reply = dispatch(call);
            }
        } catch (Failure f) {
            reply = f.reply;
        } catch (Exception e) {
            e.printStackTrace();
            reply = Reply.code(9999, "系統忙碌中，請稍後再試 (" + e + ")", null);
        }
        if (!quiet) {
            System.out.println("[stubserver] " + method + " " + path + " -> " + reply.status + " "
                    + (reply.body.has("code") ? "code " + reply.body.opt("code") : reply.body.optString("error", "ok")));
        }
        return reply;
    }

    private Reply dispatch(Call call) throws Exception {
        Route route = routes.get(call.path);
        if (route == null) {
            for (Map.Entry<String, Route> e : prefixRoutes.entrySet()) {
                if (call.path.startsWith(e.getKey())) {
                    route = e.getValue();
                    break;
                }
            }
        }
        if (route == null) {
            System.out.println("[stubserver] no endpoint for " + call.method + " " + call.path);
            return Reply.json(404, Call.obj("code", 404, "message", "查無此服務: " + call.path, "data", null));
        }
        authenticate(call);
        if (route.access == Access.CLIENT && !call.client && call.token == null) {
            return Reply.oauthError(401, "unauthorized", "Full authentication is required to access this resource");
        }
        if (route.access == Access.MEMBER) {
            if (call.token == null) {
                return Reply.code(9102, "無效的Token，請重新登入", null);
            }
            if (call.token.expiresAt < System.currentTimeMillis()) {
                return Reply.code(9101, "登入逾時，請重新登入", null);
            }
            call.member = store.member(call.token.userID);
            if (call.member == null) {
                return Reply.code(9102, "無效的Token，請重新登入", null);
            }
        }
        return route.endpoint.handle(call);
    }

    /** Reads the Authorization header: the Basic client credential, or a Bearer token. */
    private void authenticate(Call call) {
        String auth = call.header("Authorization");
        if (auth.regionMatches(true, 0, "Basic ", 0, 6)) {
            try {
                String pair = new String(Base64.getMimeDecoder().decode(auth.substring(6).trim()), StandardCharsets.UTF_8);
                call.client = AppCrypto.constantEquals(pair, settings.clientId() + ":" + settings.clientSecret());
            } catch (IllegalArgumentException e) {
                call.client = false;
            }
        } else if (auth.regionMatches(true, 0, "Bearer ", 0, 7)) {
            call.bearer = auth.substring(7).trim();
            call.token = store.tokens.get(call.bearer);
        }
    }

    private static String line(InputStream in) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        for (int c = in.read(); c != '\n'; c = in.read()) {
            if (c < 0) {
                break;
            }
            if (c != '\r' && b.size() < 65536) {
                b.write(c);
            }
        }
        return b.toString(StandardCharsets.ISO_8859_1);
    }

    private static byte[] body(InputStream in, Map<String, String> headers) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        if ("chunked".equalsIgnoreCase(headers.get("Transfer-Encoding"))) {
            for (int size = Integer.parseInt(line(in).split(";")[0].trim(), 16); size > 0;
                    size = Integer.parseInt(line(in).split(";")[0].trim(), 16)) {
                b.write(in.readNBytes(size));
                line(in);
            }
            while (!line(in).isEmpty()) {
                // trailers
            }
        } else if (headers.containsKey("Content-Length")) {
            b.write(in.readNBytes(Integer.parseInt(headers.get("Content-Length"))));
        }
        return b.toByteArray();
    }

    /** JSON text with every non-ASCII character as a \\u escape, so any reader charset works. */
    private static String ascii(String json) {
        StringBuilder sb = new StringBuilder(json.length());
        for (char c : json.toCharArray()) {
            if (c < 0x80) {
                sb.append(c);
            } else {
                sb.append(String.format("\\u%04x", (int) c));
            }
        }
        return sb.toString();
    }
}
