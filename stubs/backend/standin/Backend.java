/*
 * Stand-in for iMergency's PHP backend, which can't be had here.
 *
 * A small HTTP server (the JDK's com.sun.net.httpserver) that answers the paths the app calls with
 * the JSON field names the app's code reads. State lives in memory and is lost when it stops. The
 * data that staff would enter on the office web portal (barangays, hotlines, announcements, tips,
 * resident accounts) is read at start from stubs/backend/seed.json (or -Dstandin.seed=<path>).
 * Mail is not sent: codes that would have been e-mailed go to a mailbox that tests read with
 * lastCode(email). Push delivery is not done either; tokens are only kept.
 *
 * Sessions are a PHPSESSID cookie with Path=/ and no Domain, so the app's host-less cookie jar
 * sends it to every placeholder host it calls.
 *
 * Tests: Backend b = Backend.start(0); ... b.origin() ... b.stop();
 * By hand:  java -cp <classes>:<org.json> standin.Backend [port]   (default 8089)
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class Backend {

    /** One endpoint: gets the parsed call, returns the JSON reply (status set on the call). */
    interface Endpoint {
        JSONObject handle(Call call) throws Exception;
    }

    private record Route(String method, boolean signedIn, Endpoint endpoint) {}

    /** Path roots, each mapped to the key its endpoints are registered under. */
    private static final String[][] ROOTS = {
            {"/imergency-web/public/api/", "api"},
            {"/imergency-web/public/user/", "api"},   // same endpoints as api/, keyed by file name
            {"/app-web/public/api/office/", "office"},
            {"/app-web/public/official/", "official"},
    };
    static final String UPLOADS = "/web/public/uploads/";
    /** The pages the registration review links to (ReviewFragments' Terms and Privacy). */
    private static final Map<String, String> PAGES = Map.of(
            "/web/public/terms.php", page("Terms of Service", "iMergency is for reporting real emergencies in Balete,"
                    + " Batangas. Give true reports and details; false reports and misuse of SOS may suspend your account."),
            "/web/public/privacy.php", page("Privacy Policy", "Your name, contact, address, ID and the needs you declare"
                    + " go to your barangay and the municipal offices only to check your account and respond to you."));

    final Store store;
    private final HttpServer server;
    private final ExecutorService pool;
    private final Map<String, Route> routes = new HashMap<>();
    private final Map<String, Integer> sessions = new HashMap<>();   // PHPSESSID -> account id
    private final SecureRandom random = new SecureRandom();
    final Object lock = new Object();                               // one request or test hook at a time
    private final NewsApi news;                                     // announcements and chat

    // Test-visible state
    private final Map<String, String> mailbox = new HashMap<>();     // e-mail (lower case) -> last code
    private final List<String> crashReports = new ArrayList<>();
    boolean maintenanceOn;
    String maintenanceMessage = "";

    private Backend(int port) throws IOException {
        store = Store.load();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        pool = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "standin-backend");
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(pool);
        server.createContext("/", this::serve);
        PublicApi.register(this);
        AccountApi.register(this);
        AppLockApi.register(this);
        HomeApi.register(this);
        OfficeDeskApi.register(this);
        CaseDeskApi.register(this);
        RegisterApi.register(this);
        TipsApi.register(this);
        SettingsApi.register(this);
        CallsApi.register(this);
        ReportApi.register(this);
        DetailApi.register(this);
        news = NewsApi.register(this);
    }

    public static Backend start(int port) {
        try {
            Backend b = new Backend(port);
            b.server.start();
            return b;
        } catch (IOException e) {
            throw new IllegalStateException("stand-in backend could not start: " + e.getMessage(), e);
        }
    }

    public String origin() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
        pool.shutdownNow();
    }

    public static void main(String[] args) throws InterruptedException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8089;
        Backend b = start(port);
        System.out.println("iMergency stand-in backend at " + b.origin());
        new CountDownLatch(1).await();
    }

    // ---- Test hooks ----

    /** The last code "e-mailed" to this address, or null. */
    public String lastCode(String email) {
        synchronized (lock) {
            return mailbox.get(email.trim().toLowerCase());
        }
    }

    public void setMaintenance(boolean on, String message) {
        synchronized (lock) {
            maintenanceOn = on;
            maintenanceMessage = message == null ? "" : message;
        }
    }

    /** Office staff answer a resident's chat (roster id: office, or barangay id) on the portal: the message id. */
    public int officeReply(String email, String rosterId, String staffName, String body, byte[] jpegOrNull) {
        synchronized (lock) {
            return news.officeReply(email, rosterId, staffName, body, jpegOrNull);
        }
    }

    /** Office staff are typing in that chat (shown to the resident for a few seconds). */
    public void officeTyping(String email, String rosterId, String staffName) {
        synchronized (lock) {
            news.officeTyping(email, rosterId, staffName);
        }
    }

    /** Whether the resident's typing signal reached the office in the last few seconds. */
    public boolean residentTyping(String email, String rosterId) {
        synchronized (lock) {
            return news.residentTyping(email, rosterId);
        }
    }

    /** The barangay sets an account's status on the portal (Verified, Suspended, Declined, Removed...). */
    public void setAccountStatus(String email, String status) {
        synchronized (lock) {
            store.accountByEmail(email).status = status;
        }
    }

    /** Bodies received at crash_report.php, oldest first. */
    public List<String> crashReports() {
        synchronized (lock) {
            return Collections.unmodifiableList(new ArrayList<>(crashReports));
        }
    }

    // ---- For the endpoint files (called under the lock) ----

    /** Registers an endpoint; root is "api", "office" or "official". */
    void on(String root, String file, String method, boolean signedIn, Endpoint endpoint) {
        routes.put(root + "/" + file, new Route(method, signedIn, endpoint));
    }

    void mail(String email, String code) {
        mailbox.put(email.trim().toLowerCase(), code);
    }

    void addCrashReport(String body) {
        crashReports.add(body);
    }

    /** Starts a session for the account: sets the cookie on the reply. */
    void signIn(Call call, int accountId) {
        byte[] b = new byte[16];
        random.nextBytes(b);
        StringBuilder id = new StringBuilder();
        for (byte x : b) id.append(String.format("%02x", x));
        sessions.put(id.toString(), accountId);
        call.setCookies.add("PHPSESSID=" + id + "; Path=/; HttpOnly");
    }

    void signOut(Call call) {
        if (call.sessionId != null) sessions.remove(call.sessionId);
        call.setCookies.add("PHPSESSID=deleted; Path=/; Max-Age=0");
    }

    /** Where an upload stored under this name is served. */
    String uploadUrl(String name) {
        return origin() + UPLOADS + name;
    }

    String randomDigits(int n) {
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < n; i++) s.append(random.nextInt(10));
        return s.toString();
    }

    // ---- Serving ----

    private void serve(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            if (path.startsWith(UPLOADS) && "GET".equals(ex.getRequestMethod())) {
                serveUpload(ex, path.substring(UPLOADS.length()));
                return;
            }
            if (PAGES.containsKey(path)) {
                sendBytes(ex, "text/html; charset=utf-8", PAGES.get(path).getBytes(StandardCharsets.UTF_8));
                return;
            }
            String key = null;
            for (String[] root : ROOTS) {
                if (path.startsWith(root[0])) {
                    key = root[1] + "/" + path.substring(root[0].length());
                    break;
                }
            }
            Route route = key == null ? null : routes.get(key);
            if (route == null) {
                send(ex, 404, List.of(), error("No such endpoint: " + path));
                return;
            }
            if (route.method != null && !route.method.equals(ex.getRequestMethod())) {
                send(ex, 405, List.of(), error("Use " + route.method + " for " + path));
                return;
            }
            Call call;
            try {
                call = Call.parse(ex);
            } catch (IllegalArgumentException bad) {
                send(ex, 400, List.of(), error(bad.getMessage()));
                return;
            }
            JSONObject reply;
            synchronized (lock) {
                Integer accountId = call.sessionId == null ? null : sessions.get(call.sessionId);
                call.account = accountId == null ? null : store.account(accountId);
                if (route.signedIn && call.account == null) {
                    call.status = 401;
                    reply = error("Not signed in");
                } else {
                    reply = route.endpoint.handle(call);
                }
            }
            send(ex, call.status, call.setCookies, reply);
        } catch (Exception e) {
            e.printStackTrace();
            send(ex, 500, List.of(), error("Server error: " + e));
        } finally {
            ex.close();
        }
    }

    private void serveUpload(HttpExchange ex, String name) throws IOException {
        Store.Upload file;
        synchronized (lock) {
            file = store.uploads.get(name);
        }
        if (file == null) {
            send(ex, 404, List.of(), error("No such file: " + name));
            return;
        }
        sendBytes(ex, file.contentType(), file.bytes());
    }

    private static void sendBytes(HttpExchange ex, String contentType, byte[] bytes) throws IOException {
        ex.getResponseHeaders().set("Content-Type", contentType);
        ex.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static String page(String title, String text) {
        return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + title + " · iMergency</title></head>"
                + "<body><h1>" + title + "</h1><p>" + text + "</p></body></html>";
    }

    private static void send(HttpExchange ex, int status, List<String> cookies, JSONObject body)
            throws IOException {
        byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        for (String c : cookies) ex.getResponseHeaders().add("Set-Cookie", c);
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    static JSONObject error(String message) {
        return json("success", false, "error", message);
    }

    /** A JSON object from key/value pairs; a null value becomes JSON null. */
    static JSONObject json(Object... keyValues) {
        JSONObject o = new JSONObject();
        try {
            for (int i = 0; i < keyValues.length; i += 2) {
                Object v = keyValues[i + 1];
                o.put((String) keyValues[i], v == null ? JSONObject.NULL : v);
            }
        } catch (org.json.JSONException e) {
            throw new IllegalArgumentException(e);
        }
        return o;
    }

    /** A whole number from a parameter (a decimal is rounded); 0 when missing or not a number. */
    static int number(String s) {
        try {
            return s == null ? 0 : (int) Math.round(Double.parseDouble(s.trim()));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** A decimal from a parameter, or null when missing or not a number. */
    static Double decimal(String s) {
        try {
            return s == null ? null : Double.valueOf(s.trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
