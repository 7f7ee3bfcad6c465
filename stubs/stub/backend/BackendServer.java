// Stand-in for the app's backend server, used by tests and runs: a small HTTP server on 127.0.0.1
// that answers the app's API calls from the data files in a data directory (stubs/backend-data).
// By default nothing is paid for: purchases answer "unverified" and entitlements are empty until a
// test's own call grants them (grantEntitlement, grantSubscription, acceptPurchases). A path under
// /gzip answers as the same path without it, gzip-compressed (Content-Encoding: gzip).
package stub.backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPOutputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class BackendServer {

    /**
     * One call to /ame/v1/purchase/record or /restore as the client sent it: kind ("record" or
     * "restore"), the decoded form fields (UDID, BillingData, IssueID, UserID, ProductID,
     * ReceiptType, StoreType), the Authorization header (or null) and the status answered.
     */
    public static final class PurchaseCall {
        public final String kind;
        public final Map<String, String> form;
        public final String authorization;
        public final String status;

        PurchaseCall(String kind, Map<String, String> form, String authorization, String status) {
            this.kind = kind;
            this.form = Collections.unmodifiableMap(new LinkedHashMap<>(form));
            this.authorization = authorization;
            this.status = status;
        }

        @Override public String toString() { return kind + " " + form + " -> " + status; }
    }

    /** v1 = tablet list, v2/mobile = phone list; group 2 is set for the authenticated (POST) form. */
    private static final Pattern ISSUES = Pattern.compile("/amm/(?:v1|v2/(mobile))/(auth-)?issues");
    private static final Pattern ISSUE = Pattern.compile("/amm/v1/(?:auth-)?issues/([^/]+)");
    private static final Pattern ADS = Pattern.compile("/ads/([^/]+)");
    private static final Pattern BANNERS = Pattern.compile("/amm/v1/storefront/banners/(mobile|tablet)");
    private static final Pattern ENTITLEMENTS = Pattern.compile("/entitlements/([^/]+)");
    private static final Pattern PURCHASE = Pattern.compile("/ame/v1/purchase/(record|restore)");

    private final HttpServer server;
    private final ExecutorService executor;
    private final Catalogue catalogue;
    private final Feeds feeds;
    private final String url;

    private final Map<String, Set<String>> entitlements = new LinkedHashMap<>();
    private final Set<String> subscribers = new LinkedHashSet<>();
    private final List<PurchaseCall> purchases = new ArrayList<>();
    private final List<String> requests = new ArrayList<>();
    private final Map<String, String> pushTokens = new LinkedHashMap<>();
    // The endpoints of the account, social and payment jobs, asked in turn before the others.
    private final List<Endpoints> endpoints = new ArrayList<>();
    private final AccountEndpoints accounts;
    private final BillingEndpoints billing;
    private volatile boolean acceptPurchases;

    private BackendServer(File dataDir, int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        url = "http://127.0.0.1:" + server.getAddress().getPort();
        feeds = new Feeds(dataDir, url);
        catalogue = new Catalogue(feeds);
        endpoints.add(accounts = new AccountEndpoints());
        endpoints.add(billing = new BillingEndpoints(this, dataDir));
        executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "backend-stub");
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(executor);
        server.createContext("/", this::handle);
        server.start();
    }

    /** Starts a server on a free port of 127.0.0.1 that answers from the files in dataDir. */
    public static BackendServer start(File dataDir) {
        return start(dataDir, 0);
    }

    /** Starts a server on the given port of 127.0.0.1 (0 = any free port). */
    public static BackendServer start(File dataDir, int port) {
        if (!new File(dataDir, "issues.json").isFile())
            throw new IllegalArgumentException("no issues.json in " + dataDir.getAbsolutePath());
        try {
            return new BackendServer(dataDir, port);
        } catch (IOException e) {
            throw new IllegalStateException("cannot start the backend stub", e);
        }
    }

    /** e.g. "http://127.0.0.1:12345", without a trailing slash. */
    public String url() {
        return url;
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    // ---- test hooks: what a store or payment gateway would confirm ----

    /** Grants an issue to a device id (entitlements path, purchase UDID) or a user id (UserID). */
    public synchronized void grantEntitlement(String deviceOrUserId, String issueId) {
        entitlements.computeIfAbsent(deviceOrUserId, k -> new LinkedHashSet<>()).add(issueId);
    }

    /** Makes the authenticated issue list answer is_subcriber=true for this UDID. */
    public synchronized void grantSubscription(String deviceOrUserId) {
        subscribers.add(deviceOrUserId);
    }

    /**
     * With true, purchase records and restores are checked against the catalogue, and one that
     * names an issue's product grants that issue (see purchase). Default false: every purchase
     * answers "unverified".
     */
    public void acceptPurchases(boolean accept) {
        acceptPurchases = accept;
    }

    /** Clears grants, subscriptions, recorded purchases and the request log. */
    public synchronized void reset() {
        entitlements.clear();
        subscribers.clear();
        purchases.clear();
        requests.clear();
        acceptPurchases = false;
        billing.reset();
    }

    /** The account and Twitter endpoints, with their test hooks. */
    public AccountEndpoints accounts() {
        return accounts;
    }

    /** The payment endpoints, with their test hooks. */
    public BillingEndpoints billing() {
        return billing;
    }

    // ---- record readers ----

    /** The purchase calls received so far, in order. */
    public synchronized List<PurchaseCall> purchases() {
        return new ArrayList<>(purchases);
    }

    /** The push token registered for a device, or null. */
    public synchronized String pushTokenOf(String deviceId) {
        return pushTokens.get(deviceId);
    }

    /** Adds endpoints that are asked before the built-in ones. */
    public synchronized void addEndpoints(Endpoints more) {
        endpoints.add(more);
    }

    /** "METHOD /path?query" of every request received so far, in order. */
    public synchronized List<String> requests() {
        return new ArrayList<>(requests);
    }

    /** The issue ids granted to any of the given device or user ids, in grant order. */
    public synchronized List<String> entitlementsOf(String... ids) {
        Set<String> out = new LinkedHashSet<>();
        for (String id : ids)
            if (id != null && entitlements.containsKey(id))
                out.addAll(entitlements.get(id));
        return new ArrayList<>(out);
    }

    // ---- HTTP ----

    private void handle(HttpExchange ex) throws IOException {
        try {
            String method = ex.getRequestMethod();
            // A path under /gzip answers as the path without it, with a gzip body (see send).
            String path = ex.getRequestURI().getPath().replaceFirst("^/gzip/", "/");
            String query = ex.getRequestURI().getRawQuery();
            synchronized (this) {
                requests.add(method + " " + path + (query == null ? "" : "?" + query));
            }
            // The client may label a form body "x-zip"; it is always read as urlencoded.
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            Map<String, String> form = parseForm(body);
            Map<String, String> params = parseForm(query);
            for (Endpoints endpoints : this.endpoints) {
                Endpoints.Answer answer = endpoints.answer(method, path, params, form, body, ex.getRequestHeaders());
                if (answer != null) {
                    send(ex, answer.status, "application/json; charset=utf-8", answer.body.getBytes(StandardCharsets.UTF_8));
                    return;
                }
            }
            route(ex, method, path, params, form);
        } catch (RuntimeException | JSONException e) {
            // A broken data file or a bug: the client sees a 500 (its ServerError).
            send(ex, 500, "text/plain; charset=utf-8", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        } finally {
            ex.close();
        }
    }

    private void route(HttpExchange ex, String method, String path, Map<String, String> params,
            Map<String, String> form) throws IOException, JSONException {
        boolean get = method.equals("GET");
        boolean post = method.equals("POST");
        Matcher m;
        if (get && (m = ISSUES.matcher(path)).matches() && m.group(2) == null) {
            sendJson(ex, 200, catalogue.issueList(m.group(1) == null ? "tablet" : "mobile", false));
        } else if (post && (m = ISSUES.matcher(path)).matches() && m.group(2) != null) {
            boolean subscriber;
            synchronized (this) {
                subscriber = subscribers.contains(form.get("UDID"));
            }
            sendJson(ex, 200, catalogue.issueList(m.group(1) == null ? "tablet" : "mobile", subscriber));
        } else if (get && (m = ISSUE.matcher(path)).matches()) {
            JSONObject issue = catalogue.issue(m.group(1));
            sendIssueJson(ex, m.group(1), issue == null ? null : new JSONObject().put("issue", issue));
        } else if (get && (m = ADS.matcher(path)).matches()) {
            sendIssueJson(ex, m.group(1), catalogue.ads(m.group(1)));
        } else if (get && (m = BANNERS.matcher(path)).matches()) {
            sendJson(ex, 200, catalogue.banners(m.group(1)));
        } else if ((get || post) && (m = ENTITLEMENTS.matcher(path)).matches()) {
            JSONArray issues = new JSONArray(entitlementsOf(m.group(1), form.get("UserID")));
            sendJson(ex, 200, new JSONObject().put("entitlements", new JSONObject().put("issues", issues)));
        } else if (post && (m = PURCHASE.matcher(path)).matches()) {
            sendJson(ex, 200, new JSONObject().put("status", purchase(m.group(1), form, ex)));
        } else if (post && path.equals("/gcm/register")) {
            synchronized (this) {
                pushTokens.put(form.get("device_id"), form.get("token"));
            }
            sendJson(ex, 200, new JSONObject().put("success", "true"));
        } else if (get && path.equals("/settings")) {
            sendJson(ex, 200, feeds.settings());
        } else if (get && path.equals("/rss")) {
            send(ex, 200, "application/rss+xml; charset=utf-8", feeds.rss().getBytes(StandardCharsets.UTF_8));
        } else if (get && path.equals("/search")) {
            sendJson(ex, 200, catalogue.search(params.get("keyword"), params.get("channel")));
        } else if (get && path.equals("/relatedapps")) {
            sendJson(ex, 200, catalogue.relatedApps());
        } else if (get && path.equals(Feeds.DESIGN_PACK_PATH)) {
            send(ex, 200, "application/zip", feeds.designPackZip());
        } else if (get && path.startsWith("/files/")) {
            File f = feeds.file(path.substring("/files/".length()));
            if (f == null)
                notFound(ex);
            else
                send(ex, 200, Feeds.contentType(f.getName()), Files.readAllBytes(f.toPath()));
        } else {
            notFound(ex);
        }
    }

    /**
     * A record or a restore: the issue sold under the BillingData's product (Google's productId or
     * Samsung's mItemId) goes to the UDID and to the user (a record's UserID, or the user of the
     * OAuth token). An unknown product, or a record whose IssueID isn't that issue, fails.
     */
    private String purchase(String kind, Map<String, String> form, HttpExchange ex) throws JSONException {
        String status;
        if (!acceptPurchases) {
            status = "unverified";
        } else {
            String issueId = catalogue.issueOfProduct(productOf(form.getOrDefault("BillingData", "")));
            String user = kind.equals("record") ? form.get("UserID")
                    : accounts.userOf(ex.getRequestHeaders().getFirst("Authorization"));
            if (issueId == null || (kind.equals("record") && !issueId.equals(form.get("IssueID")))) {
                status = "failed";
            } else {
                status = "success";
                for (String who : new String[] { form.get("UDID"), user })
                    if (who != null && !who.isEmpty())
                        grantEntitlement(who, issueId);
            }
        }
        synchronized (this) {
            purchases.add(new PurchaseCall(kind, form, ex.getRequestHeaders().getFirst("Authorization"), status));
        }
        return status;
    }

    /** The product a purchase's BillingData names (Google's productId, Samsung's mItemId), or null. */
    private static String productOf(String billingData) {
        try {
            JSONObject billing = new JSONObject(billingData);
            return billing.optString("productId", billing.optString("mItemId"));
        } catch (JSONException e) {
            return null;
        }
    }

    /** The answer about an issue, or 404 {"error":"issue not found"} (the parsers then give Failed/empty). */
    private static void sendIssueJson(HttpExchange ex, String id, JSONObject body) throws IOException, JSONException {
        sendJson(ex, body == null ? 404 : 200, body != null ? body : new JSONObject().put("error", "issue not found").put("id", id));
    }

    private static void notFound(HttpExchange ex) throws IOException, JSONException {
        sendJson(ex, 404, new JSONObject().put("error", "not found"));
    }

    private static void sendJson(HttpExchange ex, int code, JSONObject body) throws IOException {
        send(ex, code, "application/json; charset=utf-8", body.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        if (ex.getRequestURI().getPath().startsWith("/gzip/")) {
            ByteArrayOutputStream gzipped = new ByteArrayOutputStream();
            try (GZIPOutputStream out = new GZIPOutputStream(gzipped)) {
                out.write(body);
            }
            body = gzipped.toByteArray();
            ex.getResponseHeaders().set("Content-Encoding", "gzip");
        }
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        if (body.length > 0)
            ex.getResponseBody().write(body);
    }

    /** Decodes "a=x+y&b=%41&" into an ordered map; null or "" gives an empty map. */
    static Map<String, String> parseForm(String s) {
        Map<String, String> out = new LinkedHashMap<>();
        if (s == null || s.isEmpty())
            return out;
        for (String pair : s.split("&")) {
            if (pair.isEmpty())
                continue;
            int i = pair.indexOf('=');
            String k = i < 0 ? pair : pair.substring(0, i);
            String v = i < 0 ? "" : pair.substring(i + 1);
            out.put(decode(k), decode(v));
        }
        return out;
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return s; // not urlencoded after all: keep it as sent
        }
    }

    /** Runs the server alone: args[0] = port (default 0), args[1] = data dir (default stubs/backend-data). */
    public static void main(String[] args) throws InterruptedException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 0;
        File dir = new File(args.length > 1 ? args[1] : "stubs/backend-data");
        BackendServer s = start(dir, port);
        System.out.println(s.url());
        Thread.currentThread().join();
    }
}
