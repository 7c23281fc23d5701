// Stand-in for the app's API server: a small in-memory server on this machine (JDK HttpServer),
// at the address of the api_server and image_server settings. It serves the paths the app calls.
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Backend {
    public static final int PORT = 18480;
    private static Backend instance;

    /** An account: what registration or a test stored. */
    public static class User {
        public int id;
        public String email, password, firstname, lastname, usertag, photo = "";

        public JSONObject toJson() throws JSONException {
            return new JSONObject().put("id", id).put("email", email).put("firstname", firstname)
                    .put("lastname", lastname).put("usertag", usertag).put("photo", photo);
        }
    }

    /** One call as the handlers see it. */
    public static class Call {
        public final String method, path;
        public final Map<String, String> query = new LinkedHashMap<>();
        public final Matcher match;
        public final User user;
        public final byte[] body;

        Call(String method, String path, String rawQuery, Matcher match, User user, byte[] body) {
            this.method = method;
            this.path = path;
            this.match = match;
            this.user = user;
            this.body = body;
            if (rawQuery != null) {
                for (String pair : rawQuery.split("&")) {
                    int eq = pair.indexOf('=');
                    if (eq > 0) {
                        query.merge(decode(pair.substring(0, eq)), decode(pair.substring(eq + 1)), (a, b) -> a + "," + b);
                    }
                }
            }
        }

        public JSONObject json() throws JSONException {
            return body.length == 0 ? new JSONObject() : new JSONObject(new String(body, StandardCharsets.UTF_8));
        }

        public String group(int i) {
            return match.group(i);
        }
    }

    /** An answer: a status code and a body (JSON or text). */
    public static class Reply {
        final int code;
        final byte[] body;
        final String type;

        public Reply(int code, Object body) {
            this(code, String.valueOf(body).getBytes(StandardCharsets.UTF_8),
                    body instanceof String ? "text/plain; charset=utf-8" : "application/json");
        }

        Reply(int code, byte[] body, String type) {
            this.code = code;
            this.body = body;
            this.type = type;
        }
    }

    public interface Handler {
        Reply handle(Call call) throws Exception;
    }

    /** A part of the server: its paths and its own state, emptied for each test. */
    interface Area {
        void register();

        void reset();
    }

    private static class Route {
        final String method;
        final Pattern pattern;
        final boolean needsSession;
        final Handler handler;

        Route(String method, String pattern, boolean needsSession, Handler handler) {
            this.method = method;
            this.pattern = Pattern.compile(pattern);
            this.needsSession = needsSession;
            this.handler = handler;
        }
    }

    private final HttpServer server;
    private final List<Route> routes = new ArrayList<>();
    public final Map<String, User> users = new LinkedHashMap<>();
    public final Map<String, User> sessions = new LinkedHashMap<>();
    public final Map<String, byte[]> files = new LinkedHashMap<>();
    /** Every call received, as "METHOD path?query", for tests to read. */
    public final List<String> log = new ArrayList<>();
    /** While set, every API call answers this code (e.g. 503 for maintenance). */
    public volatile int forcedCode;
    private int nextId = 1;

    public final Accounts accounts = new Accounts(this);
    public final Publications publications = new Publications(this);
    public final Friends friends = new Friends(this);
    public final Groups groups = new Groups(this);
    public final Hunts hunts = new Hunts(this);
    public final Chat chat = new Chat(this);
    public final Profile profile = new Profile(this);
    public final Maps maps = new Maps(this);
    public final Notifications notifications = new Notifications(this);
    private final Area[] areas = {accounts, publications, friends, groups, hunts, chat, profile, maps, notifications};

    private Backend() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", this::serve);
        for (Area area : areas) {
            area.register();
        }
        server.start();
    }

    /**
     * The one server of this process, started on first use and emptied for each test. While
     * another process holds the port (a test run in another checkout), it waits for it.
     */
    public static synchronized Backend start() {
        for (int tries = 0; instance == null; tries++) {
            try {
                instance = new Backend();
            } catch (java.net.BindException e) {
                if (tries > 1200) {
                    throw new IllegalStateException(e);
                }
                try {
                    Thread.sleep(500);
                } catch (InterruptedException stop) {
                    throw new IllegalStateException(stop);
                }
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
        instance.reset();
        return instance;
    }

    public synchronized void reset() {
        users.clear();
        sessions.clear();
        files.clear();
        log.clear();
        forcedCode = 0;
        nextId = 1;
        for (Area area : areas) {
            area.reset();
        }
    }

    public synchronized int newId() {
        return nextId++;
    }

    /** Adds a handler for API paths (relative to /api/), or other servers' paths (from "/"), that match the regex. */
    public void route(String method, String pathRegex, boolean needsSession, Handler handler) {
        routes.add(new Route(method, pathRegex, needsSession, handler));
    }

    /** Adds a handler for paths outside /api/ (the outside servers' stand-ins, no session), relative to /. */
    public void routeOther(String method, String pathRegex, Handler handler) {
        route(method, "/" + pathRegex, false, handler);
    }

    /** Stores an account; `password` is the digest the app sends at sign-in. */
    public synchronized User addUser(String email, String password, String firstname, String lastname) {
        User user = new User();
        user.id = newId();
        user.email = email;
        user.password = password;
        user.firstname = firstname;
        user.lastname = lastname;
        user.usertag = (firstname + "-" + lastname).toLowerCase();
        users.put(email.toLowerCase(), user);
        return user;
    }

    /** Opens a session for the user and returns its id. */
    public synchronized String openSession(User user) {
        String sid = UUID.randomUUID().toString().replace("-", "");
        sessions.put(sid, user);
        return sid;
    }

    private void serve(HttpExchange exchange) throws IOException {
        Reply reply;
        try {
            reply = dispatch(exchange);
        } catch (Exception e) {
            e.printStackTrace();
            reply = new Reply(500, String.valueOf(e));
        }
        exchange.getResponseHeaders().set("Content-Type", reply.type);
        exchange.sendResponseHeaders(reply.code, reply.body.length == 0 ? -1 : reply.body.length);
        if (reply.body.length > 0) {
            OutputStream out = exchange.getResponseBody();
            out.write(reply.body);
            out.close();
        }
        exchange.close();
    }

    private Reply dispatch(HttpExchange exchange) throws Exception {
        String method = exchange.getRequestMethod();
        String fullPath = exchange.getRequestURI().getPath();
        String rawQuery = exchange.getRequestURI().getRawQuery();
        byte[] body = readAll(exchange.getRequestBody());
        synchronized (this) {
            log.add(method + " " + fullPath + (rawQuery == null ? "" : "?" + decode(rawQuery)));
        }
        boolean api = fullPath.startsWith("/api/");
        if (!api && files.containsKey(fullPath)) {
            return new Reply(200, files.get(fullPath), "application/octet-stream");
        }
        if (api && forcedCode != 0) {
            return new Reply(forcedCode, "");
        }
        // Paths of the other servers on this machine (address search...) are matched whole, from "/".
        String path = api ? fullPath.substring("/api/".length()) : fullPath;
        String cookie = exchange.getRequestHeaders().getFirst("Cookie");
        User user = userOf(cookie);
        if (api && user == null && cookie != null && cookie.contains("sid=")) {
            return new Reply(401, "Session expirée");
        }
        for (Route route : routes) {
            Matcher matcher = route.pattern.matcher(path);
            if (route.method.equals(method) && matcher.matches()) {
                if (route.needsSession && user == null) {
                    return new Reply(401, "Session expirée");
                }
                return route.handler.handle(new Call(method, path, rawQuery, matcher, user, body));
            }
        }
        return new Reply(404, "Inconnu : " + method + " " + path);
    }

    private synchronized User userOf(String cookie) {
        if (cookie == null) {
            return null;
        }
        for (String part : cookie.split(";")) {
            String[] pair = part.trim().split("=", 2);
            if (pair.length == 2 && pair[0].equals("sid")) {
                return sessions.get(pair[1]);
            }
        }
        return null;
    }

    /** The time now, in the form the app reads server dates (DateUtils.DATE_INPUT_FORMAT). */
    public static String now() {
        return new java.text.SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZZZZ", java.util.Locale.FRENCH).format(new java.util.Date());
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            bytes.write(buffer, 0, n);
        }
        return bytes.toByteArray();
    }

    static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (Exception e) {
            return s;
        }
    }
}
