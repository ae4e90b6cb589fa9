// Stand-in for the sign-in server that the three programs call over HTTPS (see README).
// Not the real server: it keeps its users in a file and its registrations in memory.
// Run through start-server.sh: java stubs/AuthServer.java PORT USERS_FILE KEYSTORE STOREPASS
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class AuthServer {
    /** The client's rule (README): first 6 hex digits of md5(epochSeconds / 10 + secret + pin). */
    static final int OTP_STEP = 10;
    /** Steps accepted around now: five minutes back, one step ahead. */
    static final int OTP_WINDOW = 30;

    /** userid -> {ssoPassword, vpnId, vpnPassword} */
    static final Map<String, String[]> users = new HashMap<>();
    /** userid -> {secret, pin, deviceid} */
    static final Map<String, String[]> registered = new ConcurrentHashMap<>();
    static final Set<String> sessions = ConcurrentHashMap.newKeySet();
    static final Set<String> apps = new LinkedHashSet<>();

    public static void main(String[] args) throws Exception {
        for (String line : Files.readAllLines(Path.of(args[1]))) {
            // columns apart by a tab or two or more spaces, so that a value may hold one space
            String[] f = line.trim().split("\\t|\\s{2,}");
            if (f.length >= 4 && !f[0].startsWith("#")) {
                users.put(f[0], new String[] {f[1], f[2], f[3]});
            }
        }
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(args[2])) {
            ks.load(in, args[3].toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, args[3].toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);

        HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.parseInt(args[0])), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", AuthServer::handle);
        server.start();
        log("listening on https://localhost:" + args[0] + " with " + users.size() + " users");
    }

    static void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        Map<String, String> p = parse(ex.getRequestURI().getRawQuery());
        p.putAll(parse(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
        String call = ex.getRequestMethod() + " " + path + ("result".equals(p.get("action")) ? "?action=result" : "");
        try {
            switch (path) {
                case "/api/spass.php": reply(ex, call + " userid=" + p.get("userid"), register(p), ""); break;
                case "/api/registerip.php": registerIp(ex, call, p); break;
                case "/api/credential.php": credential(ex, call, p); break;
                case "/api/applist.xml": appList(ex, call); break;
                case "/pub/computerlogin.cgi": signOn(ex, call, p); break;
                default: send(ex, call, 404, "text/plain", "not found", "404");
            }
        } catch (RuntimeException e) {
            reply(ex, call, "-1", "");
        }
    }

    static String register(Map<String, String> p) {
        String userid = p.get("userid");
        String pin = p.get("pin");
        if (empty(userid) || empty(p.get("secret")) || empty(p.get("deviceid")) || empty(p.get("password")) || empty(pin)) {
            return "3";
        }
        if (!pin.matches("[0-9]+")) {
            return "4";
        }
        String[] user = users.get(userid);
        if (null == user || !user[0].equals(p.get("password"))) {
            return "1";
        }
        registered.put(userid, new String[] {p.get("secret"), pin, p.get("deviceid")});
        return "0";
    }

    static void registerIp(HttpExchange ex, String call, Map<String, String> p) throws IOException {
        if ("result".equals(p.get("action"))) {
            // a session takes one report
            String known = sessions.remove(p.get("sessid")) ? "0" : "-1";
            reply(ex, call + " app=" + p.get("app") + " status=" + p.get("code"), known, "");
        } else if (null == authenticate(p)) {
            reply(ex, call, "1", "");
        } else {
            String sessid = random();
            sessions.add(sessid);
            synchronized (apps) {
                apps.add(p.getOrDefault("app", ""));
            }
            reply(ex, call + " app=" + p.get("app"), "0", "<sessid>" + sessid + "</sessid>");
        }
    }

    static void credential(HttpExchange ex, String call, Map<String, String> p) throws IOException {
        String userid = authenticate(p);
        if (null == userid) {
            reply(ex, call, "1", "");
        } else {
            String[] user = users.get(userid);
            reply(ex, call, "0", "<id>" + xml(user[1]) + "</id><password>" + xml(user[2]) + "</password>");
        }
    }

    static void appList(HttpExchange ex, String call) throws IOException {
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><applist>");
        synchronized (apps) {
            for (String app : apps) {
                sb.append("<app>").append(xml(app)).append("</app>");
            }
        }
        send(ex, call, 200, "application/xml", sb.append("</applist>").toString(), "list");
    }

    static void signOn(HttpExchange ex, String call, Map<String, String> p) throws IOException {
        String back = p.get("back");
        if (null == authenticate(p) || empty(back)) {
            send(ex, call, 403, "text/html", "<html><body>Sign-on refused</body></html>", "refused");
        } else {
            ex.getResponseHeaders().set("Location", back);
            send(ex, call + " back=" + back, 302, "text/html", "<html><body>Signed on</body></html>", "signed on");
        }
    }

    /** username is md5(deviceid) + "#" + userid; password is the one-time password. */
    static String authenticate(Map<String, String> p) {
        String username = p.getOrDefault("username", "");
        int sharp = username.indexOf('#');
        if (sharp < 0) {
            return null;
        }
        String userid = username.substring(sharp + 1);
        String[] reg = registered.get(userid);
        if (null == reg || !md5(reg[2]).equals(username.substring(0, sharp))) {
            return null;
        }
        long now = System.currentTimeMillis() / 1000 / OTP_STEP;
        for (long step = now - OTP_WINDOW; step <= now + 1; step++) {
            if (md5(step + reg[0] + reg[1]).substring(0, 6).equals(p.get("password"))) {
                return userid;
            }
        }
        return null;
    }

    static void reply(HttpExchange ex, String call, String code, String extra) throws IOException {
        send(ex, call, 200, "application/xml", "<?xml version=\"1.0\" encoding=\"UTF-8\"?><result><code>" + code + "</code>" + extra + "</result>", "code " + code);
    }

    static void send(HttpExchange ex, String call, int status, String type, String body, String outcome) throws IOException {
        log(call + " -> " + outcome);
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    static Map<String, String> parse(String query) {
        Map<String, String> map = new HashMap<>();
        for (String pair : null == query ? new String[0] : query.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                map.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return map;
    }

    static String md5(String text) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))) {
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static String random() {
        byte[] b = new byte[16];
        new SecureRandom().nextBytes(b);
        return md5(new String(b, StandardCharsets.ISO_8859_1));
    }

    static boolean empty(String s) {
        return null == s || s.isEmpty();
    }

    static String xml(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    static synchronized void log(String line) {
        System.out.println("[auth-standin] " + line);
        System.out.flush();
    }
}
