package standin.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Stands in for the app's backend API (JSON over HTTP) and, through
 * {@link SipPeer}, for its SIP server. All state is in memory; rates, countries, currencies, plans,
 * DIDs and vouchers come from the data file (system property "midetor.data", default
 * "stubs/standin/server/data.json" relative to the working directory).
 * Every reply carries response_code ("200", ...); errors are a non-2xx status with {"error": "..."};
 * a missing or unknown token gives 401. Paths ignore repeated and trailing slashes.
 * Lists answer rows under "0", "1", ... or {"success": "No Record Found"}. Some of the calls:
 * <ul>
 * <li>object "cdrs" (body as object "payments"): rows {callstart, callednum, calltype (STANDARD,
 * DID = incoming), billseconds, notes, disposition, callerid "\"Name\" &lt;number&gt;"}.</li>
 * <li>plans action plan_list (plan_type "0" all, "1" purchased, "2" not purchased, "3" with
 * country_code): rows {plan_id, plan_name, country_code, plan_price, plan_description, plan_release,
 * image_path, purchase ("Purchase" when bought, else "Buy"), amount_with_tax, included_seconds,
 * used_seconds, expiry_date, flag_type, plan_type, billing_cycle, status}; action purchase {plan_id}
 * (paid from the balance, else 400 "Insufficient balance"); add_ons / usage {plan_id}: rows {id,
 * addon_name, addon_display_name, description, creation_date, allow_quantity, max_quantity,
 * unit_price, is_unlimited}.</li>
 * <li>did action available_list / purchased_list: rows {id, country_id, number, connectcost,
 * monthlycost, cost, setup, extensions, call_type}; purchase {did_id} (setup + monthlycost from the
 * balance); edit {did_id, extensions, call_type} on an owned DID.</li>
 * </ul>
 * Flag images (themes/theme/images/flags/NAME.png) all answer flag.png, a plain placeholder beside
 * the data file.
 * Vouchers for refill: 11112222 (5.00), 33334444 (10.00), 55556666 (20.00), each usable once.
 * Run standalone: {@code java standin.server.StandInServer [httpPort] [sipPort]} (default 8080 5060).
 */
public class StandInServer {

    /** One customer account. balance is in the account currency; sipPassword is what SIP digest auth checks. */
    public static final class Account {
        public final String id;
        public final String number;
        public String password;
        public String sipPassword;
        public String firstName;
        public String lastName;
        public String email;
        public String currency = "USD";
        public double balance;
        public int coins;
        public String otp;
        public boolean verified;
        final List<JsonObject> payments = new ArrayList<>();
        final List<JsonObject> cdrs = new ArrayList<>();
        final Map<String, String> plans = new HashMap<>(); // plan_id -> purchase time

        Account(String id, String number) {
            this.id = id;
            this.number = number;
        }
    }

    static final class Fail extends RuntimeException {
        final int status;

