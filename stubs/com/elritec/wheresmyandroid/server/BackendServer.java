/*
 * Stand-in for the app's backend (mobile_api and mobile_upload on the hosts the code names), which
 * cannot be reached here. A small HTTPS server on 127.0.0.1:443 that keeps accounts, devices,
 * uploads, e-mails, console replies and the status message in memory. The JVM is pointed at it by
 * settings: a hosts file (-Djdk.net.hosts.file) and a trust store holding its certificate
 * (-Djavax.net.ssl.trustStore), both made or named by build/prepare.sh and the pom.
 */
package com.elritec.wheresmyandroid.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The protocol: a form-encoded POST whose "signature" header is the HMAC-SHA256 (lower-case hex)
 * of its fields sorted by name as name=value joined with "&"; the answer is JSON {code, message,
 * data, email, isElite, extras}. "data" and "email" are AES/CBC/PKCS5 under the SHA-256 of the
 * key text, Base64 of IV and cipher text.
 */
public class BackendServer {

    public static final int OK = 100;
    public static final int BAD_SIGNATURE = 122;
    public static final int NO_USERNAME = 210;
    public static final int NO_ACCOUNT = 211;
    public static final int EMAIL_TAKEN = 212;
    public static final int PASSWORD_SHORT = 220;
    public static final int WRONG_PASSWORD = 222;
    public static final int EMAIL_INVALID = 230;
    public static final int AUTH_FAILED = 241;
    public static final int NO_DEVICE = 242;
    public static final int NOT_ELITE = 243;
    public static final int COUPON_USED = 244;
    public static final int DEVICE_LIMIT = 251;
    public static final int DEVICE_LIMIT_FREE = 253;
    public static final int UNABLE_TO_ADD = 302;
    public static final int BAD_REQUEST = 400;

    public static final int FREE_DEVICE_LIMIT = 1;
    public static final int ELITE_DEVICE_LIMIT = 10;

    private static final String SIGNATURE_KEY = "SIGNATURE_KEY_PLACEHOLDER";
    private static final String LOGIN_DATA_KEY = "DECRYPTION_KEY_PLACEHOLDER";
    private static final String SIGNUP_DATA_KEY = "uads";
    private static final String EMAIL_KEY = "YOUR_EMAIL_KEY";
    private static final String DEVICE_INFO_KEY = "diue";
    private static final long YEAR = 365L * 24 * 60 * 60 * 1000;
    private static final Pattern EMAIL = Pattern.compile("[^@\\s]+@[^@\\s]+\\.[^@\\s]+");

    public static class Account {
        public String userId;
        public String email;
        public String fullName;
        public String auth;
        public long eliteExpireTime;
        public boolean couponRedeemed;
        public final Map<String, Device> devices = new LinkedHashMap<String, Device>();
        private byte[] salt;
        private byte[] passwordHash;

        public boolean isElite() {
            return eliteExpireTime > System.currentTimeMillis();
        }
    }

    public static class Device {
        public String deviceId;
        public String name;
        public String platform;
        public String cmId;
        public String cmIdType;
        public String phoneNumber;
        public boolean isPro;
        public boolean isElite;
        public JSONObject info;
        public final List<JSONObject> locations = new ArrayList<JSONObject>();
        public final List<JSONObject> responses = new ArrayList<JSONObject>();
    }

    public static class Email {
        public String to;
        public String subject;
        public String body;
        public String html;
    }

    /**
     * A request the server refuses, with the code the app reads.
     */
    private static class Refusal extends Exception {
        final int code;

