/*
 * Stand-in for the app's servers: it answers for every host under .example that the app talks to
 * (listed in stubs/hosts). It is not part of the app; the real servers cannot be had here.
 *
 * Run from /work/main (ports 80 and 443 need root):   java stubs/server/Server.java [dir]
 * - HTTP on 127.0.0.1:80 for every host, told apart by the Host header.
 * - HTTPS on 127.0.0.1:443 for market.shop.example, pay.example, i.portal.example, i.service.example
 *   and qa.upload-host.example, with the self-signed certificate in stubs/server/keystore.p12
 *   (password "fennotro"; it holds the key and the certificate as a trusted entry). A client JVM
 *   reaches it with
 *     -Djdk.net.hosts.file=stubs/hosts
 *     -Djavax.net.ssl.trustStore=stubs/server/keystore.p12 -Djavax.net.ssl.trustStorePassword=fennotro
 * - State lives in memory, seeded from data.txt beside this file (dir, default stubs/server).
 * - SMS codes and mails are written to stdout ("SMS code for ...", "MAIL to ...").
 * - Billing answers unpaid: coins start at 0, buying a VIP needs coins, orders are created but never
 *   paid, and the licence server refuses every serial number.
 * - A GET of a .png under /images/ or /users/face/ (the seed's banners, icons, thumbnails and faces)
 *   answers a plain square drawn here, its colour taken from the picture's name.
 * - Requests that carry a password, a pay password or a photo (SECURE_ONLY) are refused over plain
 *   HTTP with 403.
 * - Admin endpoint, for tests alone: POST http://i.service.example/test/setcoins uid=..&coins=..[&earnings=..]
 * Prints "ready" once listening; SIGTERM stops it.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.*;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class Server {

    static final String KEYSTORE_PASSWORD = "fennotro";
    static final Charset UTF8 = StandardCharsets.UTF_8;
    static final Charset LATIN1 = StandardCharsets.ISO_8859_1;
    static final SecureRandom random = new SecureRandom();

    /* State. Records are maps of the data file's keys; values are strings. */
    static final Map<String, Map<String, String>> users = new LinkedHashMap<>();      // uid ->
    static final Map<String, Map<String, String>> categories = new LinkedHashMap<>(); // id ->
    static final List<Map<String, String>> prices = new ArrayList<>();
    static final List<Map<String, String>> benefits = new ArrayList<>();
    static final List<String> adnums = new ArrayList<>();
    static final List<Map<String, String>> templets = new ArrayList<>();
    static final Map<String, Map<String, String>> banks = new HashMap<>();           // uid ->
    static final List<Map<String, String>> withdraws = new ArrayList<>();
    static final List<Map<String, String>> orders = new ArrayList<>();
    static final Map<String, String> smsCodes = new HashMap<>();                      // mobile -> code
    static final Map<String, String> mailKeys = new HashMap<>();                      // key -> uid
    static final Map<String, byte[]> files = new HashMap<>();                         // path -> bytes

    public static void main(String[] args) throws Exception {
        Path dir = Paths.get(args.length > 0 ? args[0] : "stubs/server");
        load(dir.resolve("data.txt"));
        final HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 50);
        final HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 50);
        https.setHttpsConfigurator(new HttpsConfigurator(sslContext(dir.resolve("keystore.p12"))));
        HttpHandler handler = new HttpHandler() {
            public void handle(HttpExchange ex) throws IOException {
                serve(ex);
            }
        };
        http.createContext("/", handler);
        https.createContext("/", handler);
        http.start();
        https.start();
        Runtime.getRuntime().addShutdownHook(new Thread() {
            public void run() {
                http.stop(0);
                https.stop(0);
                System.out.println("stopped");
            }
        });
        System.out.println("ready");
    }

    static SSLContext sslContext(Path keystore) throws Exception {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(keystore)) {
            ks.load(in, KEYSTORE_PASSWORD.toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, KEYSTORE_PASSWORD.toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        return ssl;
    }

    /* Data file: "section key=value key="value with spaces" ...", # starts a comment line. */
    static void load(Path file) throws IOException {
        for (String line : Files.readAllLines(file, UTF8)) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#"))
                continue;
            Map<String, String> rec = record(line);
            switch (line.split("\\s+", 2)[0]) {
                case "user": rec.put("coins", "0.00"); users.put(rec.get("uid"), rec); break;
                case "category": categories.put(rec.get("id"), rec); break;
                case "price": prices.add(rec); break;
                case "benefit": benefits.add(rec); break;
                case "adnum": adnums.add(rec.get("number")); break;
                case "templet": templets.add(rec); break;
                case "bank": banks.put(rec.get("uid"), rec); break;
                case "withdraw": withdraws.add(rec); break;
                default: throw new IOException("unknown section in " + file + ": " + line);
            }
        }
    }

    static Map<String, String> record(String line) {
        Map<String, String> rec = new LinkedHashMap<>();
        Matcher m = Pattern.compile("(\\w+)=(?:\"([^\"]*)\"|(\\S*))").matcher(line);
        while (m.find())
            rec.put(m.group(1), m.group(2) != null ? m.group(2) : m.group(3));
        return rec;
    }

    /* ---------------------------------------------------------------- HTTP plumbing */

    static class Req {
        String method, host, path, type;
        boolean secure;
        byte[] body;
        Map<String, String> p = new HashMap<>();

        Req(HttpExchange ex) throws IOException {
            method = ex.getRequestMethod();
            secure = ex instanceof HttpsExchange;
            String h = ex.getRequestHeaders().getFirst("Host");
            host = h == null ? "" : h.replaceFirst(":\\d+$", "").toLowerCase(Locale.ROOT);
            path = ex.getRequestURI().getPath();
            String t = ex.getRequestHeaders().getFirst("Content-Type");
            type = t == null ? "" : t;
            body = ex.getRequestBody().readAllBytes();
            form(ex.getRequestURI().getRawQuery(), UTF8);
            if (type.isEmpty() || type.toLowerCase(Locale.ROOT).startsWith("application/x-www-form-urlencoded")) {
                Matcher cs = Pattern.compile("(?i)charset=\"?([\\w.:-]+)").matcher(type);
                Charset charset = cs.find() ? Charset.forName(cs.group(1)) : UTF8;
                form(new String(body, charset), charset);
            }
        }

        void form(String s, Charset cs) {
            if (s == null || s.isEmpty())
                return;
            for (String kv : s.split("&")) {
                int eq = kv.indexOf('=');
                String k = eq < 0 ? kv : kv.substring(0, eq), v = eq < 0 ? "" : kv.substring(eq + 1);
                p.put(URLDecoder.decode(k, cs), URLDecoder.decode(v, cs));
            }
        }

        String get(String key) {
            String v = p.get(key);
            return v == null ? "" : v.trim();
        }
    }

    static class Reply {
        final int status;
        final String type;
        final byte[] body;

        Reply(int status, String type, byte[] body) {
            this.status = status;
            this.type = type;
            this.body = body;
        }
    }

    static void serve(HttpExchange ex) throws IOException {
        Reply reply;
        try {
            Req r = new Req(ex);
            synchronized (Server.class) {
                reply = route(r);
            }
            System.out.println(r.method + " " + r.host + r.path + " -> " + reply.status);
        } catch (Exception e) {
            e.printStackTrace();
            reply = json(500, map("status", 500, "msg", String.valueOf(e)));
        }
        ex.getResponseHeaders().set("Content-Type", reply.type);
        ex.sendResponseHeaders(reply.status, reply.body.length == 0 ? -1 : reply.body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(reply.body);
        }
        ex.close();
    }

    static Reply json(Object o) {
        return json(200, o);
    }

    static Reply json(int status, Object o) {
        return new Reply(status, "application/json; charset=UTF-8", toJson(o).getBytes(UTF8));
    }

    static Reply text(String s) {
        return new Reply(200, "text/plain; charset=UTF-8", s.getBytes(UTF8));
    }

    static Reply html(int status, String title, String body) {
        String page = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + escape(title)
                + "</title></head><body><h1>" + escape(title) + "</h1>" + body + "</body></html>";
        return new Reply(status, "text/html; charset=UTF-8", page.getBytes(UTF8));
    }

    static Reply notFound(Req r) {
        return json(404, map("status", 404, "msg", "not found: " + r.host + r.path));
    }

    /* ---------------------------------------------------------------- routes */

    static final Set<String> SECURE_ONLY = new HashSet<>(Arrays.asList("i.portal.example/users/login.json",
            "i.portal.example/simpleregist.json", "i.portal.example/users/bind.json",
            "i.service.example/mobileresetpassword.json", "i.service.example/applyuserappcpay.json",
            "i.service.example/mobileresetpaypassword.json", "i.service.example/paypassword.json",
            "qa.upload-host.example/online/uploadfile.json"));

    static Reply route(Req r) throws IOException {
        String h = r.host, path = r.path;
        boolean portal = h.equals("i.portal.example"), service = h.equals("i.service.example");
        boolean market = h.equals("market.service.example") || h.equals("market.vendor.example");
        String[] g;
        if (!r.secure && SECURE_ONLY.contains(h + path))
            return json(403, map("status", 403, "msg", "https needed"));
        if (portal && path.equals("/users/login.json")) return login(r);
        if (portal && path.equals("/simpleregist.json")) return register(r);
        if (portal && path.equals("/users/bind.json")) return bind(r);
        if ((portal || service) && path.equals("/users/forgot.json")) return forgot(r);
        if (service && path.equals("/users/resetpassword.html")) return resetByMail(r);
        if (service && path.equals("/sendsmscode.json")) return sendSms(r);
        if (service && path.equals("/checksmscode.json")) return checkSms(r);
        if (service && path.equals("/mobileresetpassword.json")) return resetPasswordByMobile(r);
        if (service && path.equals("/isexistsmobileuser.json")) return mobileExists(r);
        if (service && path.equals("/bindmobile.json")) return bindMobile(r);
        if (service && path.equals("/paypassword.json")) return payPassword(r);
        if (service && path.equals("/mobileresetpaypassword.json")) return resetPayPassword(r);
        if (service && (g = match("/users/vipinfo/(\\w+)\\.json", path)) != null) return vipInfo(r, g[0]);
        if (service && (g = match("/users/mofinguserinfo/(\\w+)\\.json", path)) != null) return userInfo(r, g[0]);
        if (service && (g = match("/users/avatar/(\\w+)\\.json", path)) != null) return avatar(r, g[0]);
        if (service && path.equals("/getinviter.json")) return inviters();
        if (service && path.equals("/buyvip.json")) return buyVip(r);
        if (h.equals("account.vendor.example") && path.equals("/buyvip.json")) return buyVipForCode(r);
        if (service && path.equals("/userappcpay.json")) return myAccount(r);
        if (service && path.equals("/userappcpaylist.json")) return withdrawList(r);
        if (service && path.equals("/applyuserappcpay.json")) return applyWithdraw(r);
        if (service && (g = match("/users/modifybankinfo/(\\w+)\\.json", path)) != null) return modifyBankInfo(r, g[0]);
        if (service && path.equals("/test/setcoins")) return setCoins(r);
        if (market && (g = match("/api/category/subscribing/(\\w+)/\\w+\\.json", path)) != null) return vipPrices(g[0]);
        if (market && (g = match("/cloud/video/memberdescription/(\\w+)\\.json", path)) != null) return benefits(g[0]);
        if ((h.equals("market.shop.example") || h.equals("market.appstore.example"))
                && (g = match("/pay/account/balance/(\\w+)", path)) != null) return balance(g[0]);
        if ((h.equals("market.vendor.example") || h.equals("wx.vendor.example") || h.equals("pay.example")
                || h.equals("shop.example")) && path.equals("/appprepay.json")) return prepay(r);
        if (h.equals("pay.example") && path.equals("/paypal_ipn/complete")) return paypalComplete(r);
        if (h.equals("file1.service.example")
                && (g = match("/material/index/(\\w+)/(\\w+)/page:(\\d+)/limit:(\\d+)\\.json", path)) != null)
            return templetList(g[0], Integer.parseInt(g[2]), Integer.parseInt(g[3]));
        if (h.equals("file1.service.example") && (g = match("/material/view/(\\w+)\\.html", path)) != null)
            return templetPage(g[0]);
        if (h.equals("qa.upload-host.example") && path.equals("/online/uploadfile.json")) return upload(r);
        if (h.equals("qa.upload-host.example") && path.startsWith("/online/files/")) return download(r);
        if (h.equals("activation.example") && path.endsWith("/series_judgeSeriesNumber.action")) return activate(r);
        if (r.method.equals("GET") && match("/(images|users/face)/.+\\.png", path) != null) return picture(h + path);
        return notFound(r);
    }

    static String[] match(String regex, String path) {
        Matcher m = Pattern.compile(regex).matcher(path);
        if (!m.matches())
            return null;
        String[] groups = new String[m.groupCount()];
        for (int i = 0; i < groups.length; i++)
            groups[i] = m.group(i + 1);
        return groups;
    }

    /* ---------------------------------------------------------------- accounts */

    /* Login name: the e-mail address, the uid or the mobile number. */
    static Map<String, String> findUser(String name) {
        for (Map<String, String> u : users.values()) {
            if (u.get("uid").equals(name) || (!name.isEmpty()
                    && (u.get("email").equalsIgnoreCase(name) || u.get("mobile").equals(name))))
                return u;
        }
        return null;
    }

    static Map<String, String> userByMobile(String mobile) {
        for (Map<String, String> u : users.values())
            if (!mobile.isEmpty() && u.get("mobile").equals(mobile))
                return u;
        return null;
    }

    /* The user named by uid when the token is his; null otherwise. */
    static Map<String, String> auth(Req r) {
        Map<String, String> u = users.get(r.get("uid"));
        return u != null && !r.get("token").isEmpty() && u.get("token").equals(r.get("token")) ? u : null;
    }

    static Reply login(Req r) {
        Map<String, String> u = findUser(r.get("email"));
        if (u == null)
            return json(map("code", "-11", "msg", "no such account"));
        if (!u.get("password").equalsIgnoreCase(r.get("password")))
            return json(map("code", "-12", "msg", "wrong password"));
        return json(map("code", "1", "msg", "ok", "uc_uid", u.get("uc_uid"), "uid", u.get("uid"),
                "vip", flag(u, "vip"), "role", Integer.parseInt(u.get("role")), "token", u.get("token"),
                "zhName", u.get("zhName"), "mobile", u.get("mobile"), "is_real", flag(u, "is_real"),
                "ispaypassword", !u.get("paypassword").isEmpty()));
    }

    static Reply register(Req r) {
        String nick = r.get("nikename"), password = r.get("password");
        if (nick.isEmpty())
            return json(map("code", "-1", "uid", "", "msg", "nickname missing"));
        if (!password.matches("[0-9A-Fa-f]{32}"))
            return json(map("code", "-2", "uid", "", "msg", "password missing"));
        long uid = 0, ucUid = 0;
        for (Map<String, String> u : users.values()) {
            uid = Math.max(uid, Long.parseLong(u.get("uid")));
            ucUid = Math.max(ucUid, Long.parseLong(u.get("uc_uid")));
        }
        Map<String, String> u = record("uid=" + (uid + 1) + " uc_uid=" + (ucUid + 1) + " email= realname= mobile="
                + " password=" + password.toUpperCase(Locale.ROOT) + " token=" + hex(bytes(16)) + " role=1 vip=false"
                + " hvip=false svip=false is_real=false paypassword= earnings=0.00 face= facever=0 coins=0.00");
        u.put("zhName", nick);
        u.put("sex", r.get("sex"));
        users.put(u.get("uid"), u);
        System.out.println("registered uid " + u.get("uid") + " (" + nick + ")");
        return json(map("code", "1", "uid", u.get("uid"), "msg", "ok"));
    }

    /* Binds the device (openid) to an account, checked like a login. */
    static Reply bind(Req r) {
        Map<String, String> u = findUser(r.get("email"));
        if (u == null || !u.get("password").equalsIgnoreCase(r.get("password")))
            return json(map("code", "-12", "msg", "wrong account or password"));
        u.put("openid", r.get("openid"));
        return json(map("code", "1", "uid", u.get("uid"), "msg", "bound"));
    }

    /* Mails a one-time link; opening it sets and shows a new password. */
    static Reply forgot(Req r) {
        String email = r.get("email");
        Map<String, String> u = email.isEmpty() ? null : findUser(email);
        if (u == null || !u.get("email").equalsIgnoreCase(email))
            return text("error");
        String key = hex(bytes(12));
        mailKeys.put(key, u.get("uid"));
        System.out.println("MAIL to " + u.get("email") + ": to reset the password of account " + u.get("uid")
                + " open http://i.service.example/users/resetpassword.html?key=" + key);
        return text("ok");
    }

    static Reply resetByMail(Req r) {
        String uid = mailKeys.remove(r.get("key"));
        if (uid == null)
            return html(404, "Link expired", "<p>This link is unknown or was used already.</p>");
        String password = "";
        for (int i = 0; i < 8; i++)
            password += "abcdefghjkmnpqrstuvwxyz23456789".charAt(random.nextInt(31));
        users.get(uid).put("password", md5(password.getBytes(UTF8)).toUpperCase(Locale.ROOT));
        System.out.println("password of " + uid + " reset by mail link");
        return html(200, "New password", "<p>Account " + uid + ", new password: <b>" + password + "</b></p>");
    }

    /* ---------------------------------------------------------------- SMS, mobile, pay password */

    static Reply sendSms(Req r) {
        String mobile = r.get("mobile");
        if (!mobile.matches("1\\d{10}"))
            return json(map("status", 404, "msg", "invalid mobile number"));
        String code = String.format(Locale.ROOT, "%06d", random.nextInt(1000000));
        smsCodes.put(mobile, code);
        System.out.println("SMS code for " + mobile + ": " + code + " (type " + r.get("type") + ")");
        return json(map("status", 200, "msg", "code sent"));
    }

    static boolean smsCodeOk(Req r) {
        String code = smsCodes.get(r.get("mobile"));
        return code != null && code.equals(r.get("code"));
    }

    static Reply checkSms(Req r) {
        return smsCodeOk(r) ? json(map("status", 200, "msg", "ok")) : json(map("status", 404, "msg", "wrong code"));
    }

    /* The app sends the new password in plain text here; it is stored as the MD5 a login sends. */
    static Reply resetPasswordByMobile(Req r) {
        if (!smsCodeOk(r))
            return json(map("status", 404, "msg", "wrong code"));
        Map<String, String> u = userByMobile(r.get("mobile"));
        if (u == null)
            return json(map("status", 404, "msg", "no account has this mobile number"));
        String password = r.get("password");
        if (password.length() < 6 || password.length() > 18)
            return json(map("status", 400, "msg", "the password needs 6 to 18 characters"));
        u.put("password", md5(password.getBytes(UTF8)).toUpperCase(Locale.ROOT));
        smsCodes.remove(r.get("mobile"));
        return json(map("status", 200, "msg", "password changed"));
    }

    static Reply mobileExists(Req r) {
        return userByMobile(r.get("mobile")) != null ? json(map("status", 200, "msg", "mobile number registered"))
                : json(map("status", 404, "msg", "mobile number not registered"));
    }

    static Reply bindMobile(Req r) {
        Map<String, String> u = auth(r);
        if (u == null)
            return json(map("status", 401, "msg", "not logged in"));
        if (!smsCodeOk(r))
            return json(map("status", 404, "msg", "wrong code"));
        Map<String, String> other = userByMobile(r.get("mobile"));
        if (other != null && other != u)
            return json(map("status", 403, "msg", "mobile number used by another account"));
        u.put("mobile", r.get("mobile"));
        smsCodes.remove(r.get("mobile"));
        return json(map("status", 200, "msg", "mobile number bound"));
    }

    /*
     * Checks (or, with new_pay_password, changes) the pay password: code 1 ok, -21 no mobile bound,
     * -22 no pay password, -23 wrong pay password. Without pay_password only -21/-22 are checked.
     */
    static Reply payPassword(Req r) {
        Map<String, String> u = auth(r);
        if (u == null)
            return json(map("code", -1, "msg", "not logged in"));
        String set = u.get("paypassword"), given = r.get("pay_password"), next = r.get("new_pay_password");
        if (u.get("mobile").isEmpty())
            return json(map("code", -21, "msg", "no mobile number bound"));
        if (!next.isEmpty()) {
            if (!set.isEmpty() && !set.equalsIgnoreCase(given))
                return json(map("code", -23, "msg", "wrong pay password"));
            u.put("paypassword", next);
            return json(map("code", 1, "msg", "pay password set"));
        }
        if (set.isEmpty())
            return json(map("code", -22, "msg", "no pay password set"));
        if (r.p.containsKey("pay_password") && !set.equalsIgnoreCase(given))
            return json(map("code", -23, "msg", "wrong pay password"));
        return json(map("code", 1, "msg", "ok"));
    }

    /* Sets the pay password with an SMS code; binds the mobile number when none is bound yet. */
    static Reply resetPayPassword(Req r) {
        Map<String, String> u = auth(r);
        if (u == null)
            return json(map("status", 401, "msg", "not logged in"));
        if (!smsCodeOk(r))
            return json(map("status", 404, "msg", "wrong code"));
        String mobile = r.get("mobile");
        Map<String, String> other = userByMobile(mobile);
        if ((!u.get("mobile").isEmpty() && !u.get("mobile").equals(mobile)) || (other != null && other != u))
            return json(map("status", 403, "msg", "this mobile number is not the account's"));
        if (r.get("new_pay_password").isEmpty())
            return json(map("status", 400, "msg", "new pay password missing"));
        u.put("mobile", mobile);
        u.put("paypassword", r.get("new_pay_password"));
        smsCodes.remove(mobile);
        return json(map("status", 200, "msg", "pay password set"));
    }

    /* ---------------------------------------------------------------- profile */

    static Reply vipInfo(Req r, String uid) {
        Map<String, String> u = users.get(uid);
        if (u == null)
            return notFound(r);
        return json(map("vip", flag(u, "vip"), "hvip", flag(u, "hvip")));
    }

    static Reply userInfo(Req r, String uid) {
        Map<String, String> u = users.get(uid);
        if (u == null)
            return notFound(r);
        return json(map("userId", uid, "realname", u.get("realname"), "zhName", u.get("zhName"),
                "email", u.get("email"), "mobile", u.get("mobile"), "u_face", u.get("face"), "role", u.get("role"),
                "sex", u.get("sex"), "money", u.get("coins"), "isdeveloper", false, "islogin", true));
    }

    static Reply avatar(Req r, String uid) {
        r.p.put("uid", uid);
        Map<String, String> u = auth(r);
        if (u == null)
            return json(401, map("status", 401, "msg", "not logged in"));
        return json(map("avatar_url", u.get("face"), "avatar_var", "v=" + u.get("facever")));
    }

    static Reply inviters() {
        return json(map("status", 200, "statusText", "ok", "data", adnums));
    }

    /* ---------------------------------------------------------------- VIP and coins */

    static Reply vipPrices(String categoryId) {
        Map<String, String> c = categories.get(categoryId);
        List<Object> list = new ArrayList<>();
        for (Map<String, String> p : prices)
            if (p.get("category").equals(categoryId))
                list.add(pick(p, "id", "time_quantum", "time_quantum_name", "subscribe_price", "original_price",
                        "introduction"));
        if (c == null)
            return json(map("status", 404, "statusText", "no such category", "data", map("prices", list, "img_path", "")));
        return json(map("status", 200, "statusText", "ok", "data", map("prices", list, "img_path", c.get("img_path"))));
    }

    static Reply benefits(String level) {
        List<Object> list = new ArrayList<>();
        Object parent = null;
        for (Map<String, String> b : benefits) {
            if (!b.get("level").equals(level))
                continue;
            if ("true".equals(b.get("parent")))
                parent = pick(b, "title", "excerpt", "face_path");
            else
                list.add(pick(b, "title", "excerpt", "face_path"));
        }
        if (parent == null)
            return json(map("status", 404, "statusText", "no such member level", "data", list,
                    "parent", map("title", "", "excerpt", "", "face_path", "")));
        return json(map("status", 200, "statusText", "ok", "data", list, "parent", parent));
    }

    static Map<String, String> priceById(String id) {
        for (Map<String, String> p : prices)
            if (p.get("id").equals(id))
                return p;
        return null;
    }

    /* Pays a VIP period with the payer's coins; null when done, else why not. */
    static String buy(Map<String, String> payer, Map<String, String> to, String vid) {
        Map<String, String> p = priceById(vid);
        if (p == null)
            return "no such VIP plan: " + vid;
        double cost = number(p.get("subscribe_price")), coins = number(payer.get("coins"));
        if (coins < cost)
            return "not enough coins: balance " + money(coins) + ", price " + money(cost);
        payer.put("coins", money(coins - cost));
        String category = p.get("category");
        to.put(category.equals("774") ? "hvip" : category.equals("738") ? "svip" : "vip", "true");
        System.out.println("uid " + payer.get("uid") + " paid " + money(cost) + " coins: VIP plan " + vid + " for uid "
                + to.get("uid"));
        return null;
    }

    /* i.service.example/buyvip.json: answers status 200 or another status with msg. */
    static Reply buyVip(Req r) {
        Map<String, String> u = auth(r);
        if (u == null)
            return json(map("status", 401, "msg", "not logged in"));
        String err = buy(u, u, r.get("vid"));
        return json(err == null ? map("status", 200, "msg", "ok") : map("status", 402, "msg", err));
    }

    /* account.vendor.example/buyvip.json: answers code 1 or another code with msg. */
    static Reply buyVipForCode(Req r) {
        Map<String, String> u = auth(r);
        if (u == null)
            return json(map("code", -1, "msg", "not logged in"));
        Map<String, String> to = users.get(r.get("touid").isEmpty() ? r.get("uid") : r.get("touid"));
        if (to == null)
            return json(map("code", -2, "msg", "no such account: " + r.get("touid")));
        String err = buy(u, to, r.get("vid"));
        return json(err == null ? map("code", 1, "msg", "ok") : map("code", -3, "msg", err));
    }

    static Reply balance(String uid) {
        Map<String, String> u = users.get(uid);
        return u == null ? text("null") : json(map("uid", uid, "money", u.get("coins")));
    }

    /* Creates an order (type 5: a VIP plan id; type 11: coins to buy); it stays unpaid. */
    static Reply prepay(Req r) {
        Map<String, String> u = users.get(r.get("uid"));
        if (u == null)
            return json(map("code", 401, "data", map("desc", "no such account")));
        String type = r.get("type"), title;
        double count = r.get("amount").isEmpty() ? 1 : number(r.get("amount")), total;
        if (!(count >= 1))
            return json(map("code", 400, "data", map("desc", "bad amount")));
        if (type.equals("5")) {
            Map<String, String> p = priceById(r.get("id"));
            if (p == null)
                return json(map("code", 404, "data", map("desc", "no such VIP plan")));
            title = categories.get(p.get("category")).get("name") + " " + p.get("time_quantum_name");
            total = number(p.get("subscribe_price")) * count;
        } else if (type.equals("11")) {
            double coins = number(r.get("id"));
            if (!(coins > 0))
                return json(map("code", 400, "data", map("desc", "bad number of coins")));
            title = money(coins) + " coins";
            total = coins * count;
        } else {
            return json(map("code", 400, "data", map("desc", "unknown order type " + type)));
        }
        Map<String, String> order = new LinkedHashMap<>();
        order.put("id", String.valueOf(900001 + orders.size()));
        order.put("prepay_id", "wx" + order.get("id"));
        order.put("uid", u.get("uid"));
        order.put("title", title);
        order.put("desc", title + " for account " + u.get("uid"));
        order.put("total", money(total));
        order.put("paid", "false");
        orders.add(order);
        System.out.println("order " + order.get("id") + " created: " + order.get("desc") + ", " + order.get("total")
                + " (unpaid)");
        return json(map("code", 200, "data", pick(order, "id", "prepay_id", "title", "desc", "total")));
    }

    /* Payment confirmation: "true" only for a paid order, and none is ever paid here. */
    static Reply paypalComplete(Req r) {
        String paid = "false";
        for (Map<String, String> o : orders)
            if (o.get("id").equals(r.get("pay_key")) || o.get("prepay_id").equals(r.get("pay_key")))
                paid = o.get("paid");
        System.out.println("payment confirmation for pay_key " + r.get("pay_key") + ": " + paid);
        return text(paid);
    }

    static Reply setCoins(Req r) {
        Map<String, String> u = users.get(r.get("uid"));
        double coins = number(r.get("coins"));
        if (u == null || !(coins >= 0))
            return json(map("status", 400, "msg", "needs uid of an account and coins >= 0"));
        u.put("coins", money(coins));
        if (!r.get("earnings").isEmpty())
            u.put("earnings", money(number(r.get("earnings"))));
        System.out.println("admin: coins of " + u.get("uid") + " set to " + u.get("coins") + ", earnings " + u.get("earnings"));
        return json(map("status", 200, "uid", u.get("uid"), "coins", u.get("coins")));
    }

    /* ---------------------------------------------------------------- templates and uploads */

    static Reply templetList(String categoryId, int page, int limit) {
        List<Map<String, String>> all = new ArrayList<>();
        for (Map<String, String> t : templets)
            if (t.get("cat_id").equals(categoryId))
                all.add(t);
        limit = Math.max(1, limit);
        page = Math.max(1, page);
        int count = all.size(), pageCount = (count + limit - 1) / limit;
        List<Object> list = new ArrayList<>();
        for (Map<String, String> t : all.subList(Math.min((page - 1) * limit, count), Math.min(page * limit, count))) {
            Map<String, Object> item = pick(t, "id", "title", "cat_id", "img_path", "add_time", "excerpt", "user_id",
                    "price", "cat_name", "cat_explain", "source_path");
            item.put("broadcast_url", "http://file1.service.example/material/view/" + t.get("id") + ".html");
            list.add(item);
        }
        return json(map("status", 200, "statusText", "ok", "data", list,
                "paging", map("page", page, "count", count, "pageCount", pageCount)));
    }

    static Reply templetPage(String id) {
        for (Map<String, String> t : templets)
            if (t.get("id").equals(id))
                return html(200, t.get("title"), "<p>" + escape(t.get("excerpt")) + "</p><p>" + escape(t.get("cat_name"))
                        + "</p><img src=\"" + escape(t.get("img_path")) + "\">");
        return html(404, "No such template", "<p>" + escape(id) + "</p>");
    }

    /* Multipart upload, field "upload": stores the file and answers {data: {md5, url}}. */
    static Reply upload(Req r) {
        Matcher b = Pattern.compile("boundary=\"?([^\";]+)\"?").matcher(r.type);
        if (!b.find())
            return json(400, map("status", 400, "msg", "multipart/form-data expected"));
        String all = new String(r.body, LATIN1), delimiter = "\r\n--" + b.group(1);
        all = "\r\n" + all;
        for (int at = all.indexOf(delimiter); at >= 0; ) {
            int head = at + delimiter.length();
            int start = all.indexOf("\r\n\r\n", head), next = start < 0 ? -1 : all.indexOf(delimiter, start + 4);
            if (all.startsWith("--", head) || next < 0)
                break;
            String headers = all.substring(head, start);
            String name = first("(?i)[;\\s]name=\"([^\"]*)\"", headers);
            if ("upload".equals(name)) {
                byte[] data = all.substring(start + 4, next).getBytes(LATIN1);
                String fileName = first("(?i)filename=\"([^\"]*)\"", headers);
                fileName = fileName == null ? "" : new String(fileName.getBytes(LATIN1), UTF8);
                fileName = fileName.replaceAll(".*[/\\\\]", "").replaceAll("[^\\p{L}\\p{N}._-]", "_");
                fileName = fileName.isEmpty() ? "file" : fileName;
                String md5 = md5(data), path = "/online/files/" + md5 + "/";
                files.put(path + fileName, data);
                System.out.println("upload by uid " + r.get("uid") + ": " + data.length + " bytes -> " + path + fileName);
                return json(map("status", 200, "msg", "ok", "data", map("md5", md5,
                        "url", "http://qa.upload-host.example" + path + URLEncoder.encode(fileName, UTF8))));
            }
            at = next;
        }
        return json(400, map("status", 400, "msg", "no file in field \"upload\""));
    }

    static Reply download(Req r) {
        byte[] data = files.get(r.path);
        if (data == null)
            return notFound(r);
        String type = URLConnection.guessContentTypeFromName(r.path);
        return new Reply(200, type == null ? "application/octet-stream" : type, data);
    }

    /* The pictures that the seed names (banners, icons, thumbnails, faces): a plain square drawn here,
       its colour taken from the picture's name. */
    static Reply picture(String name) throws IOException {
        BufferedImage image = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(Color.getHSBColor((name.hashCode() & 0xff) / 256f, 0.6f, 0.8f));
        g.fillRect(0, 0, 64, 64);
        g.dispose();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        return new Reply(200, "image/png", png.toByteArray());
    }

    /* ---------------------------------------------------------------- withdrawals */

    static Reply myAccount(Req r) {
        Map<String, String> u = auth(r);
        if (u == null)
            return json(map("status", 401, "msg", "not logged in"));
        Map<String, String> bank = banks.containsKey(u.get("uid")) ? banks.get(u.get("uid")) : new HashMap<>();
        Map<String, Object> data = new LinkedHashMap<>();
        for (String key : new String[] {"account_name", "bank_id", "bank_name", "account_bank", "account_id",
                "province_id", "city_id", "province_name", "city_name", "account_flag"})
            data.put(key, bank.containsKey(key) ? bank.get(key) : "");
        data.put("money", u.get("earnings"));
        return json(map("status", 200, "msg", "ok", "data", data));
    }

    static Reply modifyBankInfo(Req r, String uid) {
        r.p.put("uid", uid);
        Map<String, String> u = auth(r);
        if (u == null)
            return json(map("status", 401, "msg", "not logged in"));
        if (r.get("account_name").isEmpty() || r.get("bank_name").isEmpty() || r.get("account_id").isEmpty())
            return json(map("status", 400, "msg", "account name, bank and account number needed"));
        Map<String, String> bank = banks.containsKey(uid) ? banks.get(uid) : new LinkedHashMap<>();
        for (String key : new String[] {"account_name", "province_name", "city_name", "bank_id", "bank_name",
                "account_bank", "account_id"})
            bank.put(key, r.get(key));
        bank.put("uid", uid);
        bank.put("account_flag", "1");
        banks.put(uid, bank);
        return json(map("status", 200, "msg", "bank card saved"));
    }

    static Reply withdrawList(Req r) {
        Map<String, String> u = auth(r);
        List<Object> list = new ArrayList<>();
        if (u == null)
            return json(map("status", 401, "statusText", "not logged in", "current", 0, "pageCount", 0, "count", 0,
                    "data", list));
        List<Map<String, String>> mine = new ArrayList<>();
        for (int i = withdraws.size() - 1; i >= 0; i--)
            if (withdraws.get(i).get("uid").equals(u.get("uid")))
                mine.add(withdraws.get(i));
        int limit = 10, page = Math.max(1, (int) Math.max(1, number(r.get("p"))));
        int count = mine.size(), pageCount = (count + limit - 1) / limit;
        for (Map<String, String> w : mine.subList(Math.min((page - 1) * limit, count), Math.min(page * limit, count))) {
            Map<String, Object> item = pick(w, "id", "amount", "state", "account_id", "modified", "bank_name",
                    "account_bank", "account_name", "created");
            item.put("user_id", w.get("uid"));
            item.put("unit", "CNY");
            item.put("scale", "1");
            item.put("lan_id", "1");
            list.add(item);
        }
        return json(map("status", 200, "statusText", "ok", "current", page, "pageCount", pageCount, "count", count,
                "data", list));
    }

    /* To the bank card, or to Alipay when name and openid (the Alipay account) are given. */
    static Reply applyWithdraw(Req r) {
        Map<String, String> u = auth(r);
        if (u == null)
            return json(map("status", 401, "msg", "not logged in"));
        if (u.get("paypassword").isEmpty() || !u.get("paypassword").equalsIgnoreCase(r.get("pay_password")))
            return json(map("status", 403, "msg", "wrong pay password"));
        double amount = number(r.get("amount")), earnings = number(u.get("earnings"));
        if (!(amount >= 1))
            return json(map("status", 400, "msg", "amount below 1"));
        if (amount > earnings)
            return json(map("status", 400, "msg", "amount above the balance " + money(earnings)));
        Map<String, String> w = new LinkedHashMap<>();
        if (r.p.containsKey("openid")) {
            if (r.get("name").isEmpty() || r.get("openid").isEmpty())
                return json(map("status", 400, "msg", "Alipay name and account needed"));
            w.put("bank_name", "支付宝");
            w.put("account_bank", "");
            w.put("account_id", r.get("openid"));
            w.put("account_name", r.get("name"));
        } else {
            Map<String, String> bank = banks.get(u.get("uid"));
            if (bank == null || bank.get("account_id").isEmpty())
                return json(map("status", 400, "msg", "no bank card"));
            for (String key : new String[] {"bank_name", "account_bank", "account_id", "account_name"})
                w.put(key, bank.get(key));
        }
        String now = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
        w.put("id", String.valueOf(withdraws.size() + 1));
        w.put("uid", u.get("uid"));
        w.put("amount", money(amount));
        w.put("state", "0");
        w.put("created", now);
        w.put("modified", now);
        withdraws.add(w);
        u.put("earnings", money(earnings - amount));
        System.out.println("withdrawal " + w.get("id") + " of " + w.get("amount") + " by uid " + u.get("uid") + " to "
                + w.get("bank_name") + " " + w.get("account_id"));
        return json(map("status", 200, "msg", "withdrawal applied"));
    }

    /* ---------------------------------------------------------------- licence */

    /* The licence server refuses every serial number; the app shows its error on "error". */
    static Reply activate(Req r) {
        System.out.println("licence check for serial " + r.get("seriesNum") + " from device " + r.get("sendNUm") + ": refused");
        return text("error");
    }

    /* ---------------------------------------------------------------- helpers */

    static Map<String, Object> map(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2)
            m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    static Map<String, Object> pick(Map<String, String> rec, String... keys) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (String key : keys)
            m.put(key, rec.containsKey(key) ? rec.get(key) : "");
        return m;
    }

    static boolean flag(Map<String, String> rec, String key) {
        return "true".equals(rec.get(key));
    }

    static double number(String s) {
        try {
            return Double.parseDouble(s);
        } catch (RuntimeException e) {
            return Double.NaN;
        }
    }

    static String money(double d) {
        return String.format(Locale.ROOT, "%.2f", d);
    }

    static String first(String regex, String s) {
        Matcher m = Pattern.compile(regex).matcher(s);
        return m.find() ? m.group(1) : null;
    }

    static byte[] bytes(int n) {
        byte[] b = new byte[n];
        random.nextBytes(b);
        return b;
    }

    static String hex(byte[] b) {
        StringBuilder sb = new StringBuilder();
        for (byte x : b)
            sb.append(String.format("%02x", x & 0xff));
        return sb.toString();
    }

    static String md5(byte[] data) {
        try {
            return hex(MessageDigest.getInstance("MD5").digest(data));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    static String toJson(Object o) {
        if (o == null)
            return "null";
        if (o instanceof Number || o instanceof Boolean)
            return o.toString();
        StringBuilder sb = new StringBuilder();
        if (o instanceof Map) {
            for (Map.Entry<?, ?> e : ((Map<?, ?>) o).entrySet())
                sb.append(sb.length() == 0 ? "{" : ",").append(toJson(String.valueOf(e.getKey()))).append(':')
                        .append(toJson(e.getValue()));
            return sb.length() == 0 ? "{}" : sb.append('}').toString();
        }
        if (o instanceof Collection) {
            for (Object item : (Collection<?>) o)
                sb.append(sb.length() == 0 ? "[" : ",").append(toJson(item));
            return sb.length() == 0 ? "[]" : sb.append(']').toString();
        }
        sb.append('"');
        for (char c : o.toString().toCharArray()) {
            if (c == '"' || c == '\\')
                sb.append('\\').append(c);
            else if (c < 0x20)
                sb.append(String.format("\\u%04x", (int) c));
            else
                sb.append(c);
        }
        return sb.append('"').toString();
    }
}
