/*
 * Stand-in for the app's own server (util.ServerConfig's endpoints: cloud sync, image sync, login, register,
 * password change and reset, avatar upload, data export by e-mail, skins, announcements, banner, update
 * check, daily sign-in and log upload), which cannot be had. It runs on this machine only (127.0.0.1), over
 * HTTPS with stubs/server/localhost.p12, the key of the certificate the app pins (res/raw/andjz.crt).
 * It keeps accounts, tokens and each user's synced rows (in memory, and in data/state.json when started
 * with a data directory), merges what the app uploads and answers with the rows the user has here.
 * SMS codes and e-mails go to this server's log instead of a phone or a mailbox; third-party sign-in
 * (OAuth) is a plain stand-in that trusts the open id it is given. Skins, announcements, the banner and
 * the current app version are read from content.json; files (skins, uploaded images, avatars, logs) are
 * kept and served under files/.
 * Start: see stubs/server/README.md.
 */
package com.lormevio.accounting.server;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.Provider;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class StandInServer {

    /** Salts and keys the app signs with (the app's placeholders; the same on both sides). */
    private static final String SYNC_SALT = "YOUR_SYNC_SIGN_SALT";
    private static final String IMAGE_SALT = "YOUR_SIGN_SALT";
    private static final String SMS_KEY = "YOUR_SIGN_KEY";
    private static final long TOKEN_LIFETIME_MILLIS = 30L * 24 * 60 * 60 * 1000;

    /** Key columns of each synced table (a row of a table is one user's row with these values). */
    private static final Map<String, String[]> KEYS = new LinkedHashMap<>();

    static {
        KEYS.put("bk_user", new String[]{"cuserid"});
        KEYS.put("bk_bill_type", new String[]{"id"});
        KEYS.put("bk_user_bill", new String[]{"id"});
        KEYS.put("bk_books_type", new String[]{"cbooksid"});
        KEYS.put("bk_fund_info", new String[]{"cfundid"});
        KEYS.put("bk_member", new String[]{"cmemberid"});
        KEYS.put("bk_member_charge", new String[]{"ichargeid", "cmemberid"});
        KEYS.put("bk_user_budget", new String[]{"ibid"});
        KEYS.put("bk_user_charge", new String[]{"ichargeid"});
        KEYS.put("bk_charge_period_config", new String[]{"iconfigid"});
        KEYS.put("bk_user_remind", new String[]{"cremindid"});
        KEYS.put("bk_user_credit", new String[]{"ccreditid"});
        KEYS.put("bk_loan", new String[]{"loanid"});
        KEYS.put("bk_credit_repayment", new String[]{"crepaymentid"});
        KEYS.put("bk_transfer_cycle", new String[]{"icycleid"});
    }

    static class Account {
        String userId;
        String mobileNo;
        String pwdMd5;
        String openId;
        String icon;
        String addDate;
        int signInDays;
        String signInDate;
    }

    static class Token {
        String userId;
        String appId;
        long expiresAt;
    }

    static class State {
        Map<String, Account> accounts = new LinkedHashMap<>();
        Map<String, Token> tokens = new LinkedHashMap<>();
        /** user id -> table -> row key -> row */
        Map<String, Map<String, Map<String, JsonObject>>> rows = new LinkedHashMap<>();
        Map<String, Long> versions = new LinkedHashMap<>();
        Map<String, Integer> themeOpens = new LinkedHashMap<>();
    }

    private final File dir;
    private final File stateFile;
    private final Gson gson = new GsonBuilder().setPrettyPrinting().create();
    private final Map<String, String> smsCodes = new HashMap<>();
    private State state = new State();
    private HttpsServer server;

    /**
     * @param dir       the server's directory: localhost.p12, content.json, files/
     * @param stateFile where accounts and rows are kept between runs, or null to keep them in memory only
     */
    public StandInServer(File dir, File stateFile) {
        this.dir = dir;
        this.stateFile = stateFile;
    }

    /** Arguments: [port, 8443] [server directory, stubs/server]; see stubs/server/README.md. */
    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8443;
        File dir = new File(args.length > 1 ? args[1] : "stubs/server");
        StandInServer server = new StandInServer(dir, new File(dir, "data/state.json"));
        server.start(port);
        log("stand-in server on " + server.getBaseUrl() + " (Ctrl-C stops it)");
    }

    public synchronized void start(int port) throws Exception {
        if (stateFile != null && stateFile.isFile()) {
            try (Reader reader = Files.newBufferedReader(stateFile.toPath(), StandardCharsets.UTF_8)) {
                state = gson.fromJson(reader, State.class);
            }
        }
        char[] password = "changeit".toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(new File(dir, "localhost.p12"))) {
            keyStore.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, password);
        // Under Robolectric, Conscrypt is the first security provider and the JDK's own TLS cannot start
        // beside it (its EC set-up asks Conscrypt), so the TLS of Conscrypt serves when it is on the class path.
        Provider conscrypt = null;
        try {
            conscrypt = (Provider) Class.forName("org.conscrypt.Conscrypt").getMethod("newProvider").invoke(null);
        } catch (ReflectiveOperationException | LinkageError e) {
            // not on the class path: the JDK's TLS serves
        }
        SSLContext ssl = conscrypt != null ? SSLContext.getInstance("TLS", conscrypt) : SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, new SecureRandom());
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                serve(exchange);
            }
        });
        server.start();
    }

    public synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    public String getBaseUrl() {
        return "https://127.0.0.1:" + server.getAddress().getPort();
    }

    /** The last SMS code sent to this number (what the phone would have received), or null. */
    public synchronized String sentCode(String mobileNo) {
        return smsCodes.get(mobileNo);
    }

    /** Ends every login of this number, as the server does when a token's lifetime is over. */
    public synchronized void expireTokens(String mobileNo) {
        Account account = state.accounts.get(mobileNo);
        for (Token token : state.tokens.values()) {
            if (account != null && token.userId.equals(account.userId)) {
                token.expiresAt = 0;
            }
        }
    }

    // ------------------------------------------------------------------ requests

    private void serve(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        try {
            byte[] body = readAll(exchange.getRequestBody());
            String type = exchange.getRequestHeaders().getFirst("Content-Type");
            Map<String, String> params = new HashMap<>();
            Map<String, byte[]> files = new HashMap<>();
            if (type != null && type.startsWith("multipart/")) {
                parseMultipart(body, type, params, files);
            } else if (body.length > 0) {
                parseForm(new String(body, StandardCharsets.UTF_8), params);
            }
            String query = exchange.getRequestURI().getRawQuery();
            if (query != null) {
                parseForm(query, params);
            }
            log(exchange.getRequestMethod() + " " + path + " " + params.keySet());
            if ("/sync/syncdata.go".equals(path)) {
                send(exchange, 200, "application/zip", sync(exchange, files.get("file")));
                return;
            }
            JsonObject reply;
            synchronized (this) {
                reply = answer(path, exchange, params, files);
                save();
            }
            if (reply == null) {
                sendFile(exchange, path);
            } else {
                send(exchange, 200, "application/json;charset=utf-8", reply.toString().getBytes(StandardCharsets.UTF_8));
            }
        } catch (Exception e) {
            log("error on " + path + ": " + e);
            send(exchange, 500, "application/json;charset=utf-8", result(9009, "服务器开小差去了,请稍后重试").toString().getBytes(StandardCharsets.UTF_8));
        }
    }

    /** The JSON answer of a path, or null for a file. */
    private JsonObject answer(String path, HttpExchange exchange, Map<String, String> p, Map<String, byte[]> files) throws IOException {
        switch (path) {
            case "/user/mobregisterchk.go":
                return sendCode(p, false);
            case "/user/forgetpwd.go":
                return sendCode(p, true);
            case "/user/mobyzmchk.go":
            case "/user/forgetpwdyz.go":
                return codeMatches(p) ? result(1, "") : result(0, "验证码错误");
            case "/user/mobregister.go":
                return register(p);
            case "/user/resetpwd.go":
                return resetPassword(p);
            case "/user/login.go":
                return login(p);
            case "/oauth/oauthlogin.go":
                return oauthLogin(p);
            case "/user/modify.go":
                return modifyPassword(p);
            case "/user/uploadIcon.go":
                return uploadIcon(p, files);
            case "/user/initUserData.go":
                return initUserData(p);
            case "/user/sendChargeEmail.go":
                return sendChargeEmail(p);
            case "/sync/syncimg.go":
                return syncImage(exchange, files);
            case "/user/userSignIn.go":
                return signIn(p);
            case "/admin/applog.go":
                return uploadLog(exchange, files);
            case "/user/themes.go":
                return themes();
            case "/user/themeCount.go":
                return themeCount(p);
            case "/admin/announcement.go":
                return announcements(p);
            case "/app/banner_2.0.json":
                return content().getAsJsonObject("banner");
            case "/trade/start.go":
                JsonObject start = result(1, "");
                JsonObject results = new JsonObject();
                results.add("app", content().getAsJsonObject("app"));
                results.add("telephone", content().get("telephone"));
                start.add("results", results);
                return start;
            case "/admin/productProposal.go":
                log("feedback from " + p.get("cuserid") + ": " + p);
                return result(1, "感谢您的反馈");
            default:
                return null;
        }
    }

    private JsonObject sendCode(Map<String, String> p, boolean forReset) {
        String mobileNo = p.get("mobileNo");
        String raw = "mobileNo=" + mobileNo + "&timestamp=" + p.get("timestamp") + "&key=" + SMS_KEY;
        if (mobileNo == null || !md5(raw).toUpperCase(Locale.US).equals(p.get("signMsg"))) {
            return result(9002, "签名校验失败");
        }
        boolean registered = state.accounts.containsKey(mobileNo);
        if (forReset && !registered) {
            return result(10001, "该手机号未注册");
        }
        if (!forReset && registered) {
            return result(0, "该手机号已注册");
        }
        String code = String.valueOf(100000 + new SecureRandom().nextInt(900000));
        smsCodes.put(mobileNo, code);
        log("SMS to " + mobileNo + ": 验证码 " + code);
        return result(1, "验证码发送成功");
    }

    private boolean codeMatches(Map<String, String> p) {
        String code = smsCodes.get(p.get("mobileNo"));
        return code != null && code.equals(p.get("yzm"));
    }

    private JsonObject register(Map<String, String> p) {
        if (!codeMatches(p)) {
            return result(0, "验证码错误");
        }
        String mobileNo = p.get("mobileNo");
        if (state.accounts.containsKey(mobileNo)) {
            return result(0, "该手机号已注册");
        }
        Account account = new Account();
        // the app's local user becomes the account, so what it recorded before stays its own
        account.userId = p.get("cuserid");
        account.mobileNo = mobileNo;
        account.pwdMd5 = md5(p.get("pwd"));
        account.addDate = now();
        state.accounts.put(mobileNo, account);
        smsCodes.remove(mobileNo);
        return result(1, "注册成功");
    }

    private JsonObject resetPassword(Map<String, String> p) {
        Account account = state.accounts.get(p.get("mobileNo"));
        if (account == null || !codeMatches(p)) {
            return result(0, "验证码错误");
        }
        account.pwdMd5 = md5(p.get("pwd"));
        smsCodes.remove(account.mobileNo);
        revokeTokens(account.userId);
        return result(1, "密码重置成功");
    }

    private JsonObject login(Map<String, String> p) {
        Account account = state.accounts.get(p.get("mobileNo"));
        if (account == null || p.get("pwd") == null || !md5(p.get("pwd")).equals(account.pwdMd5)) {
            return result(0, "手机号或密码错误");
        }
        return loginResult(account);
    }

    private JsonObject oauthLogin(Map<String, String> p) {
        String openId = p.containsKey("openId") ? p.get("openId") : p.get("openid");
        if (openId == null || openId.isEmpty()) {
            return result(0, "授权失败");
        }
        String name = "oauth:" + openId;
        Account account = state.accounts.get(name);
        if (account == null) {
            account = new Account();
            account.userId = p.containsKey("cuserid") ? p.get("cuserid") : UUID.randomUUID().toString();
            account.openId = openId;
            account.addDate = now();
            state.accounts.put(name, account);
        }
        return loginResult(account);
    }

    private JsonObject loginResult(Account account) {
        Token token = new Token();
        token.userId = account.userId;
        token.appId = UUID.randomUUID().toString();
        token.expiresAt = System.currentTimeMillis() + TOKEN_LIFETIME_MILLIS;
        String accessToken = UUID.randomUUID().toString();
        state.tokens.put(accessToken, token);

        JsonObject user = row(account.userId, "bk_user", account.userId);
        user = user == null ? new JsonObject() : user.deepCopy();
        user.addProperty("cuserid", account.userId);
        if (account.mobileNo != null) {
            user.addProperty("cmobileno", account.mobileNo);
        }
        if (account.openId != null && !user.has("cusername")) {
            user.addProperty("cusername", account.openId);
        }
        if (account.icon != null) {
            user.addProperty("cicon", account.icon);
        }
        if (!user.has("cadddate")) {
            user.addProperty("cadddate", account.addDate);
            user.addProperty("cwritedate", account.addDate);
        }
        JsonObject results = new JsonObject();
        results.addProperty("appId", token.appId);
        results.addProperty("accessToken", accessToken);
        results.add("user", user);
        results.add("fundInfo", rows(account.userId, "bk_fund_info", 0));
        results.add("userBill", rows(account.userId, "bk_user_bill", 0));
        results.add("bookType", rows(account.userId, "bk_books_type", 0));
        results.add("bk_bill_type", rows(account.userId, "bk_bill_type", 0));
        results.add("bk_member", rows(account.userId, "bk_member", 0));
        results.add("bookBillArray", new JsonArray());
        JsonObject reply = result(1, "登录成功");
        reply.add("results", results);
        return reply;
    }

    /** The account of a live token sent with the request and matching cuserid, or null. */
    private Account loggedIn(Map<String, String> p) {
        Token token = p.get("accessToken") == null ? null : state.tokens.get(p.get("accessToken"));
        if (token == null || token.expiresAt < System.currentTimeMillis() || !token.appId.equals(p.get("appId"))
                || !token.userId.equals(p.get("cuserid"))) {
            return null;
        }
        return accountOf(token.userId);
    }

    private JsonObject tokenExpired() {
        return result(9003, "登录已过期，请重新登录");
    }

    private JsonObject modifyPassword(Map<String, String> p) {
        Account account = loggedIn(p);
        if (account == null) {
            return tokenExpired();
        }
        if (!md5(p.get("oldValue")).equals(account.pwdMd5)) {
            return result(0, "原密码错误");
        }
        account.pwdMd5 = md5(p.get("newValue"));
        revokeTokens(account.userId);
        return result(1, "密码修改成功，请重新登录");
    }

    private JsonObject uploadIcon(Map<String, String> p, Map<String, byte[]> files) throws IOException {
        Account account = loggedIn(p);
        if (account == null) {
            return tokenExpired();
        }
        byte[] icon = files.get("icon");
        if (icon == null) {
            return result(0, "没有头像文件");
        }
        account.icon = "/icon/" + account.userId + ".jpg";
        writeFile(account.icon, icon);
        JsonObject user = row(account.userId, "bk_user", account.userId);
        if (user != null) {
            user.addProperty("cicon", account.icon);
        }
        JsonObject reply = result(1, "头像上传成功");
        JsonObject results = new JsonObject();
        results.addProperty("icon", account.icon);
        reply.add("results", results);
        return reply;
    }

    private JsonObject sendChargeEmail(Map<String, String> p) throws IOException {
        Account account = loggedIn(p);
        if (account == null) {
            return tokenExpired();
        }
        String begin = p.get("beginDate");
        String end = p.get("endDate");
        StringBuilder mail = new StringBuilder("日期,金额,类别,备注\n");
        int count = 0;
        for (JsonElement item : rows(account.userId, "bk_user_charge", 0)) {
            JsonObject charge = item.getAsJsonObject();
            String date = text(charge, "cbilldate");
            if (text(charge, "operatortype").equals("2") || date.compareTo(begin) < 0 || date.substring(0, Math.min(10, date.length())).compareTo(end) > 0) {
                continue;
            }
            mail.append(date).append(',').append(text(charge, "imoney")).append(',').append(text(charge, "ibillid"))
                    .append(',').append(text(charge, "cmemo")).append('\n');
            count++;
        }
        writeFile("/mail/" + p.get("email") + ".csv", mail.toString().getBytes(StandardCharsets.UTF_8));
        log("mail to " + p.get("email") + ": " + count + " records " + begin + " - " + end);
        return result(1, "发送成功，请查收邮件");
    }

    private JsonObject initUserData(Map<String, String> p) {
        String oldUserId = p.get("oldUserId");
        String newUserId = p.get("cuserId");
        Account account = accountOf(oldUserId);
        if (account == null || newUserId == null) {
            return result(10001, "用户不存在");
        }
        account.userId = newUserId;
        state.rows.remove(oldUserId);
        state.versions.remove(oldUserId);
        for (Token token : state.tokens.values()) {
            if (token.userId.equals(oldUserId)) {
                token.userId = newUserId;
            }
        }
        return result(1, "");
    }

    private JsonObject syncImage(HttpExchange exchange, Map<String, byte[]> files) throws IOException {
        String userId = exchange.getRequestHeaders().getFirst("cuserId");
        String imageName = exchange.getRequestHeaders().getFirst("imageName");
        String thumbName = exchange.getRequestHeaders().getFirst("thumbName");
        String syncType = exchange.getRequestHeaders().getFirst("syncType");
        if (!md5(userId + imageName + thumbName + syncType + IMAGE_SALT).equals(exchange.getRequestHeaders().getFirst("sign"))) {
            return result(9002, "签名校验失败");
        }
        if (files.get("imageName") == null || files.get("thumbName") == null) {
            return result(0, "没有图片文件");
        }
        writeFile("/image/sync/" + new File(imageName).getName(), files.get("imageName"));
        writeFile("/image/sync/" + new File(thumbName).getName(), files.get("thumbName"));
        return result(1, "");
    }

    private JsonObject signIn(Map<String, String> p) {
        Account account = accountOf(p.get("cuserid"));
        if (account == null) {
            return result(10001, "用户不存在");
        }
        String today = p.get("today");
        if (!today.equals(account.signInDate)) {
            account.signInDays = isDayBefore(account.signInDate, today) ? account.signInDays + 1 : 1;
            account.signInDate = today;
        }
        JsonObject tree = new JsonObject();
        tree.addProperty("cuserid", account.userId);
        tree.addProperty("isignin", account.signInDays);
        tree.addProperty("isignindate", account.signInDate);
        JsonObject images = content().getAsJsonObject("tree");
        tree.addProperty("userTreeImg", text(images, "userTreeImg"));
        tree.addProperty("wateringImg", text(images, "wateringImg"));
        JsonObject results = new JsonObject();
        results.add("userTree", tree);
        JsonObject reply = result(1, "签到成功");
        reply.add("results", results);
        return reply;
    }

    private JsonObject uploadLog(HttpExchange exchange, Map<String, byte[]> files) throws IOException {
        byte[] file = files.get("file");
        if (file == null) {
            return result(0, "没有日志文件");
        }
        String name = "/log/" + exchange.getRequestHeaders().getFirst("cuserid") + "_" + System.currentTimeMillis() + ".zip";
        writeFile(name, file);
        log("log " + name + ": " + exchange.getRequestHeaders().getFirst("cmemo"));
        return result(1, "");
    }

    private JsonObject themes() {
        JsonObject results = new JsonObject();
        results.add("themeconfig", content().getAsJsonArray("themes"));
        results.addProperty("version", text(content(), "themesVersion"));
        JsonObject reply = result(1, "");
        reply.add("results", results);
        return reply;
    }

    private JsonObject themeCount(Map<String, String> p) {
        String themeId = p.get("themeId");
        Integer count = state.themeOpens.get(themeId);
        state.themeOpens.put(themeId, count == null ? 1 : count + 1);
        return result(1, "");
    }

    /** Newest first, 10 a page (pn); new_announcement tells whether one is newer than the app's aid. */
    private JsonObject announcements(Map<String, String> p) {
        List<JsonObject> all = new ArrayList<>();
        for (JsonElement item : content().getAsJsonArray("announcements")) {
            all.add(item.getAsJsonObject());
        }
        all.sort((a, b) -> Integer.compare(b.get("aid").getAsInt(), a.get("aid").getAsInt()));
        int page = p.get("pn") == null ? 1 : Integer.parseInt(p.get("pn"));
        int seen = p.get("aid") == null || p.get("aid").isEmpty() ? 0 : Integer.parseInt(p.get("aid"));
        JsonArray list = new JsonArray();
        for (int i = (page - 1) * 10; i < all.size() && i < page * 10; i++) {
            list.add(all.get(i));
        }
        JsonObject results = new JsonObject();
        results.addProperty("new_announcement", !all.isEmpty() && all.get(0).get("aid").getAsInt() > seen ? 1 : 0);
        results.add("announcements", list);
        JsonObject reply = result(1, "");
        reply.addProperty("pn", page);
        reply.addProperty("tp", (all.size() + 9) / 10);
        reply.addProperty("tr", all.size());
        reply.add("results", results);
        return reply;
    }

    // ------------------------------------------------------------------ sync

    /**
     * Merges the uploaded rows into the user's rows (a deletion stays; otherwise the later cwritedate wins)
     * and answers, zipped like the upload, with every row of the user changed after the app's iversion.
     */
    private byte[] sync(HttpExchange exchange, byte[] zip) throws IOException {
        String userId = exchange.getRequestHeaders().getFirst("cuserid");
        String timestamp = exchange.getRequestHeaders().getFirst("timestamp");
        String iversion = exchange.getRequestHeaders().getFirst("iversion");
        String sign = md5(userId + exchange.getRequestHeaders().getFirst("imei") + timestamp
                + exchange.getRequestHeaders().getFirst("source") + iversion + SYNC_SALT);
        JsonObject reply;
        synchronized (this) {
            if (!sign.equals(exchange.getRequestHeaders().getFirst("sign"))) {
                reply = result(9002, "签名校验失败");
            } else if (accountOf(userId) == null) {
                reply = result(10001, "用户不存在");
            } else if (zip == null) {
                reply = result(0, "没有同步文件");
            } else {
                long clientVersion = Long.parseLong(iversion);
                Long known = state.versions.get(userId);
                long version = Math.max(known == null ? 0 : known, clientVersion) + 1;
                state.versions.put(userId, version);
                JsonObject upload = JsonParser.parseString(new String(unzip(zip), StandardCharsets.UTF_8)).getAsJsonObject();
                for (Map.Entry<String, String[]> table : KEYS.entrySet()) {
                    if (upload.has(table.getKey()) && upload.get(table.getKey()).isJsonArray()) {
                        for (JsonElement item : upload.getAsJsonArray(table.getKey())) {
                            merge(userId, table.getKey(), item.getAsJsonObject(), version);
                        }
                    }
                }
                reply = result(1, "");
                reply.addProperty("syncversion", version);
                for (String table : KEYS.keySet()) {
                    reply.add(table, rows(userId, table, clientVersion));
                }
                save();
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipOutputStream zipOut = new ZipOutputStream(out)) {
            zipOut.putNextEntry(new ZipEntry("server.json"));
            zipOut.write(reply.toString().getBytes(StandardCharsets.UTF_8));
            zipOut.closeEntry();
        }
        return out.toByteArray();
    }

    private void merge(String userId, String table, JsonObject row, long version) {
        if ("bk_user".equals(table) && !userId.equals(text(row, "cuserid"))) {
            return;
        }
        String key = key(table, row);
        Map<String, JsonObject> stored = table(userId, table);
        JsonObject old = stored.get(key);
        if (old == null || !"2".equals(text(old, "operatortype")) && ("2".equals(text(row, "operatortype"))
                || text(row, "cwritedate").compareTo(text(old, "cwritedate")) >= 0)) {
            JsonObject copy = row.deepCopy();
            copy.addProperty("iversion", version);
            stored.put(key, copy);
        }
    }

    private static String key(String table, JsonObject row) {
        StringBuilder key = new StringBuilder();
        for (String column : KEYS.get(table)) {
            key.append(text(row, column)).append('|');
        }
        return key.toString();
    }

    private Map<String, JsonObject> table(String userId, String table) {
        Map<String, Map<String, JsonObject>> tables = state.rows.get(userId);
        if (tables == null) {
            tables = new LinkedHashMap<>();
            state.rows.put(userId, tables);
        }
        Map<String, JsonObject> rows = tables.get(table);
        if (rows == null) {
            rows = new LinkedHashMap<>();
            tables.put(table, rows);
        }
        return rows;
    }

    private JsonObject row(String userId, String table, String id) {
        return table(userId, table).get(id + "|");
    }

    /** The user's rows of a table changed after the given version. */
    private JsonArray rows(String userId, String table, long after) {
        JsonArray list = new JsonArray();
        for (JsonObject row : table(userId, table).values()) {
            if (row.get("iversion").getAsLong() > after) {
                list.add(row);
            }
        }
        return list;
    }

    // ------------------------------------------------------------------ helpers

    private Account accountOf(String userId) {
        for (Account account : state.accounts.values()) {
            if (account.userId.equals(userId)) {
                return account;
            }
        }
        return null;
    }

    private void revokeTokens(String userId) {
        for (Token token : state.tokens.values()) {
            if (token.userId.equals(userId)) {
                token.expiresAt = 0;
            }
        }
    }

    private JsonObject content() {
        File file = new File(dir, "content.json");
        try {
            // "{base}" in content.json stands for this server's address (the app loads those URLs as they are)
            String text = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
            return JsonParser.parseString(text.replace("{base}", getBaseUrl())).getAsJsonObject();
        } catch (IOException e) {
            throw new IllegalStateException("cannot read " + file, e);
        }
    }

    private void save() throws IOException {
        if (stateFile != null) {
            stateFile.getParentFile().mkdirs();
            Files.write(stateFile.toPath(), gson.toJson(state).getBytes(StandardCharsets.UTF_8));
        }
    }

    private void writeFile(String path, byte[] data) throws IOException {
        File file = new File(new File(dir, "files"), path);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), data);
    }

    private void sendFile(HttpExchange exchange, String path) throws IOException {
        File root = new File(dir, "files").getCanonicalFile();
        File file = new File(root, path).getCanonicalFile();
        if (!file.isFile() || !file.getPath().startsWith(root.getPath() + File.separator)) {
            send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
        } else {
            send(exchange, 200, "application/octet-stream", Files.readAllBytes(file.toPath()));
        }
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] data) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, data.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(data);
        }
    }

    private static JsonObject result(int code, String desc) {
        JsonObject reply = new JsonObject();
        reply.addProperty("code", code);
        reply.addProperty("desc", desc);
        return reply;
    }

    private static String text(JsonObject object, String name) {
        JsonElement value = object == null ? null : object.get(name);
        return value == null || value.isJsonNull() ? "" : value.getAsString();
    }

    private static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.CHINA).format(new Date());
    }

    private static boolean isDayBefore(String day, String today) {
        try {
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);
            return day != null && format.parse(today).getTime() - format.parse(day).getTime() == 24L * 60 * 60 * 1000;
        } catch (java.text.ParseException e) {
            return false;
        }
    }

    static String md5(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(String.valueOf(text).getBytes(StandardCharsets.UTF_8));
            return String.format("%032x", new BigInteger(1, digest));
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void log(String message) {
        System.out.println("[stand-in server] " + message);
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int len;
        while ((len = in.read(buffer)) != -1) {
            out.write(buffer, 0, len);
        }
        return out.toByteArray();
    }

    private static byte[] unzip(byte[] zip) throws IOException {
        try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip))) {
            ZipEntry entry;
            while ((entry = in.getNextEntry()) != null) {
                if (!entry.isDirectory() && entry.getName().endsWith(".json")) {
                    return readAll(in);
                }
            }
        }
        throw new IOException("no json file in the zip");
    }

    private static void parseForm(String body, Map<String, String> params) throws IOException {
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                params.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
    }

    /** multipart/form-data: text parts go to params, parts with a file name to files (by part name). */
    private static void parseMultipart(byte[] body, String type, Map<String, String> params, Map<String, byte[]> files) {
        String boundary = "--" + type.substring(type.indexOf("boundary=") + 9).replace("\"", "");
        byte[] mark = ("\r\n" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int start = indexOf(body, boundary.getBytes(StandardCharsets.ISO_8859_1), 0) + boundary.length() + 2;
        while (start > boundary.length() + 1 && start < body.length) {
            int end = indexOf(body, mark, start);
            if (end < 0) {
                break;
            }
            int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            String headers = new String(body, start, headersEnd - start, StandardCharsets.UTF_8);
            byte[] data = new byte[end - headersEnd - 4];
            System.arraycopy(body, headersEnd + 4, data, 0, data.length);
            String name = attribute(headers, "name");
            if (name != null) {
                if (attribute(headers, "filename") != null) {
                    files.put(name, data);
                } else {
                    params.put(name, new String(data, StandardCharsets.UTF_8));
                }
            }
            start = end + mark.length + 2;
        }
    }

    private static String attribute(String headers, String name) {
        int at = headers.indexOf("; " + name + "=\"");
        if (at < 0) {
            return null;
        }
        int from = at + name.length() + 4;
        return headers.substring(from, headers.indexOf('"', from));
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = Math.max(from, 0); i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }
}