        Refusal(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    private final Map<String, Account> accountsById = new HashMap<String, Account>();
    private final Map<String, Account> accountsByEmail = new HashMap<String, Account>();
    private final List<Email> emails = new ArrayList<Email>();
    private final Map<String, JSONObject> policyAcceptances = new HashMap<String, JSONObject>();
    private final SecureRandom random = new SecureRandom();
    private JSONObject statusMessage;
    private HttpsServer server;

    /**
     * Listens on 127.0.0.1:443 with the key in the key store named by -Dbackend.keystore
     * (target/backend.p12 by default). While another process holds the port, it waits for it.
     */
    public static BackendServer start() throws IOException, GeneralSecurityException {
        final BackendServer backend = new BackendServer();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("backend.keystore", "target/backend.p12"))) {
            keys.load(in, "backend".toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, "backend".toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);

        for (int attempt = 0; backend.server == null; attempt++) {
            try {
                backend.server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
            } catch (BindException e) {
                if (attempt >= 600) {
                    throw e;
                }
                try {
                    Thread.sleep(500);
                } catch (InterruptedException ignore) {
                }
            }
        }
        backend.server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        backend.server.createContext("/mobile_api", backend.handler(false));
        backend.server.createContext("/mobile_upload", backend.handler(true));
        backend.server.start();
        return backend;
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws Exception {
        start();
        System.out.println("Backend stand-in listening on https://127.0.0.1:443");
    }

    public synchronized Account account(String email) {
        return accountsByEmail.get(email.toLowerCase(Locale.ROOT));
    }

    public synchronized List<Email> emails() {
        return new ArrayList<Email>(emails);
    }

    public synchronized JSONObject policyAcceptance(String deviceId) {
        return policyAcceptances.get(deviceId);
    }

    /**
     * The message the message system hands out with the status; null for none.
     */
    public synchronized void setStatusMessage(JSONObject message) {
        statusMessage = message;
    }

    public synchronized Account addAccount(String email, String password, String fullName) {
        Account account = new Account();
        account.userId = UUID.randomUUID().toString();
        account.email = email;
        account.fullName = fullName;
        account.auth = randomHex(16);
        setPassword(account, password);
        accountsById.put(account.userId, account);
        accountsByEmail.put(email.toLowerCase(Locale.ROOT), account);
        return account;
    }

    private HttpHandler handler(final boolean upload) {
        return new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                JSONObject reply;
                try {
                    Map<String, String> fields = readForm(exchange.getRequestBody());
                    String signature = exchange.getRequestHeaders().getFirst("signature");
                    if (!sign(fields).equals(signature)) {
                        throw new Refusal(BAD_SIGNATURE, "Invalid request signature.");
                    }
                    synchronized (BackendServer.this) {
                        reply = upload ? upload(fields) : api(fields);
                    }
                } catch (Refusal refusal) {
                    reply = reply(refusal.code, refusal.getMessage());
                } catch (JSONException e) {
                    reply = reply(BAD_REQUEST, "Unreadable request.");
                }
                byte[] body = reply.toString().getBytes(StandardCharsets.UTF_8);
                exchange.getResponseHeaders().set("Content-Type", "application/json");
                exchange.sendResponseHeaders(200, body.length);
                OutputStream out = exchange.getResponseBody();
                out.write(body);
                out.close();
            }
        };
    }

