/*
 * Stand-in servers (plain stand-ins of the sign-in service and the feedback service), run
 * in-process by the tests and the start; compiled for those only, not into the app.
 * Port 8000: the ten account paths, one user store behind all host names. Register and reset
 * accept only the last security code issued for that email or phone, which is "sent" by
 * printing it. Replies are {"resultcode":N}: 0 success, 1 no such account, 2 wrong password,
 * 3 wrong security code, 4 account already exists, 5 incomplete request.
 * Port 8001: //api/v1/userNote keeps the note and replies {"resultCode":0}.
 * Port 8002: the text-to-speech service (VoiceServer), started with these.
 */
package standin;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class StandInServers {
    /** Base64 password of each account: "mail:<email>" or "phone:<isocode><phone>". */
    public static final Map<String, String> USERS = new ConcurrentHashMap<>();
    /** Last security code issued, by "reg:" or "reset:" and the account. */
    public static final Map<String, String> CODES = new ConcurrentHashMap<>();
    /** Feedback notes received, as JSON text. */
    public static final List<String> NOTES = new CopyOnWriteArrayList<>();

    private static final SecureRandom RANDOM = new SecureRandom();
    private static HttpServer sAccounts;
    private static HttpServer sFeedback;

    public static synchronized void start() throws IOException {
        if (sAccounts == null) {
            sAccounts = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 8000), 0);
            sAccounts.createContext("/", StandInServers::account);
            sAccounts.start();
        }
        if (sFeedback == null) {
            sFeedback = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 8001), 0);
            sFeedback.createContext("/", StandInServers::feedback);
            sFeedback.start();
        }
        VoiceServer.start();
    }

    /** Stops the account server, as if it were down. */
    public static synchronized void stopAccounts() {
        if (sAccounts != null) {
            sAccounts.stop(0);
            sAccounts = null;
        }
    }

    static JsonObject body(HttpExchange exchange) {
        try {
            return JsonParser.parseReader(new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8))
                    .getAsJsonObject();
        } catch (RuntimeException e) {
            return new JsonObject();
        }
    }

    static void reply(HttpExchange exchange, int status, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    static String field(JsonObject body, String name) {
        return body.has(name) && !body.get(name).isJsonNull() ? body.get(name).getAsString() : "";
    }

    private static void account(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getRawPath();
        JsonObject body = body(exchange);
        boolean mail = path.contains("email");
        String id = mail ? field(body, "email") : field(body, "isocode") + field(body, "phone");
        String account = (mail ? "mail:" : "phone:") + id;
        int code;
        if (field(body, "vendor").isEmpty() || id.isEmpty() || (!mail && field(body, "phone").isEmpty())) {
            code = 5;
        } else {
            switch (path.substring(path.lastIndexOf('/') + 1)) {
                case "login_member_email.php":
                case "login_user.php":
                    code = login(account, field(body, "password"));
                    break;
                case "register_security_code_email.php":
                case "register_mobile.php":
                    code = USERS.containsKey(account) ? 4 : issueCode("reg:" + account);
                    break;
                case "resetpwd_security_code_email.php":
                case "resetpassword_mobile.php":
                    code = USERS.containsKey(account) ? issueCode("reset:" + account) : 1;
                    break;
                case "register_member_email.php":
                case "register_user.php":
                    code = USERS.containsKey(account) ? 4 : setPassword("reg:" + account, body);
                    break;
                case "resetpwd_member_email.php":
                case "reset_user.php":
                    code = USERS.containsKey(account) ? setPassword("reset:" + account, body) : 1;
                    break;
                default:
                    reply(exchange, 404, "{}");
                    return;
            }
        }
        reply(exchange, 200, "{\"resultcode\":" + code + "}");
    }

    private static int login(String account, String password) {
        String stored = USERS.get(account);
        if (stored == null) {
            return 1;
        }
        return stored.equals(password) ? 0 : 2;
    }

    private static int issueCode(String key) {
        String code = String.format("%06d", RANDOM.nextInt(1000000));
        CODES.put(key, code);
        System.out.println("[stand-in account server] security code for " + key + ": " + code);
        return 0;
    }

    private static int setPassword(String key, JsonObject body) {
        String password = field(body, "password");
        String code = field(body, "verificationcode");
        if (password.isEmpty()) {
            return 5;
        }
        if (code.isEmpty() || !code.equals(CODES.get(key))) {
            return 3;
        }
        CODES.remove(key);
        USERS.put(key.substring(key.indexOf(':') + 1), password);
        return 0;
    }

    private static void feedback(HttpExchange exchange) throws IOException {
        if (!exchange.getRequestURI().toString().equals("//api/v1/userNote")) {
            reply(exchange, 404, "{}");
            return;
        }
        JsonObject note = body(exchange);
        for (String name : new String[]{"vendor", "appVersion", "contactWay", "contactType", "notes"}) {
            if (field(note, name).trim().isEmpty()) {
                reply(exchange, 200, "{\"resultCode\":1}");
                return;
            }
        }
        NOTES.add(note.toString());
        reply(exchange, 200, "{\"resultCode\":0}");
    }
}