        Fail(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    private final JsonObject data;
    private final byte[] flag;
    private final ServerSocket http;
    private final SipPeer sip;
    private final SecureRandom random = new SecureRandom();
    private final Map<String, Account> accounts = new LinkedHashMap<>(); // by number
    private final Map<String, Account> tokens = new HashMap<>();
    private final Set<String> usedVouchers = new HashSet<>();
    private final Map<String, Account> didOwners = new HashMap<>();
    private final Map<String, JsonObject> didSettings = new HashMap<>();
    private int nextId = 1;

    /** Binds the HTTP API and the SIP server on loopback; port 0 picks a free port. */
    public StandInServer(int httpPort, int sipPort) throws Exception {
        Path dataFile = Paths.get(System.getProperty("midetor.data", "stubs/standin/server/data.json"));
        data = JsonParser.parseString(new String(Files.readAllBytes(dataFile), StandardCharsets.UTF_8)).getAsJsonObject();
        flag = Files.readAllBytes(dataFile.resolveSibling("flag.png"));
        http = new ServerSocket(httpPort, 50, InetAddress.getLoopbackAddress());
        sip = new SipPeer(this, sipPort);
    }

    public void start() throws Exception {
        Thread t = new Thread(this::accept, "standin-http-accept");
        t.setDaemon(true);
        t.start();
        sip.start();
    }

    public void stop() throws IOException {
        http.close();
        sip.stop();
    }

    public int httpPort() {
        return http.getLocalPort();
    }

    public int sipPort() {
        return sip.port;
    }

    // ---- test set-up helpers ----

    /** Creates a verified account (its SIP password is the same password); set its balance field to fund it. */
    public synchronized Account createAccount(String number, String password, String firstName,
                                              String lastName, String email) {
        Account a = newAccount(number, password, firstName, lastName, email);
        a.verified = true;
        return a;
    }

    /** The account of this number, or null. */
    public synchronized Account account(String number) {
        return accounts.get(number);
    }

    public synchronized double balanceOf(String number) {
        return accounts.get(number).balance;
    }

    /** The OTP last issued to this number (sign-up or resend). */
    public synchronized String lastOtp(String number) {
        return accounts.get(number).otp;
    }

    /** Whether this number has a live SIP registration. */
    public boolean isRegistered(String number) {
        return sip.isRegistered(number);
    }

    /** Sends an INVITE from fromNumber to the registered contact of number; see {@link #lastCall}. */
    public void ringAccount(String number, String fromNumber) throws Exception {
        sip.ring(number, fromNumber);
    }

    /** The latest call (outgoing or incoming) of this account number, or null. */
    public SipPeer.Call lastCall(String number) {
        return sip.lastCall(number);
    }

    /**
     * Adds a finished call to the CDRs of this account (for call-history set-up without SIP) and
     * returns its row, whose fields a test may set as another backend would report them.
     */
    public JsonObject recordCall(String number, String peer, boolean incoming, int seconds, String disposition) {
        SipPeer.Call c = new SipPeer.Call(number, peer, incoming);
        c.answered = seconds > 0 ? c.start : 0;
        c.ended = c.start + seconds * 1000L;
        c.disposition = disposition;
        return addCdr(c);
    }

    /** Ends the latest call of this number from the server side (BYE, or CANCEL while ringing). */
    public void hangUp(String number) throws Exception {
        sip.hangUp(number);
    }

    // ---- called by SipPeer ----

    synchronized String sipPasswordOf(String number) {
        Account a = accounts.get(number);
        return a == null ? null : a.sipPassword;
    }

    synchronized JsonObject addCdr(SipPeer.Call c) {
        Account a = accounts.get(c.number);
        if (a == null) {
            return null;
        }
        JsonObject r = new JsonObject();
        r.addProperty("callstart", time(c.start));
        r.addProperty("callednum", c.incoming ? a.number : c.peer);
        r.addProperty("calltype", c.incoming ? "DID" : "STANDARD");
        r.addProperty("billseconds", String.valueOf(c.answered == 0 ? 0 : (c.ended - c.answered + 500) / 1000));
        r.addProperty("notes", c.incoming ? "Incoming call" : "Outgoing call");
        r.addProperty("disposition", c.disposition);
        r.addProperty("callerid", c.incoming ? "\"" + c.peer + "\" <" + c.peer + ">"
                : "\"" + a.firstName + " " + a.lastName + "\" <" + a.number + ">");
        a.cdrs.add(r);
        return r;
    }

    // ---- HTTP ----

    /** A minimal HTTP/1.1 server (one request per connection): the JDK's HttpServer refuses "//otpsend". */
    private void accept() {
        while (!http.isClosed()) {
            try {
                Socket socket = http.accept();
                Thread t = new Thread(() -> serve(socket), "standin-http");
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                return;
            }
        }
    }

    private void serve(Socket socket) {
        try (Socket s = socket) {
            InputStream in = new BufferedInputStream(s.getInputStream());
            String[] request = line(in).split(" ");
            Map<String, String> head = new HashMap<>();
            for (String h = line(in); !h.isEmpty(); h = line(in)) {
                head.put(h.substring(0, h.indexOf(':')).trim().toLowerCase(Locale.ROOT), h.substring(h.indexOf(':') + 1).trim());
            }
            String text = new String(in.readNBytes(Integer.parseInt(head.getOrDefault("content-length", "0"))),
                    StandardCharsets.UTF_8);
            String path = request[1].split("\\?")[0].replaceAll("/+", "/").replaceAll("^/|/$", "");
            int status = 200;
            String type = "application/json; charset=utf-8";
            byte[] out;
            JsonObject pages = data.getAsJsonObject("pages");
            if (pages.has(path)) {
                type = "text/html; charset=utf-8";
                out = ("<html><body><p>" + pages.get(path).getAsString() + "</p></body></html>")
                        .getBytes(StandardCharsets.UTF_8);
            } else if (path.startsWith("themes/theme/images/flags/")) {
                type = "image/png";
                out = flag;
            } else {
                JsonObject reply;
                try {
                    JsonElement e = text.trim().isEmpty() ? null : JsonParser.parseString(text);
                    JsonObject body = e != null && e.isJsonObject() ? e.getAsJsonObject() : new JsonObject();
                    synchronized (this) {
                        reply = route(path, body, "http://" + head.get("host") + "/");
                    }
                } catch (Fail f) {
                    status = f.status;
                    reply = new JsonObject();
                    reply.addProperty("error", f.getMessage());
                    reply.addProperty("response_code", String.valueOf(status));
                } catch (RuntimeException f) {
                    status = 400;
                    reply = new JsonObject();
                    reply.addProperty("error", "Bad request: " + f);
                    reply.addProperty("response_code", "400");
                }
                out = reply.toString().getBytes(StandardCharsets.UTF_8);
            }
            OutputStream os = s.getOutputStream();
            os.write(("HTTP/1.1 " + status + (status == 200 ? " OK" : status == 401 ? " Unauthorized"
                    : status == 404 ? " Not Found" : " Bad Request") + "\r\nContent-Type: " + type
                    + "\r\nContent-Length: " + out.length + "\r\nConnection: close\r\n\r\n")
                    .getBytes(StandardCharsets.ISO_8859_1));
            os.write(out);
            os.flush();
        } catch (IOException | RuntimeException e) {
            System.err.println("standin http: " + e);
        }
    }

    private static String line(InputStream in) throws IOException {
        StringBuilder b = new StringBuilder();
        for (int c = in.read(); c != '\n'; c = in.read()) {
            if (c < 0) {
                throw new IOException("connection closed");
            }
            if (c != '\r') {
                b.append((char) c);
            }
        }
        return b.toString();
    }

    private JsonObject route(String path, JsonObject b, String base) {
        switch (path) {
            case "signup":
                return signup(b);
            case "otpsend":
                return otp(b);
            case "login":
                return login(b);
            case "login/logout":
                auth(b);
                tokens.remove(s(b, "token"));
                return ok("Logged out successfully");
            case "signup/forgot_password":
                for (Account a : accounts.values()) {
                    if (a.email.equalsIgnoreCase(str(b, "username").trim())) {
                        return ok("Password reset instructions have been sent to " + a.email);
                    }
                }
                throw new Fail(400, "This email is not registered");
            case "signup/get_country_list": {
                List<JsonObject> rows = list("countries");
                rows.sort(Comparator.comparing(r -> r.get("value").getAsString()));
                return rows(rows, null);
            }
            case "signup/get_currency_list":
                return rows(list("currencies"), null);
            case "account/balance": {
                Account a = auth(b);
                JsonObject r = ok(null);
                r.addProperty("id", a.id);
                balance(r, a);
                return r;
            }
            case "account/profile":
                return profile(auth(b), b);
            case "account/add_coins":
            case "account/get_coins":
            case "account/refill_from_coins":
                return coins(auth(b), path.substring(8), b);
            case "bgclass":
                return bgclass(auth(b), str(b, "action"), base);
            case "rates_list": {
                auth(b);
                List<JsonObject> rows = new ArrayList<>();
                for (JsonObject rate : list("rates")) {
                    JsonObject fixed = new JsonObject();
                    fixed.addProperty("comment", rate.get("country").getAsString());
                    fixed.addProperty("connectcost", rate.get("connectcost").getAsString());
                    fixed.addProperty("currency", "USD");
                    fixed.addProperty("cost", rate.get("cost").getAsString());
                    JsonObject r = new JsonObject();
                    r.addProperty("flag", flag(base, rate.get("country").getAsString()));
                    r.add("Fixed", fixed);
                    rows.add(r);
                }
                return rows(rows, null);
            }
            case "refill":
                return refill(auth(b), b);
            case "object":
                return object(auth(b), b);
            case "plans":
                return plans(auth(b), b, base);
            case "did":
                return did(auth(b), b);
            default:
                throw new Fail(404, "Unknown request: " + path);
        }
    }

    private JsonObject signup(JsonObject b) {
        String number = str(b, "number").trim();
        String password = str(b, "password");
        String email = str(b, "email").trim();
        if (!number.matches("\\d{6,15}") || password.isEmpty() || !email.contains("@")) {
            throw new Fail(400, "Please enter a valid number, password and email");
        }
        if (accounts.containsKey(number)) {
            throw new Fail(400, "This number is already registered");
        }
        for (Account a : accounts.values()) {
            if (a.email.equalsIgnoreCase(email)) {
                throw new Fail(400, "This email is already registered");
            }
        }
        Account a = newAccount(number, password, str(b, "first_name"), str(b, "last_name"), email);
        for (JsonObject c : list("currencies")) {
            if (c.get("id").getAsString().equals(s(b, "currency_id"))) {
                a.currency = c.get("value").getAsString();
            }
        }
        JsonObject r = ok("Your account has been created, please verify the OTP");
        r.addProperty("otp_number", a.otp);
        return r;
    }

    private JsonObject otp(JsonObject b) {
        Account a = accounts.get(str(b, "number").trim());
        if (a == null) {
            throw new Fail(400, "This number is not registered");
        }
        if ("resend_otp".equals(s(b, "action"))) {
            a.otp = newOtp();
            JsonObject r = ok("A new OTP has been sent");
            r.addProperty("otp_number", a.otp);
            return r;
        }
        if (!"send_otp".equals(s(b, "action"))) {
            throw new Fail(400, "Unknown action");
        }
        if (a.otp == null || !a.otp.equals(str(b, "otp_number").trim())) {
            throw new Fail(400, "Invalid OTP");
        }
        a.verified = true;
        a.otp = null;
        return ok("Your number has been verified");
    }

    private JsonObject login(JsonObject b) {
        String user = str(b, "username").trim();
        Account a = accounts.get(user);
        for (Account x : accounts.values()) {
            if (a == null && x.email.equalsIgnoreCase(user)) {
                a = x;
            }
        }
        if (a == null || !a.password.equals(str(b, "password"))) {
            throw new Fail(400, "Invalid username or password");
        }
        String token = Long.toHexString(random.nextLong()) + Long.toHexString(random.nextLong());
        tokens.put(token, a);
        JsonObject r = ok("Login successfully");
        r.addProperty("id", a.id);
        r.addProperty("number", a.number);
        r.addProperty("first_name", a.firstName);
        r.addProperty("last_name", a.lastName);
        r.addProperty("company_name", "");
        r.addProperty("email", a.email);
        r.addProperty("token", token);
        r.addProperty("status", a.verified ? "YES" : "NO"); // Login.obj.ACC_STATUS_*: "NO" opens the app's OTP step
        balance(r, a);
        JsonObject dir = new JsonObject();
        dir.addProperty("password", a.sipPassword);
        r.add("dir_params", dir);
        return r;
    }

    private JsonObject profile(Account a, JsonObject b) {
        String action = s(b, "action");
        if (action == null) {
            JsonObject r = ok("Profile");
            r.addProperty("first_name", a.firstName);
            r.addProperty("last_name", a.lastName);
            r.addProperty("number", a.number);
            r.addProperty("email", a.email);
            return r;
        }
        if (action.equals("update")) {
            JsonObject p = JsonParser.parseString(str(b, "object_update_params")).getAsJsonObject();
            a.firstName = p.has("first_name") ? p.get("first_name").getAsString() : a.firstName;
            a.lastName = p.has("last_name") ? p.get("last_name").getAsString() : a.lastName;
            a.email = p.has("email") ? p.get("email").getAsString() : a.email;
            return ok("Profile updated successfully");
        }
        if (action.equals("password_change")) {
            if (!a.password.equals(s(b, "old_password"))) {
                throw new Fail(400, "Old password is incorrect");
            }
            if (str(b, "password").isEmpty()) {
                throw new Fail(400, "Please enter a new password");
            }
            a.password = str(b, "password");
            a.sipPassword = a.password;
            return ok("Password changed successfully");
        }
        throw new Fail(400, "Unknown action");
    }

    private JsonObject coins(Account a, String what, JsonObject b) {
        JsonObject cfg = data.getAsJsonObject("coins");
        String message = null;
        if (what.equals("add_coins")) {
            int n = Integer.parseInt(str(b, "coins").trim());
            if ("tap".equals(s(b, "category")) && n == -1) {
                n = 5 + random.nextInt(6);
            }
            if (n < 0 || n > 100) {
                throw new Fail(400, "Invalid coins");
            }
            a.coins += n;
            message = "You have earned " + n + " coins";
        } else if (what.equals("refill_from_coins")) {
            int rate = cfg.get("CONST_COINS").getAsInt();
            int units = a.coins / rate;
            if (units == 0) {
                throw new Fail(400, "You need at least " + rate + " coins");
            }
            double credit = units * cfg.get("google_add_credit").getAsDouble();
            a.coins -= units * rate;
            a.balance = round(a.balance + credit);
            payment(a, "Coins", "coins", "Refill from " + units * rate + " coins", credit);
            message = "Your balance has been refilled with " + money(credit, a);
        }
        JsonObject r = ok(message);
        r.addProperty("coins", String.valueOf(a.coins));
        return r;
    }

    private JsonObject bgclass(Account a, String action, String base) {
        JsonObject r = ok(null);
        switch (action) {
            case "addapi":
                for (Map.Entry<String, JsonElement> e : data.getAsJsonObject("coins").entrySet()) {
                    r.add(e.getKey(), e.getValue());
                }
                return r;
            case "paypal":
            case "stripe":
                r.add("success", data.getAsJsonObject(action).deepCopy());
                return r;
            case "urls":
                JsonObject urls = new JsonObject();
                urls.addProperty("contact_us", base + "contact");
                urls.addProperty("about_us", base + "about");
                r.add("success", urls);
                return r;
            default:
                throw new Fail(400, "Unknown action");
        }
    }

    private JsonObject refill(Account a, JsonObject b) {
        if (!"coupon".equals(s(b, "action"))) {
            throw new Fail(400, "Unknown action");
        }
        String code = str(b, "coupon_number").trim();
        JsonElement value = data.getAsJsonObject("vouchers").get(code);
        if (value == null) {
            throw new Fail(400, "Invalid voucher number");
        }
        if (!usedVouchers.add(code)) {
            throw new Fail(400, "This voucher has already been used");
        }
        double credit = value.getAsDouble();
        a.balance = round(a.balance + credit);
        payment(a, "Voucher", code, "Refill by voucher " + code, credit);
        return ok("Your account has been refilled with " + money(credit, a));
    }

    /** object "payments" or "cdrs": where accountid, order "field ASC|DESC", limit "offset,count". */
    private JsonObject object(Account a, JsonObject b) {
        String name = str(b, "object");
        List<JsonObject> rows = new ArrayList<>("payments".equals(name) ? a.payments
                : "cdrs".equals(name) ? a.cdrs : Collections.<JsonObject>emptyList());
        if (!name.equals("payments") && !name.equals("cdrs")) {
            throw new Fail(400, "Unknown object");
        }
        String where = s(b, "object_where_params");
        JsonElement acc = where == null ? null : JsonParser.parseString(where).getAsJsonObject().get("accountid");
        if (acc != null && !a.id.equals(acc.isJsonArray()
                ? acc.getAsJsonArray().get(acc.getAsJsonArray().size() - 1).getAsString() : acc.getAsString())) {
            rows.clear();
        }
        Collections.reverse(rows); // newest first among equal keys
        String[] order = str(b, "object_orderby_params").trim().split("\\s+");
        if (!order[0].isEmpty()) {
            Comparator<JsonObject> c = Comparator.comparing(r -> r.has(order[0]) ? r.get(order[0]).getAsString() : "");
            rows.sort(order.length > 1 && order[1].equalsIgnoreCase("DESC") ? c.reversed() : c);
        }
        String[] limit = str(b, "object_limit_params").split(",");
        if (limit.length == 2) {
            int from = Math.min(rows.size(), Integer.parseInt(limit[0].trim()));
            rows = rows.subList(from, Math.min(rows.size(), from + Integer.parseInt(limit[1].trim())));
        }
        String params = s(b, "object_params");
        String convert = s(b, "object_convert_params");
        JsonArray money = convert == null ? null
                : JsonParser.parseString(convert).getAsJsonObject().getAsJsonArray("CURRENCY");
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject r : rows) {
            JsonObject o = new JsonObject();
            for (Map.Entry<String, JsonElement> e : r.entrySet()) {
                if (params == null || (", " + params + ",").replace(" ", "").contains("," + e.getKey() + ",")) {
                    o.add(e.getKey(), e.getValue());
                }
            }
            for (int i = 0; money != null && i < money.size(); i++) {
                String k = money.get(i).getAsString();
                if (o.has(k)) {
                    o.addProperty(k, o.get(k).getAsString() + " " + a.currency);
                }
            }
            out.add(o);
        }
        return rows(out, null);
    }