    private JSONObject api(Map<String, String> fields) throws Refusal, JSONException {
        String action = String.valueOf(fields.get("action"));
        if (action.equals("signup")) {
            String email = fields.get("email");
            String password = fields.get("password");
            if (email == null) {
                throw new Refusal(NO_USERNAME, "No e-mail given.");
            }
            email = email.trim();
            if (!EMAIL.matcher(email).matches()) {
                throw new Refusal(EMAIL_INVALID, "Invalid e-mail.");
            }
            if (password == null || password.length() < 4) {
                throw new Refusal(PASSWORD_SHORT, "Password too short.");
            }
            if (account(email) != null) {
                throw new Refusal(EMAIL_TAKEN, "E-mail already in use.");
            }
            Account account = addAccount(email, password, fields.get("fullName"));
            return accountReply(account).put("data", encrypt(credentials(account), SIGNUP_DATA_KEY));
        }
        if (action.equals("login")) {
            Account account = accountOfEmail(fields.get("email"));
            if (!passwordMatches(account, String.valueOf(fields.get("password")))) {
                throw new Refusal(WRONG_PASSWORD, "Wrong password.");
            }
            return accountReply(account).put("data", encrypt(credentials(account), LOGIN_DATA_KEY));
        }
        if (action.equals("forgotPassword")) {
            Account account = accountOfEmail(fields.get("email"));
            String password = randomHex(4);
            setPassword(account, password);
            addEmail(account.email, "Your password", "Your new password is " + password, null);
            return reply(OK, "Sent.");
        }
        if (action.equals("addDevice")) {
            Account account = authorized(fields);
            String deviceId = fields.get("deviceId");
            Device device = account.devices.get(deviceId);
            if (device == null) {
                if (deviceId == null || deviceId.isEmpty() || fields.get("deviceName") == null || fields.get("cmId") == null) {
                    throw new Refusal(UNABLE_TO_ADD, "Unable to add device.");
                }
                if (account.devices.size() >= (account.isElite() ? ELITE_DEVICE_LIMIT : FREE_DEVICE_LIMIT)) {
                    throw new Refusal(account.isElite() ? DEVICE_LIMIT : DEVICE_LIMIT_FREE, "Device limit reached.");
                }
                device = new Device();
                device.deviceId = deviceId;
                account.devices.put(deviceId, device);
            }
            if (fields.containsKey("deviceName")) {
                device.name = fields.get("deviceName");
            }
            if (fields.containsKey("platform")) {
                device.platform = fields.get("platform");
            }
            if (fields.containsKey("cmId")) {
                device.cmId = fields.get("cmId");
                device.cmIdType = fields.get("cmIdType");
            }
            device.phoneNumber = fields.get("phoneNumber");
            device.isPro = Boolean.parseBoolean(fields.get("isPro"));
            device.isElite = Boolean.parseBoolean(fields.get("isElite"));
            return accountReply(account);
        }
        if (action.equals("deleteDevice")) {
            Account account = authorized(fields);
            device(account, fields);
            account.devices.remove(fields.get("deviceId"));
            return accountReply(account);
        }
        if (action.equals("handleEliteCoupon")) {
            Account account = authorized(fields);
            if (!account.isElite()) {
                throw new Refusal(NOT_ELITE, "This coupon needs Elite.");
            }
            if (account.couponRedeemed) {
                throw new Refusal(COUPON_USED, "This coupon was already redeemed.");
            }
            account.eliteExpireTime += YEAR;
            account.couponRedeemed = true;
            return accountReply(account);
        }
        if (action.equals("getEliteStatus")) {
            Account account = authorized(fields);
            return accountReply(account).put("extras", new JSONObject().put("eliteExpireTime", account.eliteExpireTime));
        }
        if (action.equals("getStatus")) {
            JSONObject reply = reply(OK, null);
            if ("true".equals(fields.get("messageSystem")) && statusMessage != null) {
                reply.put("extras", new JSONObject().put("messageSystem", statusMessage));
            }
            return reply;
        }
        if (action.equals("sendEmail")) {
            String to = fields.get("to");
            if (to == null || !EMAIL.matcher(to).matches()) {
                throw new Refusal(EMAIL_INVALID, "Invalid e-mail.");
            }
            addEmail(to, fields.get("subject"), fields.get("body"), fields.get("html"));
            return reply(OK, null);
        }
        if (action.equals("sendResponse")) {
            Account account = authorized(fields);
            device(account, fields).responses.add(new JSONObject(String.valueOf(fields.get("response"))));
            return accountReply(account);
        }
        if (action.equals("policyAcceptance")) {
            policyAcceptances.put(fields.get("deviceId"), new JSONObject().put("userId", fields.get("userId"))
                    .put("policyVersion", fields.get("policyVersion"))
                    .put("locationSharingAccepted", Boolean.parseBoolean(fields.get("locationSharingAccepted"))));
            return reply(OK, null);
        }
        throw new Refusal(BAD_REQUEST, "Unknown action.");
    }

    private JSONObject upload(Map<String, String> fields) throws Refusal, JSONException {
        String action = String.valueOf(fields.get("action"));
        if (action.equals("uploadDeviceInfo")) {
            Account account = authorized(fields);
            String info = decrypt(fields.get("iData"), DEVICE_INFO_KEY);
            if (info == null) {
                throw new Refusal(BAD_REQUEST, "Unreadable device info.");
            }
            device(account, fields).info = new JSONObject(info);
            return accountReply(account);
        }
        if (action.equals("uploadLocation")) {
            Account account = authorized(fields);
            device(account, fields).locations.add(new JSONObject(String.valueOf(fields.get("location"))));
            return accountReply(account);
        }
        throw new Refusal(BAD_REQUEST, "Unknown action.");
    }

