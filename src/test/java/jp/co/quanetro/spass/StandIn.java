package jp.co.quanetro.spass;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

/**
 * Starts the stand-in sign-in server from stubs/ on a free loopback port, once a test JVM, and
 * makes this JVM trust its certificate. The test JVM runs in target/run.
 */
public final class StandIn {
    /**
     * BASE comes from the build's basedir, or "." without it. cleanRunFolder and browserLog use
     * paths relative to the working folder instead.
     */
    public static final File BASE = new File(System.getProperty("basedir", "."));
    public static final File DIR = new File(BASE, "target/standin");
    public static final File LOG = new File(DIR, "server.log");
    public static final String BROWSER = new File(BASE, "stubs/browser.sh").getAbsolutePath();
    private static String host;

    private StandIn() {
    }

    /** @return "localhost:PORT" */
    public static synchronized String host() throws Exception {
        // There is one server per JVM; later calls return the same host.
        if (null != host) {
            return host;
        }
        DIR.mkdirs();
        int port = freePort();
        File keystore = new File(DIR, "keystore.p12");
        Process server = new ProcessBuilder("bash", new File(BASE, "stubs/start-server.sh").getPath(), String.valueOf(port),
                new File(BASE, "stubs/users.example").getPath(), keystore.getPath())
                .redirectErrorStream(true).redirectOutput(LOG).start();
        Runtime.getRuntime().addShutdownHook(new Thread(server::destroy));
        Gui.waitFor(() -> log().contains("listening"), 60);
        // The trust store is the keystore the script made; it is set only after the server is
        // listening.
        System.setProperty("javax.net.ssl.trustStore", keystore.getPath());
        System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
        host = "localhost:" + port;
        return host;
    }

    /** A loopback port with nothing listening on it. */
    public static int freePort() throws IOException {
        try (ServerSocket socket = new ServerSocket(0)) {
            // The socket closes on return, so nothing listens on the port afterwards.
            return socket.getLocalPort();
        }
    }

    public static String log() {
        try {
            // A missing or unreadable log reads as empty.
            return LOG.exists() ? new String(Files.readAllBytes(LOG.toPath()), StandardCharsets.UTF_8) : "";
        } catch (IOException ex) {
            return "";
        }
    }

    /** How many times the server log holds that text. */
    public static int count(String text) {
        // The limit -1 keeps trailing empty pieces, so pieces minus one is the count even when the
        // text ends the log: "axa" split on "a" gives 3 pieces, which is 2 matches.
        return log().split(Pattern.quote(text), -1).length - 1;
    }

    /** Removes what the programs wrote into the folder they run in. */
    public static void cleanRunFolder() {
        for (String name : new String[] {"quanetro.properties", ".quanetro.properties", ".slinkpass.sqlite", "browser.log"}) {
            new File(name).delete();
        }
    }

    /** The browser log that stubs/browser.sh writes into the run folder. */
    public static String browserLog() {
        try {
            File file = new File("browser.log");
            return file.exists() ? new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8) : "";
        } catch (IOException ex) {
            return "";
        }
    }

    static void sleep(long millis) {
        try {
            TimeUnit.MILLISECONDS.sleep(millis);
        } catch (InterruptedException ex) {
            // The interrupt flag is restored so callers still see it.
            Thread.currentThread().interrupt();
        }
    }
}