    private JsonObject plans(Account a, JsonObject b, String base) {
        String action = str(b, "action");
        JsonObject plan = null;
        for (JsonObject p : list("plans")) {
            if (p.get("plan_id").getAsString().equals(s(b, "plan_id"))) {
                plan = p;
            }
        }
        switch (action) {
            case "country_list": {
                List<JsonObject> rows = new ArrayList<>();
                for (JsonObject c : list("countries")) {
                    for (JsonObject p : list("plans")) {
                        if (p.get("country").getAsString().equals(c.get("value").getAsString())) {
                            rows.add(c);
                            break;
                        }
                    }
                }
                return rows(rows, "Plans are available in " + rows.size() + " countries");
            }
            case "plan_list": {
                String type = s(b, "plan_type") == null ? "0" : s(b, "plan_type");
                List<JsonObject> rows = new ArrayList<>();
                for (JsonObject p : list("plans")) {
                    boolean owned = a.plans.containsKey(p.get("plan_id").getAsString());
                    if (type.equals("1") && !owned || type.equals("2") && owned
                            || type.equals("3") && !p.get("country_code").getAsString().equals(s(b, "country_code"))) {
                        continue;
                    }
                    rows.add(planRow(a, p, base));
                }
                return rows(rows, null);
            }
            case "purchase": {
                if (plan == null) {
                    throw new Fail(400, "Unknown plan");
                }
                if (a.plans.containsKey(s(b, "plan_id"))) {
                    throw new Fail(400, "This plan is already purchased");
                }
                double price = plan.get("price").getAsDouble();
                pay(a, price, "Plan", plan.get("plan_id").getAsString(), "Plan " + plan.get("plan_name").getAsString());
                a.plans.put(s(b, "plan_id"), time(System.currentTimeMillis()));
                JsonObject r = ok("Plan purchased successfully");
                balance(r, a);
                return r;
            }
            case "add_ons":
            case "usage": {
                if (plan == null) {
                    throw new Fail(400, "Unknown plan");
                }
                boolean show = action.equals("add_ons") || a.plans.containsKey(s(b, "plan_id"));
                return rows(show ? jsonList(plan.getAsJsonArray("add_ons")) : new ArrayList<>(), null);
            }
            default:
                throw new Fail(400, "Unknown action");
        }
    }