    private Account accountOfEmail(String email) throws Refusal {
        if (email == null || !EMAIL.matcher(email.trim()).matches()) {
            throw new Refusal(EMAIL_INVALID, "Invalid e-mail.");
        }
        Account account = account(email.trim());
        if (account == null) {
            throw new Refusal(NO_ACCOUNT, "No account with this e-mail.");
        }
        return account;
    }

    private Account authorized(Map<String, String> fields) throws Refusal {
        Account account = accountsById.get(fields.get("userId"));
        if (account == null) {
            throw new Refusal(NO_ACCOUNT, "No such account.");
        }
        if (!account.auth.equals(fields.get("auth"))) {
            throw new Refusal(AUTH_FAILED, "Authentication failed.");
        }
        return account;
    }

    private Device device(Account account, Map<String, String> fields) throws Refusal {
        Device device = account.devices.get(fields.get("deviceId"));
        if (device == null) {
            throw new Refusal(NO_DEVICE, "Device not registered.");
        }
        return device;
    }

    private void addEmail(String to, String subject, String body, String html) {
        Email email = new Email();
        email.to = to;
        email.subject = subject;
        email.body = body;
        email.html = html;
        emails.add(email);
    }

    private String credentials(Account account) throws JSONException {
        return new JSONObject().put("userId", account.userId).put("auth", account.auth)
                .put("email", account.email).toString();
    }

    private static JSONObject reply(int code, String message) {
        JSONObject reply = new JSONObject();
        try {
            reply.put("code", code);
            reply.put("message", message);
        } catch (JSONException ignore) {
        }
        return reply;
    }

    /**
     * A success that also tells the app the account's e-mail and Elite state.
     */
    private JSONObject accountReply(Account account) throws JSONException {
        return reply(OK, null).put("email", encrypt(account.email, EMAIL_KEY))
                .put("isElite", String.valueOf(account.isElite()));
    }

    private void setPassword(Account account, String password) {
        account.salt = new byte[16];
        random.nextBytes(account.salt);
        account.passwordHash = hash(account.salt, password);
    }

    private static boolean passwordMatches(Account account, String password) {
        return MessageDigest.isEqual(account.passwordHash, hash(account.salt, password));
    }

    private static byte[] hash(byte[] salt, String password) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            digest.update(salt);
            return digest.digest(password.getBytes(StandardCharsets.UTF_8));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private String randomHex(int bytes) {
        byte[] data = new byte[bytes];
        random.nextBytes(data);
        StringBuilder hex = new StringBuilder();
        for (byte b : data) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

    private static Map<String, String> readForm(InputStream in) throws IOException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) {
            body.write(buffer, 0, n);
        }
        Map<String, String> fields = new TreeMap<String, String>();
        for (String pair : body.toString("UTF-8").split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                fields.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"),
                        URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return fields;
    }

    private static String sign(Map<String, String> sortedFields) {
        StringBuilder text = new StringBuilder();
        for (Map.Entry<String, String> field : sortedFields.entrySet()) {
            if (text.length() > 0) {
                text.append('&');
            }
            text.append(field.getKey()).append('=').append(field.getValue());
        }
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(SIGNATURE_KEY.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            StringBuilder hex = new StringBuilder();
            for (byte b : mac.doFinal(text.toString().getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private String encrypt(String plain, String key) {
        try {
            byte[] iv = new byte[16];
            random.nextBytes(iv);
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, aesKey(key), new IvParameterSpec(iv));
            byte[] encrypted = cipher.doFinal(plain.getBytes(StandardCharsets.UTF_8));
            byte[] out = new byte[iv.length + encrypted.length];
            System.arraycopy(iv, 0, out, 0, iv.length);
            System.arraycopy(encrypted, 0, out, iv.length, encrypted.length);
            return Base64.getEncoder().encodeToString(out);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String decrypt(String data, String key) {
        if (data == null) {
            return null;
        }
        try {
            byte[] in = Base64.getDecoder().decode(data);
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, aesKey(key), new IvParameterSpec(in, 0, 16));
            return new String(cipher.doFinal(in, 16, in.length - 16), StandardCharsets.UTF_8);
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            return null;
        }
    }

    private static SecretKeySpec aesKey(String key) throws GeneralSecurityException {
        return new SecretKeySpec(MessageDigest.getInstance("SHA-256")
                .digest(key.getBytes(StandardCharsets.UTF_8)), "AES");
    }
}
