/*
 * Static helpers for input checks, random secrets and time-based one-time passwords,
 * Base64-wrapped encryption through AES_PBE_BC, form POSTs, and local network and hardware
 * identifiers. The class has no fields of its own, but postData may replace the JVM-wide default
 * Authenticator. The MAC readers run a system command through QuanetroUtils.runCommand and pass
 * its text to parseIpconfig or parseIfconfig, which filter each candidate with isTarget and
 * normalise it with formatMac. Most I/O and crypto failures are logged and turned into sentinel
 * results ("", null, an empty list, "99" or an exception class name) rather than thrown.
 */
package jp.co.quanetro.lib;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Authenticator;
import java.net.DatagramSocket;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.PasswordAuthentication;
import java.net.Proxy;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.co.quanetro.spass.SlinkSwingWorker;

/**
 * 共通処理: 入力チェック、シークレットとワンタイムパスワード、暗号化、サーバ通信、端末情報。
 */
public class QuanetroCommon {
    /**
     * Chosen by generateSecret for kind 2; each hex digit carries 4 bits, so 32 digits give 128
     * bits.
     */
    private static final String HEX_CHARS = "0123456789abcdef";
    private static final String ALNUM_CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
    /** One time password: the first 6 hex digits of MD5(epochSeconds / OTP_STEP + secret + pin). */
    public static final int OTP_STEP = 10;
    /**
     * Six hex digits of the digest leave 16^6 = 16,777,216 possible codes.
     */
    private static final int OTP_LENGTH = 6;
    /**
     * Each separator may be a colon or a hyphen on its own, so mixed separators also match;
     * parseIpconfig uses find to locate one inside a line, isTarget uses matches to require the
     * whole string.
     */
    private static final Pattern MAC_PATTERN = Pattern.compile("([0-9A-Fa-f]{2}[:-]){5}[0-9A-Fa-f]{2}");

    /**
     * @return 0: an absolute http or https URL with a host, 1: anything else
     */
    public static int checkUrl(String url) {
        if (null == url) {
            return 1;
        }
        try {
            // Text that is not URI syntax, such as one with a space, throws here; text without a
            // scheme parses but leaves the scheme null.
            URI uri = new URI(url);
            String scheme = uri.getScheme();
            // Opaque forms such as "https:example" parse with a scheme but no host, so they fall
            // through to 1.
            if (("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme)) && null != uri.getHost()) {
                return 0;
            }
        } catch (URISyntaxException ex) {
            Logger.getLogger(QuanetroUtils.LOG_LOGGERNAME).log(Level.FINE, "invalid url", ex);
        }
        return 1;
    }

    /**
     * @return 0: half-width letters, digits and @ . _ - only, 1: anything else
     */
    public static int checkUserid(String userid) {
        // matches needs the whole string to fit and "+" needs at least one character, so "" gives
        // 1, "a.b@c-d_e" gives 0 and "a b" gives 1.
        return null != userid && userid.matches("[A-Za-z0-9@._-]+") ? 0 : 1;
    }

    /**
     * @param kind 2: hex digits, otherwise letters and digits
     */
    public static String generateSecret(int length, int kind) {
        String chars = kind == 2 ? HEX_CHARS : ALNUM_CHARS;
        SecureRandom random = new SecureRandom();
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < length; i++) {
            sb.append(chars.charAt(random.nextInt(chars.length())));
        }
        return sb.toString();
    }

    public static String generateOTP(String secret, String pin) {
        // Milliseconds to seconds, then to 10-second windows: 1,700,000,005,123 ms gives
        // 1,700,000,005 s and step 170,000,000, which holds until the next multiple of 10 s, so
        // anyone checking the code needs a clock within that window.
        long step = System.currentTimeMillis() / 1000 / OTP_STEP;
        // The decimal step, secret and pin are joined as text before hashing (a null secret or pin
        // becomes "null"), and the first six of the 32 hex digits form the code.
        return new MD5(step + secret + pin).asHex().substring(0, OTP_LENGTH);
    }