    private JsonObject planRow(Account a, JsonObject p, String base) {
        String id = p.get("plan_id").getAsString();
        String bought = a.plans.get(id);
        long used = 0;
        for (JsonObject c : a.cdrs) {
            if (bought != null && c.get("calltype").getAsString().equals("STANDARD")
                    && c.get("callstart").getAsString().compareTo(bought) >= 0
                    && c.get("callednum").getAsString().startsWith(p.get("country_code").getAsString())) {
                used += Long.parseLong(c.get("billseconds").getAsString());
            }
        }
        JsonObject r = new JsonObject();
        for (String k : new String[]{"plan_id", "plan_name", "country_code", "plan_description", "plan_release",
                "included_seconds", "flag_type", "plan_type", "billing_cycle"}) {
            r.add(k, p.get(k));
        }
        r.addProperty("plan_price", p.get("price").getAsString() + " " + a.currency);
        r.addProperty("amount_with_tax", p.get("price").getAsString());
        r.addProperty("image_path", flag(base, p.get("country").getAsString()));
        r.addProperty("purchase", bought != null ? "Purchase" : "Buy");
        r.addProperty("used_seconds", String.valueOf(used));
        r.addProperty("expiry_date", bought == null ? "" : time(parse(bought)
                + p.get("billing_cycle").getAsLong() * 86_400_000L));
        r.addProperty("status", bought != null ? "Active" : "Available");
        return r;
    }

