// Part of the stand-in for the app's backend server (see BackendServer): the card-payment store of
// storeType 3 and its payment gateway. It lists issue and subscription prices, keeps the payment
// customers, hands out the gateway's client token, tokenizes cards as the gateway does (the client
// token points the payment SDK at /client_api on this server) and runs transactions. Every
// transaction is declined until a test's own call (acceptTransactions) lets them through; a paid one
// grants its issues to the paying device through the server's entitlements.
package stub.backend;

import com.sun.net.httpserver.Headers;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class BillingEndpoints implements Endpoints {

    /** One call to the transaction endpoint: its JSON body as sent and the HTTP status answered. */
    public static final class TransactionCall {
        public final String body;
        public final int status;

        TransactionCall(String body, int status) {
            this.body = body;
            this.status = status;
        }

        @Override public String toString() { return body + " -> " + status; }
    }

    /** An issue's price when issues.json gives none and no test set one. */
    public static final double DEFAULT_ISSUE_PRICE = 2.99;
    public static final String CURRENCY_SYMBOL = "$";

    private static final Pattern PRODUCTS = Pattern.compile("/api/v1/tenants/([^/]+)/product");
    private static final Pattern CUSTOMER = Pattern.compile("/api/v1/tenants/([^/]+)/customers/([^/]+)");
    private static final Pattern CANCEL_TRIAL = Pattern.compile(
            "/api/v1/tenants/([^/]+)/customers/([^/]+)/subscriptions/([^/]+)/cancelFreeTrial");
    private static final String TOKEN = "/braintree/token";
    private static final String TRANSACTIONS = "/braintree/transactions";
    private static final String GATEWAY = "/client_api";
    private static final String TOKENIZE = GATEWAY + "/v1/payment_methods/credit_cards";
    private static final Pattern AM_API = Pattern.compile("(\\w+)=\"([^\"]*)\"");

    /** A subscription on sale. */
    private static final class Plan {
        final String code;
        final String durationText;
        final String description;
        final double price;
        final int months;

        Plan(String code, String durationText, String description, double price, int months) {
            this.code = code;
            this.durationText = durationText;
            this.description = description;
            this.price = price;
            this.months = months;
        }
    }

    /** A card as the gateway keeps it. */
    private static final class Card {
        final String type;
        final String maskedNumber;
        final String month;
        final String year;

        Card(String type, String maskedNumber, String month, String year) {
            this.type = type;
            this.maskedNumber = maskedNumber;
            this.month = month;
            this.year = year;
        }
    }

    /** A payment customer: name, card on file, subscriptions and free trials (in the API's JSON form). */
    private static final class Customer {
        String firstName = "";
        String lastName = "";
        String email = "";
        Card card;
        final JSONArray subscriptions = new JSONArray();
        final JSONArray freeTrials = new JSONArray();
    }

    private final BackendServer server;
    private final Feeds feeds;
    private final String fingerprint = UUID.randomUUID().toString();

    private final Map<String, Double> prices = new LinkedHashMap<>();
    private final Map<String, Plan> plans = new LinkedHashMap<>();
    private final Map<String, Customer> customers = new LinkedHashMap<>();
    /** Nonces the gateway handed out and not yet used, with their cards. */
    private final Map<String, Card> nonces = new LinkedHashMap<>();
    private final List<TransactionCall> transactions = new ArrayList<>();
    private boolean acceptTransactions;
    private int subscriptionCount;

    /** server: whose entitlements a paid transaction grants; dataDir: the issues.json it prices. */
    public BillingEndpoints(BackendServer server, File dataDir) {
        this.server = server;
        this.feeds = new Feeds(dataDir, server.url());
    }

    // ---- test hooks: what the payment gateway would confirm ----

    /**
     * With true, transactions with a card go through: they are answered 201 and grant their issues
     * and subscriptions. Default false: every transaction is declined (400 with the error JSON).
     */
    public synchronized void acceptTransactions(boolean accept) {
        acceptTransactions = accept;
    }

    /** Sets the price of an issue or subscription product. */
    public synchronized void setPrice(String productCode, double price) {
        prices.put(productCode, price);
    }

    /** Puts a subscription on sale, of the given number of months. */
    public synchronized void addSubscription(String productCode, String durationText, String description,
            double price, int months) {
        plans.put(productCode, new Plan(productCode, durationText, description, price, months));
    }

    /** Adds a customer with a card on file (a 12-19 digit number, month 01-12, four-digit year). */
    public synchronized void addCustomer(String customerId, String firstName, String lastName, String email,
            String cardNumber, String month, String year) {
        Customer c = customer(customerId);
        c.firstName = firstName;
        c.lastName = lastName;
        c.email = email;
        c.card = card(cardNumber, month, year);
        if (c.card == null)
            throw new IllegalArgumentException("not a valid card: " + cardNumber + " " + month + "/" + year);
    }

    /** Gives a customer a running free trial of a subscription on sale, under the given id. */
    public synchronized void addFreeTrial(String customerId, String trialId, String productCode) {
        try {
            customer(customerId).freeTrials.put(subscription(trialId, 1, plans.get(productCode)));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Forgets prices, subscriptions on sale, customers, nonces and transactions, and declines again. */
    public synchronized void reset() {
        prices.clear();
        plans.clear();
        customers.clear();
        nonces.clear();
        transactions.clear();
        acceptTransactions = false;
        subscriptionCount = 0;
    }

    // ---- record readers ----

    /** The transaction calls received so far, in order. */
    public synchronized List<TransactionCall> transactions() {
        return new ArrayList<>(transactions);
    }

    /** The customer ids known, in order. */
    public synchronized List<String> customerIds() {
        return new ArrayList<>(customers.keySet());
    }

    /** The client token the gateway hands out (base64 JSON): its clientApiUrl is /client_api here. */
    public String clientToken() {
        try {
            JSONObject token = new JSONObject()
                    .put("clientApiUrl", server.url() + GATEWAY)
                    .put("authorizationFingerprint", fingerprint)
                    .put("challenges", new JSONArray().put("cvv"))
                    .put("paypalEnabled", false)
                    .put("threeDSecureEnabled", false)
                    .put("merchantId", "stub-merchant")
                    .put("analytics", new JSONObject());
            return Base64.getEncoder().encodeToString(token.toString().getBytes(StandardCharsets.UTF_8));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    // ---- HTTP ----

    @Override
    public synchronized Answer answer(String method, String path, Map<String, String> query, Map<String, String> form,
            String body, Headers headers) {
        try {
            Matcher m;
            if (method.equals("GET") && (m = PRODUCTS.matcher(path)).matches()) {
                return products(query.get("type"));
            } else if (method.equals("POST") && path.equals(TOKENIZE)) {
                return tokenize(body);
            } else if (method.equals("GET") && path.equals(TOKEN)) {
                return authorized(headers, null) ? new Answer(200, clientToken()) : unauthorized();
            } else if (method.equals("POST") && path.equals(TRANSACTIONS)) {
                return authorized(headers, null) ? transaction(body) : unauthorized();
            } else if (method.equals("POST") && (m = CANCEL_TRIAL.matcher(path)).matches()) {
                return authorized(headers, m.group(1)) ? cancelFreeTrial(m.group(2), m.group(3)) : unauthorized();
            } else if (method.equals("GET") && (m = CUSTOMER.matcher(path)).matches()) {
                if (!authorized(headers, m.group(1)))
                    return unauthorized();
                Customer c = customers.get(m.group(2));
                return c == null ? notFound("customer not found") : new Answer(200, customerJson(c).toString());
            } else if (method.equals("PUT") && (m = CUSTOMER.matcher(path)).matches()) {
                return authorized(headers, m.group(1)) ? updateCustomer(m.group(2), body) : unauthorized();
            }
            return null;
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The am-api header must name a user, and the tenant of the path when there is one. */
    private static boolean authorized(Headers headers, String tenant) {
        String amApi = headers.getFirst("am-api");
        if (amApi == null || !amApi.startsWith("UsernameToken "))
            return false;
        Map<String, String> fields = new LinkedHashMap<>();
        Matcher m = AM_API.matcher(amApi);
        while (m.find())
            fields.put(m.group(1), m.group(2));
        String user = fields.get("Username");
        if (user == null || user.isEmpty() || user.equals("null"))
            return false;
        return tenant == null || tenant.equals(fields.get("TenantID"));
    }

    private static Answer unauthorized() throws JSONException {
        return new Answer(401, new JSONObject().put("error", "unauthorized").toString());
    }

    private static Answer notFound(String what) throws JSONException {
        return new Answer(404, new JSONObject().put("error", what).toString());
    }

    /** The 400 answer the app shows: a title and one message under an errors key. */
    private static Answer error(String title, String key, String message) throws JSONException {
        return new Answer(400, new JSONObject().put("title", title)
                .put("errors", new JSONObject().put(key, message)).toString());
    }

    /** type 0: the issues that have a product id; type 1: the subscriptions on sale. */
    private Answer products(String type) throws JSONException {
        JSONArray out = new JSONArray();
        if ("0".equals(type)) {
            JSONArray issues = feeds.load("issues.json").getJSONArray("issues");
            for (int i = 0; i < issues.length(); i++) {
                JSONObject issue = issues.getJSONObject(i);
                String code = issue.optString("product_id");
                if (code.isEmpty())
                    continue;
                out.put(new JSONObject().put("product_code", code).put("name", issue.getString("issue_name"))
                        .put("desciption", issue.optString("detail"))
                        .put("price", priceOf(code, issue.optDouble("price", DEFAULT_ISSUE_PRICE)))
                        .put("currency_symbol", CURRENCY_SYMBOL));
            }
        } else if ("1".equals(type)) {
            for (Plan p : plans.values())
                out.put(new JSONObject().put("product_code", p.code).put("name", p.durationText)
                        .put("duration_text", p.durationText).put("desciption", p.description)
                        .put("price", priceOf(p.code, p.price)).put("currency_symbol", CURRENCY_SYMBOL));
        } else {
            return new Answer(400, new JSONObject().put("error", "unknown product type").toString());
        }
        return new Answer(200, new JSONObject().put("products", out).toString());
    }

    private double priceOf(String code, double fallback) {
        Double set = prices.get(code);
        return set != null ? set : fallback;
    }

    /** The issue id sold under a product code, or null. */
    private String issueOf(String code) throws JSONException {
        JSONArray issues = feeds.load("issues.json").getJSONArray("issues");
        for (int i = 0; i < issues.length(); i++)
            if (code.equals(issues.getJSONObject(i).optString("product_id")))
                return issues.getJSONObject(i).getString("id");
        return null;
    }

    // ---- gateway ----

    /**
     * Tokenizes a card as the gateway does for the payment SDK: a card whose number passes the Luhn
     * check, with a CVV and a date not past, gets a nonce (201); any other is refused (422).
     */
    private Answer tokenize(String body) throws JSONException {
        JSONObject request = new JSONObject(body);
        if (!fingerprint.equals(request.optString("authorizationFingerprint")))
            return new Answer(401, new JSONObject().put("error", new JSONObject().put("message", "Authentication failed")).toString());
        JSONObject form = request.optJSONObject("creditCard");
        Card card = form == null ? null : card(form.optString("number"), form.optString("expirationMonth"),
                form.optString("expirationYear"));
        String cvv = form == null ? "" : form.optString("cvv");
        if (card == null || !cvv.matches("\\d{3,4}")) {
            String field = card == null ? "number" : "cvv";
            return new Answer(422, new JSONObject()
                    .put("error", new JSONObject().put("message", "Credit card is invalid"))
                    .put("fieldErrors", new JSONArray().put(new JSONObject().put("field", "creditCard")
                            .put("fieldErrors", new JSONArray().put(new JSONObject().put("field", field)
                                    .put("message", "Credit card " + field + " is invalid")))))
                    .toString());
        }
        String nonce = UUID.randomUUID().toString();
        nonces.put(nonce, card);
        String lastTwo = card.maskedNumber.substring(card.maskedNumber.length() - 2);
        JSONObject created = new JSONObject().put("nonce", nonce).put("description", "ending in " + lastTwo)
                .put("type", "CreditCard")
                .put("details", new JSONObject().put("cardType", card.type).put("lastTwo", lastTwo));
        return new Answer(201, new JSONObject().put("creditCards", new JSONArray().put(created)).toString());
    }

    /** A valid card, or null: Luhn-checked number, month 1-12, two- or four-digit year not past. */
    private static Card card(String number, String month, String year) {
        if (number == null || !number.matches("\\d{12,19}") || !luhn(number))
            return null;
        if (month == null || !month.matches("\\d{1,2}") || year == null || !year.matches("\\d{2}|\\d{4}"))
            return null;
        int m = Integer.parseInt(month);
        int y = Integer.parseInt(year) + (year.length() == 2 ? 2000 : 0);
        Calendar now = Calendar.getInstance();
        int thisYear = now.get(Calendar.YEAR);
        if (m < 1 || m > 12 || y < thisYear || (y == thisYear && m < now.get(Calendar.MONTH) + 1))
            return null;
        String masked = number.substring(0, 6) + "*".repeat(number.length() - 10) + number.substring(number.length() - 4);
        return new Card(cardType(number), masked, String.format("%02d", m), String.valueOf(y));
    }

    private static boolean luhn(String number) {
        int sum = 0;
        for (int i = 0; i < number.length(); i++) {
            int d = number.charAt(number.length() - 1 - i) - '0';
            if (i % 2 == 1) {
                d *= 2;
                if (d > 9)
                    d -= 9;
            }
            sum += d;
        }
        return sum % 10 == 0;
    }

    private static String cardType(String number) {
        if (number.startsWith("4"))
            return "Visa";
        if (number.matches("5[1-5].*|2[2-7].*"))
            return "MasterCard";
        if (number.matches("3[47].*"))
            return "American Express";
        if (number.matches("6011.*|65.*"))
            return "Discover";
        return "Unknown";
    }

    // ---- customers and transactions ----

    private Customer customer(String id) {
        return customers.computeIfAbsent(id, k -> new Customer());
    }

    /** {firstname, lastname, payment_method (when a card is on file), customersubscriptions, customerfreetrials} */
    private static JSONObject customerJson(Customer c) throws JSONException {
        JSONObject out = new JSONObject().put("firstname", c.firstName).put("lastname", c.lastName)
                .put("email", c.email);
        if (c.card != null)
            out.put("payment_method", new JSONObject().put("cardType", c.card.type)
                    .put("cardNumber", c.card.maskedNumber).put("expirationMonth", c.card.month)
                    .put("expirationYear", c.card.year));
        return out.put("customersubscriptions", c.subscriptions).put("customerfreetrials", c.freeTrials);
    }

    /** Saves the name and, for a nonce the gateway handed out, the card; creates the customer if new. */
    private Answer updateCustomer(String customerId, String body) throws JSONException {
        JSONObject request = new JSONObject(body);
        String nonce = request.optString("payment_method_nonce");
        Card card = nonces.remove(nonce);
        if (card == null)
            return error("Card not saved", "creditCard", "The card could not be verified.");
        Customer c = customer(customerId);
        c.firstName = request.optString("firstname");
        c.lastName = request.optString("lastname");
        c.email = request.optString("email");
        c.card = card;
        return new Answer(200, customerJson(c).toString());
    }

    /**
     * Charges the card of the nonce, or the customer's card on file when the nonce is empty, for the
     * product codes. Declined unless acceptTransactions(true); a paid one saves a new card with the
     * customer, grants the issues to the device and adds the subscriptions.
     */
    private Answer transaction(String body) throws JSONException {
        JSONObject request = new JSONObject(body);
        Answer answer = charge(request);
        transactions.add(new TransactionCall(body, answer.status));
        return answer;
    }

    private Answer charge(JSONObject request) throws JSONException {
        String customerId = request.optString("accountID");
        String device = request.optString("devicenumber");
        String nonce = request.optString("payment_method_nonce");
        JSONArray codes = request.optJSONArray("productCodes");
        Customer known = customers.get(customerId);
        Card card = nonce.isEmpty() ? (known == null ? null : known.card) : nonces.get(nonce);
        if (card == null)
            return error("Payment failed", "creditCard", "No valid card was given.");
        if (codes == null || codes.length() == 0)
            return error("Payment failed", "transaction", "No product was given.");
        for (int i = 0; i < codes.length(); i++)
            if (issueOf(codes.getString(i)) == null && !plans.containsKey(codes.getString(i)))
                return error("Payment failed", "transaction", "Unknown product " + codes.getString(i) + ".");
        // A nonce is good for one transaction, paid or not.
        nonces.remove(nonce);
        if (!acceptTransactions)
            return error("Payment declined", "processor_declined", "The card was declined.");

        Customer c = customer(customerId);
        if (!nonce.isEmpty()) {
            c.firstName = request.optString("firstname");
            c.lastName = request.optString("lastname");
            c.email = request.optString("email");
            c.card = card;
        }
        for (int i = 0; i < codes.length(); i++) {
            String code = codes.getString(i);
            String issueId = issueOf(code);
            if (issueId != null) {
                server.grantEntitlement(device, issueId);
            } else {
                c.subscriptions.put(subscription("sub-" + (++subscriptionCount), 2, plans.get(code)));
                server.grantSubscription(device);
            }
        }
        return new Answer(201, new JSONObject().put("status", "success").toString());
    }

    /** A customer subscription or free trial in the API's form, starting today. */
    private JSONObject subscription(String id, int status, Plan plan) throws JSONException {
        if (plan == null)
            throw new IllegalArgumentException("no such subscription on sale");
        Calendar start = Calendar.getInstance();
        Calendar end = (Calendar) start.clone();
        end.add(Calendar.MONTH, plan.months);
        String from = String.format("%tF", start);
        String to = String.format("%tF", end);
        return new JSONObject().put("id", id).put("status", status).put("created", from)
                .put("start_date", from).put("end_date", to)
                .put("subscription", new JSONObject().put("id", plan.code).put("product_code", plan.code)
                        .put("name", plan.durationText).put("desciption", plan.description)
                        .put("duration_text", plan.durationText).put("currency", CURRENCY_SYMBOL)
                        .put("price", String.valueOf(priceOf(plan.code, plan.price)))
                        .put("period", String.valueOf(plan.months)).put("period_unit", "month")
                        .put("free_trial", "0").put("free_trial_unit", "day")
                        .put("free_trial_duration_text", "").put("productType", "1"));
    }

    /** Ends a customer's free trial (status 0) and answers the customer's subscriptions and trials. */
    private Answer cancelFreeTrial(String customerId, String trialId) throws JSONException {
        Customer c = customers.get(customerId);
        if (c == null)
            return notFound("customer not found");
        for (int i = 0; i < c.freeTrials.length(); i++) {
            JSONObject trial = c.freeTrials.getJSONObject(i);
            if (trial.getString("id").equals(trialId)) {
                trial.put("status", 0);
                return new Answer(200, new JSONObject().put("customersubscriptions", c.subscriptions)
                        .put("customerfreetrials", c.freeTrials).toString());
            }
        }
        return notFound("free trial not found");
    }
}