    /**
     * Each call draws a fresh IV inside encrypt, so equal input gives different output. A success
     * is never "": the 12-byte IV and 16-byte GCM tag alone make 28 bytes, 40 Base64 characters.
     */
    public static String encodeString(AES_PBE_BC key, String plain) {
        try {
            return Base64.getEncoder().encodeToString(key.encrypt(plain.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception ex) {
            Logger.getLogger(QuanetroUtils.LOG_LOGGERNAME).log(Level.SEVERE, "fail to encode", ex);
            return "";
        }
    }

    /**
     * @return the plain text, or "" when it cannot be decrypted with this key
     */
    public static String decodeString(AES_PBE_BC key, byte[] encoded) {
        try {
            // A wrong key fails the GCM tag check and malformed Base64 throws
            // IllegalArgumentException; both land in the catch. An encrypted empty text also
            // decodes to "", so "" alone does not prove failure.
            return new String(key.decrypt(Base64.getDecoder().decode(encoded)), StandardCharsets.UTF_8);
        } catch (Exception ex) {
            Logger.getLogger(QuanetroUtils.LOG_LOGGERNAME).log(Level.WARNING, "fail to decode", ex);
            return "";
        }
    }

    /**
     * POSTs the form body, through the proxy when proxyinfo {type, host, port, user, password}
     * names HTTP or SOCKS.
     *
     * @return the body, "99" when the status is not 200, or the exception's class name
     */
    public static String postData(String url, String params, String[] proxyinfo) {
        HttpURLConnection conn = null;
        try {
            Proxy proxy = Proxy.NO_PROXY;
            // Any other type, null included, means a direct connection; for HTTP or SOCKS the
            // array needs five entries and entry 2 must be a decimal port, else the exception's
            // class name is returned.
            if (null != proxyinfo && ("HTTP".equals(proxyinfo[0]) || "SOCKS".equals(proxyinfo[0]))) {
                Proxy.Type type = "HTTP".equals(proxyinfo[0]) ? Proxy.Type.HTTP : Proxy.Type.SOCKS;
                proxy = new Proxy(type, new InetSocketAddress(proxyinfo[1], Integer.parseInt(proxyinfo[2])));
                final String user = proxyinfo[3];
                final String pass = null == proxyinfo[4] ? "" : proxyinfo[4];
                if (null != user && !"".equals(user)) {
                    // setDefault is JVM-wide: this authenticator stays for later connections,
                    // including later calls made without a user, until something replaces it.
                    Authenticator.setDefault(new Authenticator() {
                        @Override
                        protected PasswordAuthentication getPasswordAuthentication() {
                            // Credentials go only to proxy challenges; null for a server challenge
                            // supplies none.
                            return getRequestorType() == RequestorType.PROXY ? new PasswordAuthentication(user, pass.toCharArray()) : null;
                        }
                    });
                }
            }
            conn = (HttpURLConnection) new URL(url).openConnection(proxy);
            conn.setConnectTimeout(SlinkSwingWorker.TIMEOUT * 1000);
            conn.setReadTimeout(SlinkSwingWorker.TIMEOUT * 1000);
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            // Closing the body stream before asking for the status completes the request; a null
            // params sends an empty body.
            try (OutputStream out = conn.getOutputStream()) {
                out.write((null == params ? "" : params).getBytes(StandardCharsets.UTF_8));
            }
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                Logger.getLogger(QuanetroUtils.LOG_LOGGERNAME).log(Level.WARNING, "HTTP status {0}", conn.getResponseCode());
                return "99";
            }
            try (InputStream in = conn.getInputStream()) {
                return new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
        } catch (Exception ex) {
            Logger.getLogger(QuanetroUtils.LOG_LOGGERNAME).log(Level.WARNING, "fail to post", ex);
            // The fully qualified name, such as "java.net.SocketTimeoutException" after TIMEOUT
            // seconds, lets a caller tell a local failure from a server reply.
            return ex.getClass().getName();
        } finally {
            if (null != conn) {
                conn.disconnect();
            }
        }
    }

    public static String getLocalIpAddress() {
        try {
            // Resolves this machine's host name, which by host configuration can give a loopback
            // address; UnknownHostException is an IOException, so a failed lookup gives "".
            return InetAddress.getLocalHost().getHostAddress();
        } catch (IOException ex) {
            Logger.getLogger(QuanetroUtils.LOG_LOGGERNAME).log(Level.WARNING, "fail to get local address", ex);
            return "";
        }
    }

    /**
     * The local address used to reach host, which may carry ":port" or a path after it. No packet
     * is sent.
     */
    public static InetAddress getLocalIP(String host, int port) {
        // "srv:8443/app" with port 80 becomes name "srv" and port 8443; the path is cut first so a
        // colon inside it is not read as a port.
        String name = host;
        if (name.contains("/")) {
            name = name.substring(0, name.indexOf("/"));
        }
        if (name.contains(":")) {
            // A port in the host text overrides the parameter; non-numeric text there throws
            // NumberFormatException from this line, outside the try below.
            port = Integer.parseInt(name.substring(name.indexOf(":") + 1));
            name = name.substring(0, name.indexOf(":"));
        }
        // Connecting a UDP socket only fixes its destination and lets the system choose a route,
        // so getLocalAddress reports the source address for that route.
        try (DatagramSocket socket = new DatagramSocket()) {
            socket.connect(InetAddress.getByName(name), port);
            return socket.getLocalAddress();
        } catch (IOException | RuntimeException ex) {
            Logger.getLogger(QuanetroUtils.LOG_LOGGERNAME).log(Level.WARNING, "fail to get local address for " + host, ex);
            return null;
        }
    }

    /**
     * @return the MAC of the interface holding the address, "" when none
     */
    public static String getMacaddress(InetAddress address) {
        try {
            NetworkInterface nic = null == address ? null : NetworkInterface.getByInetAddress(address);
            byte[] mac = null == nic ? null : nic.getHardwareAddress();
            if (null == mac) {
                return "";
            }
            StringBuilder sb = new StringBuilder();
            for (byte b : mac) {
                // %02x prints a Byte as unsigned, so bytes 0, 26, -85 build "00:1a:ab", which
                // formatMac turns into "00:1A:AB".
                sb.append(sb.length() == 0 ? "" : ":").append(String.format("%02x", b));
            }
            return formatMac(sb.toString());
        } catch (IOException ex) {
            Logger.getLogger(QuanetroUtils.LOG_LOGGERNAME).log(Level.WARNING, "fail to get mac address", ex);
            return "";
        }
    }

    /**
     * @return the serial number that the system reports for that hardware class, "" when none
     */
    public static String getDeviceIDByName(String name) {
        String os = System.getProperty("os.name");
        try {
            String[] lines;
            if (os.startsWith("Windows")) {
                // name picks the WMI class, so "BIOS" queries Win32_BIOS; each value comes on its
                // own line.
                lines = QuanetroUtils.runCommand("wmic path Win32_" + name + " get SerialNumber").split("\n");
                // the first line is the column header
                lines = Arrays.copyOfRange(lines, Math.min(1, lines.length), lines.length);
            } else {
                // On other systems name is not used: lsblk lists whole disks (-d) with no header
                // (-n), serial column only, and the first non-blank serial wins.
                lines = QuanetroUtils.runCommand("lsblk -dno SERIAL").split("\n");
            }
            for (String line : lines) {
                // trim also drops the carriage return left when Windows output is split on "\n".
                if (!"".equals(line.trim())) {
                    return line.trim();
                }
            }
        } catch (IOException | InterruptedException ex) {
            Logger.getLogger(QuanetroUtils.LOG_LOGGERNAME).log(Level.WARNING, "fail to get " + name, ex);
        }
        return "";
    }

    /**
     * The MACs from "ipconfig /all" (Windows).
     */
    public static ArrayList<String> getIpconfigAll(String[] skip, String[] skipExclude, String[] ignoreNic) {
        try {
            return parseIpconfig(QuanetroUtils.runCommand("ipconfig /all"), skip, skipExclude, ignoreNic);
        } catch (IOException | InterruptedException ex) {
            Logger.getLogger(QuanetroUtils.LOG_LOGGERNAME).log(Level.WARNING, "fail to run ipconfig", ex);
            return new ArrayList<String>();
        }
    }

    /**
     * The MACs from "ifconfig -a": kind "Lnx" reads "eth0 Link encap:Ethernet HWaddr ..." lines,
     * kind "Mac" reads "en0: flags=..." blocks with an "ether ..." line.
     */
    public static ArrayList<String> getIfconfig(String kind, String[] skip, String[] skipExclude, String[] ignoreNic) {
        try {
            return parseIfconfig(kind, QuanetroUtils.runCommand("/sbin/ifconfig -a"), skip, skipExclude, ignoreNic);
        } catch (IOException | InterruptedException ex) {
            Logger.getLogger(QuanetroUtils.LOG_LOGGERNAME).log(Level.WARNING, "fail to run ifconfig", ex);
            return new ArrayList<String>();
        }
    }

    /**
     * Walks the output line by line, keeping the current adapter header and description, both
     * reset at each new header, and passes every MAC-shaped text to isTarget.
     */
    static ArrayList<String> parseIpconfig(String output, String[] skip, String[] skipExclude, String[] ignoreNic) {
        ArrayList<String> macs = new ArrayList<String>();
        String name = "";
        String description = "";
        for (String line : output.split("\n")) {
            // Detail lines are indented, so only an unindented line ending in ":" opens a new
            // adapter.
            if (!line.startsWith(" ") && line.trim().endsWith(":")) {
                // adapter header, e.g. "Ethernet adapter Local Area Connection:"
                name = line.trim();
                description = "";
            } else if (line.contains("Description") || line.contains("説明")) {
                // Everything after the first colon, so the "Description" or "説明" label is dropped
                // and later colons in the value are kept.
                description = line.substring(line.indexOf(":") + 1).trim();
            } else {
                Matcher m = MAC_PATTERN.matcher(line);
                // find returns only the first match, so a line adds at most one MAC, judged
                // against the adapter seen most recently.
                if (m.find() && isTarget(name, description, m.group(), skip, skipExclude, ignoreNic)) {
                    macs.add(formatMac(m.group()));
                }
            }
        }
        return macs;
    }

    static ArrayList<String> parseIfconfig(String kind, String output, String[] skip, String[] skipExclude, String[] ignoreNic) {
        ArrayList<String> macs = new ArrayList<String>();
        String name = "";
        for (String line : output.split("\n")) {
            // "Lnx" expects the layout where name, encapsulation and HWaddr share one line, e.g.
            // "eth0 Link encap:Ethernet HWaddr 00:1a:2b:3c:4d:5e".
            if ("Lnx".equals(kind)) {
                int index = line.indexOf("HWaddr");
                // index > 0 leaves out indented lines and a line starting with HWaddr; output
                // without HWaddr yields no MACs in this mode.
                if (!line.startsWith(" ") && index > 0) {
                    name = line.substring(0, line.indexOf(" ") < 0 ? line.length() : line.indexOf(" "));
                    String mac = line.substring(index + "HWaddr".length()).trim().split("\\s+")[0];
                    // The description is the text between name and "HWaddr", "Link encap:Ethernet"
                    // in the example above.
                    if (isTarget(name, line.substring(name.length(), index).trim(), mac, skip, skipExclude, ignoreNic)) {
                        macs.add(formatMac(mac));
                    }
                }
            } else {
                // Every kind other than "Lnx" takes this layout: an unindented "en0:
                // flags=8863<UP,...> mtu 1500" header followed by indented detail lines.
                if (!line.startsWith(" ") && !line.startsWith("\t") && line.contains(": flags=")) {
                    name = line.substring(0, line.indexOf(":"));
                } else if (line.trim().startsWith("ether ")) {
                    // In "ether aa:bb:cc:dd:ee:ff ..." the second token is the MAC; with no
                    // description, skip entries can match only the name.
                    String mac = line.trim().split("\\s+")[1];
                    if (isTarget(name, "", mac, skip, skipExclude, ignoreNic)) {
                        macs.add(formatMac(mac));
                    }
                }
            }
        }
        return macs;
    }

    /**
     * An interface is left out when its name or description contains an entry of skip (unless it
     * also contains one of skipExclude), when ignoreNic names it, or when its MAC is not a real
     * one (malformed or all zero, as loopback has). Empty entries match nothing.
     */
    private static boolean isTarget(String name, String description, String mac, String[] skip, String[] skipExclude, String[] ignoreNic) {
        // formatMac turns hyphens into colons first, so "00-00-00-00-00-00" is caught as all zero
        // too.
        if (!MAC_PATTERN.matcher(mac).matches() || formatMac(mac).equals("00:00:00:00:00:00")) {
            return false;
        }
        for (String entry : null == ignoreNic ? new String[0] : ignoreNic) {
            // ignoreNic needs an exact, case-sensitive match of the trimmed entry and looks only
            // at the name.
            if (!"".equals(entry.trim()) && entry.trim().equals(name)) {
                return false;
            }
        }
        String text = name + " " + description;
        // With skip {"Virtual"} and skipExclude {"Bridge"}: "Virtual Bridge" is kept, "Virtual
        // Adapter" is left out, and "Ethernet" is kept since no skip entry matches.
        return !containsAny(text, skip) || containsAny(text, skipExclude);
    }

    private static boolean containsAny(String text, String[] entries) {
        for (String entry : null == entries ? new String[0] : entries) {
            // Every string contains "", so without the empty check an empty entry would match
            // everything.
            if (!"".equals(entry.trim()) && text.contains(entry.trim())) {
                return true;
            }
        }
        return false;
    }

    /** One format for every MAC, so that a saved list compares with a new one. */
    private static String formatMac(String mac) {
        // "00-1a-2b-3c-4d-5e" becomes "00:1A:2B:3C:4D:5E".
        return mac.toUpperCase().replace('-', ':');
    }

    /**
     * "A#B#C" gives [A, B, C]; "" gives an empty list.
     */
    public static ArrayList<String> str2Ary(String str) {
        ArrayList<String> list = new ArrayList<String>();
        if (null != str && !"".equals(str)) {
            // split drops trailing empty pieces but keeps inner and leading ones: "A##B#" gives
            // [A, "", B] and "#A" gives ["", A].
            list.addAll(Arrays.asList(str.split("#")));
        }
        return list;
    }

    public static ArrayList<String> sortArrayList(ArrayList<String> list) {
        // Sorts the given list in place by case-sensitive natural order, so "B" precedes "a", and
        // returns that same list.
        Collections.sort(list);
        return list;
    }
}