    private JsonObject did(Account a, JsonObject b) {
        String action = str(b, "action");
        JsonObject did = null;
        for (JsonObject d : list("dids")) {
            if (d.get("id").getAsString().equals(s(b, "did_id"))) {
                did = d;
            }
        }
        switch (action) {
            case "available_list":
            case "purchased_list": {
                List<JsonObject> rows = new ArrayList<>();
                for (JsonObject d : list("dids")) {
                    Account owner = didOwners.get(d.get("id").getAsString());
                    if (action.equals("available_list") ? owner == null : owner == a) {
                        JsonObject set = didSettings.get(d.get("id").getAsString());
                        d.addProperty("extensions", set == null ? "" : set.get("extensions").getAsString());
                        d.addProperty("call_type", set == null ? "0" : set.get("call_type").getAsString());
                        rows.add(d);
                    }
                }
                return rows(rows, null);
            }
            case "purchase":
                if (did == null || didOwners.containsKey(s(b, "did_id"))) {
                    throw new Fail(400, "This DID is not available");
                }
                pay(a, did.get("setup").getAsDouble() + did.get("monthlycost").getAsDouble(), "DID",
                        did.get("id").getAsString(), "DID " + did.get("number").getAsString());
                didOwners.put(s(b, "did_id"), a);
                JsonObject r = ok("DID purchased successfully");
                balance(r, a);
                return r;
            case "edit":
                if (did == null || didOwners.get(s(b, "did_id")) != a) {
                    throw new Fail(400, "This DID is not yours");
                }
                JsonObject set = new JsonObject();
                set.addProperty("extensions", str(b, "extensions").trim());
                set.addProperty("call_type", str(b, "call_type"));
                didSettings.put(s(b, "did_id"), set);
                return ok("DID updated successfully");
            default:
                throw new Fail(400, "Unknown action");
        }
    }

    // ---- helpers ----

    private Account newAccount(String number, String password, String first, String last, String email) {
        Account a = new Account(String.valueOf(nextId++), number);
        a.password = password;
        a.sipPassword = password;
        a.firstName = first;
        a.lastName = last;
        a.email = email;
        a.otp = newOtp();
        accounts.put(number, a);
        return a;
    }

    private String newOtp() {
        return String.valueOf(1000 + random.nextInt(9000));
    }

    private Account auth(JsonObject b) {
        Account a = tokens.get(s(b, "token"));
        if (a == null || (s(b, "id") != null && !a.id.equals(s(b, "id")))) {
            throw new Fail(401, "Your session has expired, please log in again");
        }
        return a;
    }

    private void pay(Account a, double amount, String type, String reference, String notes) {
        if (a.balance < amount) {
            throw new Fail(400, "Insufficient balance");
        }
        a.balance = round(a.balance - amount);
        payment(a, type, reference, notes, -amount);
    }

    private void payment(Account a, String type, String reference, String notes, double credit) {
        JsonObject p = new JsonObject();
        p.addProperty("id", String.valueOf(a.payments.size() + 1));
        p.addProperty("type", type);
        p.addProperty("reference", reference);
        p.addProperty("payment_date", time(System.currentTimeMillis()));
        p.addProperty("notes", notes);
        p.addProperty("payment_by", type);
        p.addProperty("credit", String.format(Locale.US, "%.2f", credit));
        a.payments.add(p);
    }

    private void balance(JsonObject r, Account a) {
        r.addProperty("balance", String.format(Locale.US, "%.2f", a.balance));
        r.addProperty("currency_code", a.currency);
        r.addProperty("display_balance", money(a.balance, a));
    }

    private static String money(double v, Account a) {
        return String.format(Locale.US, "%.2f %s", v, a.currency);
    }

    private static double round(double v) {
        return Math.round(v * 100) / 100.0;
    }

    private static String flag(String base, String country) {
        return base + "themes/theme/images/flags/" + country.replace(' ', '_') + ".png";
    }

    static String time(long millis) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date(millis));
    }

    private static long parse(String time) {
        try {
            return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).parse(time).getTime();
        } catch (java.text.ParseException e) {
            throw new IllegalStateException(e);
        }
    }

    private static JsonObject ok(String success) {
        JsonObject r = new JsonObject();
        if (success != null) {
            r.addProperty("success", success);
        }
        r.addProperty("response_code", "200");
        return r;
    }

    /** Rows under keys "0", "1", ... or {"success": "No Record Found"} when there are none. */
    private static JsonObject rows(List<JsonObject> rows, String message) {
        JsonObject r = ok(rows.isEmpty() ? "No Record Found" : null);
        for (int i = 0; i < rows.size(); i++) {
            r.add(String.valueOf(i), rows.get(i));
        }
        if (message != null) {
            r.addProperty("message", message);
        }
        return r;
    }

    private List<JsonObject> list(String key) {
        return jsonList(data.getAsJsonArray(key));
    }

    private static List<JsonObject> jsonList(JsonArray array) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonElement e : array) {
            out.add(e.getAsJsonObject().deepCopy());
        }
        return out;
    }

    private static String s(JsonObject b, String key) {
        JsonElement e = b.get(key);
        return e == null || e.isJsonNull() ? null : e.isJsonPrimitive() ? e.getAsString() : e.toString();
    }

    private static String str(JsonObject b, String key) {
        String v = s(b, key);
        return v == null ? "" : v;
    }

    public static void main(String[] args) throws Exception {
        StandInServer s = new StandInServer(args.length > 0 ? Integer.parseInt(args[0]) : 8080,
                args.length > 1 ? Integer.parseInt(args[1]) : 5060);
        s.start();
        System.out.println("backend http://localhost:" + s.httpPort() + "/  sip 127.0.0.1:" + s.sipPort());
    }
}
