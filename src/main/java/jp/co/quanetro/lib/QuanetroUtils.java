/*
 * Static helpers for a Swing desktop client: they center windows, rescale look-and-feel fonts, set
 * up one shared named logger, keep settings in .properties files, build a device identifier, and
 * start a browser or other program. Properties are read from disk on every call. Each writer loads
 * the whole file, changes entries and stores it back, and it must close the read before reopening
 * the file for output. Platform choices test the os.name prefixes "Windows" and "Mac", and
 * anything else counts as Unix-like. getDeviceID builds on readProperties and
 * getSecretPropertiesFilename, and launchBrowser passes through isExecutable, launchApplication
 * and buildCommand, which in turn uses parseParams.
 */
package jp.co.quanetro.lib;

import java.awt.Component;
import java.awt.Container;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Rectangle;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Properties;
import java.util.Set;
import java.util.logging.ConsoleHandler;
import java.util.logging.FileHandler;
import java.util.logging.Formatter;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import javax.swing.UIManager;

public class QuanetroUtils {
    /**
     * Values for the type argument of initLoggerHandler; only LOG_HANDLER_FILE changes behaviour
     * there, because a console handler is added for every type.
     */
    public static final int LOG_HANDLER_FILE = 0;
    public static final int LOG_HANDLER_CONSOLE = 1;
    public static final String LOG_LOGGERNAME = "slinkpass.logger";
    public static final String DEFAULT_RCSTATUS_TIMEMIN = "10";
    public static final String DEFAULT_SERVER_NAME = "server.example";
    public static final String DEFAULT_PORTAL_NAME = "QuanetroLink Portal";
    public static final String DEFAULT_BID_STRING = "computer";
    public static final String PROPERTY_LOG_LEVEL = "log";
    public static final String PROPERTY_SALT = "salt";
    public static final String PROPERTY_AUTH_URL = "authurl";
    public static final String PROPERTY_SECRET = "secret";
    public static final String PROPERTY_DEVICE_TYPE = "device";
    public static final String PROPERTY_DEVICE_INFO = "deviceinfo";
    /**
     * Read by getDeviceID from the secret properties file as comma-separated lists and split on
     * ",".
     */
    public static final String PROPERTY_DEVICE_SKIP = "deviceskip";
    public static final String PROPERTY_DEVICE_SKIP_EXCLUDE = "deviceskipexclude";
    public static final String PROPERTY_USERID = "userid";
    public static final String PROPERTY_RCSTATUS_TIMEMIN = "rcstatus";
    public static final String PROPERTY_SERVER_NAME = "portal";
    public static final String PROPERTY_PORTAL_NAME = "portal";
    public static final String PROPERTY_VISIBLE_RCPARAM = "v_rc_param";
    public static final String PROPERTY_ACCESS_URL = "accessurl";
    public static final String PROPERTY_BROWSER_PATH = "browser";
    /**
     * Read from the general settings file, not the secret one, as a comma-separated list.
     */
    public static final String PROPERTY_IGNORE_NIC = "ignorenic";
    public static final String PROPERTY_PROXY_TYPE = "proxytype";
    public static final String PROPERTY_PROXY_HOST = "proxyhost";
    public static final String PROPERTY_PROXY_PORT = "proxyport";
    public static final String PROPERTY_PROXY_USER = "proxyuser";
    public static final String PROPERTY_PROXY_PASS = "proxypass";
    public static final String PROPERTIES_SECRET_INFOS_FILENAME_WIN = ".quanetro.properties";
    public static final String PROPERTIES_SECRET_INFOS_FILENAME_MAC = ".quanetro.properties";
    public static final String PROPERTIES_GENERAL_SETTINGS_FILENAME = "quanetro.properties";
    public static final String URI_SCHEME = "https://";
    public static final String URI_PATH_SECRET = "/api/spass.php";
    public static final String URI_PATH_SIGNON = "/pub/computerlogin.cgi";
    public static final String URI_PATH_SCHEME = "/api/prerequisite.php";
    public static final String URI_PATH_IPAUTH = "/api/registerip.php";
    public static final String URI_PATH_APPXML = "/api/applist.xml";
    public static final String URI_PATH_CREDIT = "/api/credential.php";
    public static final String URI_PATH_PORTAL = "/user/";
    public static final String[] ERROR_CODES = {"1", "2", "3", "4", "-1", "-2", "97", "98", "99"};

    /**
     * Moves comp so its center sits on the center of parent, or of the whole screen when parent
     * cannot contain it; comp must already have its final size, because getSize is read before any
     * move.
     */
    public static void center(Container parent, Component comp) {
        Dimension compSize = comp.getSize();
        Rectangle parentBounds;

        // Falls back to the screen when parent is null or narrower or shorter than comp, so a
        // small parent never pushes comp off to a negative offset inside it.
        if (parent != null && parent.getBounds().width >= compSize.width && parent.getBounds().height >= compSize.height) {
            parentBounds = parent.getBounds();
        } else {
            // Screen size placed at origin 0,0, so the result is relative to the primary screen's
            // top-left corner.
            parentBounds = new Rectangle(comp.getToolkit().getScreenSize());
            parentBounds.setLocation(0, 0);
        }

        // Integer halves, e.g. parent at (100,50) sized 800x600 and comp 200x100 give x = 100 +
        // (400 - 100) = 400 and y = 50 + (300 - 50) = 300.
        int x = parentBounds.x + (parentBounds.width / 2 - compSize.width / 2);
        int y = parentBounds.y + (parentBounds.height / 2 - compSize.height / 2);
        comp.setLocation(x, y);
    }

    /**
     * Attaches handlers to the logger registered under LOG_LOGGERNAME and maps level 0..8 to OFF,
     * SEVERE, WARNING, INFO, CONFIG, FINE, FINER, FINEST, ALL. The logger is shared by name, so
     * handlers pile up on it across calls; later getLogger(LOG_LOGGERNAME) calls elsewhere in this
     * class reach the same instance.
     */
    public static Logger initLoggerHandler(int type, int level, String logFilename) {
        // ロガー
        final Logger logger = Logger.getLogger(LOG_LOGGERNAME);

        // フォーマッタ
        Formatter formatter = new Formatter() {
            @Override
            public String format(LogRecord record) {
                StringBuilder sb = new StringBuilder();
                // A new SimpleDateFormat for each record, because that class is not safe to share
                // between threads.
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                // The stamp is the time of formatting, not the record's own time, so a record that
                // is formatted late shows the later time.
                String time = sdf.format(new Date());

                sb.append(time);
                sb.append(" ");
                sb.append(record.getSourceClassName());
                sb.append(".");
                sb.append(record.getSourceMethodName());
                sb.append(" ");
                sb.append(record.getLevel());
                sb.append(" - ");
                sb.append(formatMessage(record));
                sb.append("\n");
                return sb.toString();
            }
        };

        // ファイルハンドラ
        Handler filehandler;
        // The file handler is added only for LOG_HANDLER_FILE with logging switched on, so level 0
        // never creates or locks a log file.
        if (type == LOG_HANDLER_FILE && level > 0) {
            try {
                // Limit of 500000 bytes, a single file in rotation, and append mode, so existing
                // logs are kept across runs. The handler's own level is left as is, so the
                // logger's level alone filters what reaches the file.
                filehandler = new FileHandler(logFilename, 500000, 1, true);
                filehandler.setFormatter(formatter);
                logger.addHandler(filehandler);
            } catch (IOException ex) {
                //loggerに失敗時、System.outにしか吐けない
                System.out.println(ex);
            }
        }
        // コンソールハンドラ
        final Handler consoleHandler = new ConsoleHandler();
        // ConsoleHandler defaults to INFO, so each case below sets its level along with the
        // logger's; otherwise FINE and finer records would be dropped at the console.
        consoleHandler.setFormatter(formatter);

        switch (level) {
        case 0:
            consoleHandler.setLevel(Level.OFF);
            logger.setLevel(Level.OFF);
            break;
        case 1:
            consoleHandler.setLevel(Level.SEVERE);
            logger.setLevel(Level.SEVERE);
            break;
        case 2:
            consoleHandler.setLevel(Level.WARNING);
            logger.setLevel(Level.WARNING);
            break;
        case 3:
            consoleHandler.setLevel(Level.INFO);
            logger.setLevel(Level.INFO);
            break;
        case 4:
            consoleHandler.setLevel(Level.CONFIG);
            logger.setLevel(Level.CONFIG);
            break;
        case 5:
            consoleHandler.setLevel(Level.FINE);
            logger.setLevel(Level.FINE);
            break;
        case 6:
            consoleHandler.setLevel(Level.FINER);
            logger.setLevel(Level.FINER);
            break;
        case 7:
            consoleHandler.setLevel(Level.FINEST);
            logger.setLevel(Level.FINEST);
            break;
        case 8:
            consoleHandler.setLevel(Level.ALL);
            logger.setLevel(Level.ALL);
            break;
        // Any value outside 0..8, negative numbers included, turns logging off just as 0 does.
        default:
            consoleHandler.setLevel(Level.OFF);
            logger.setLevel(Level.OFF);
            break;
        }
        logger.addHandler(consoleHandler);
        // Logged at FINEST, so this line appears only for levels 7 and 8.
        logger.log(Level.FINEST, "Initialise Logger Succeeded - Level: {0}", level);
        return logger;
    }

    /**
     * Loads the whole file at path on each call and returns the value for key. A missing file, a
     * read error or an empty stored value all give defaultValue, so an empty string can never be
     * read back as a real value.
     */
    public static String readProperties(String key, String defaultValue, String path) {
        String value = null;
        Properties props = new Properties();
        InputStream in = null;
        try {
            in = new BufferedInputStream(new FileInputStream(path));
            props.load(in);
            value = props.getProperty(key, defaultValue);
        } catch (FileNotFoundException ex) {
            // The parameters fill {0} with the key and {1} with the path.
            Logger.getLogger(QuanetroUtils.LOG_LOGGERNAME).log(Level.WARNING, "{0} {1} is not found", new String[]{key,path});
        } catch (IOException ex) {
            Logger.getLogger(QuanetroUtils.LOG_LOGGERNAME).log(Level.SEVERE, path + " is fail to read", ex);
        } finally {
            try {
                if (null != in) {
                    in.close();
                }
            } catch (IOException ex) {
                Logger.getLogger(QuanetroUtils.LOG_LOGGERNAME).log(Level.SEVERE, null, ex);
            }
        }

        // Catches both the failure paths, where value stays null, and a key that is present but
        // empty.
        if (null == value || "".equals(value)) {
            value = defaultValue;
        }
        return value;

    }

    /**
     * iniプロパティの書き込み (ファイルが無い場合は新規作成)
     * 
     * @return 0:成功 2:失敗 -1:キーと値の数が不一致
     */
    public static int writeProperties(String[] keys, String[] values, String path) {
        // A length mismatch returns -1 before the file is opened, so the file stays untouched.
        if (keys.length != values.length) {
            return -1;
        }
        Properties props = new Properties();
        InputStream in = null;
        OutputStream out = null;
        // Existing entries are loaded first so keys not in the arguments survive the rewrite; a
        // missing file leaves props empty and the write below creates it.
        try {
            in = new BufferedInputStream(new FileInputStream(path));
            props.load(in);
        } catch (FileNotFoundException ex) {
            Logger.getLogger(QuanetroUtils.LOG_LOGGERNAME).log(Level.WARNING, "{0} {1} is not found, create a new one(multiple)",
                    new String[]{Arrays.toString(keys), path});
        } catch (IOException ex) {
            Logger.getLogger(QuanetroUtils.LOG_LOGGERNAME).log(Level.SEVERE, "{0} {1} is fail to read(multiple)",
                    new String[]{Arrays.toString(keys), path});
            // Returns before the output stream is opened, because FileOutputStream truncates the
            // file and a failed read would otherwise wipe every stored entry.
            return 2;
        } finally {
            try {
                if (null != in) {
                    in.close();
                }
            } catch (IOException ex) {
                Logger.getLogger(QuanetroUtils.LOG_LOGGERNAME).log(Level.SEVERE, null, ex);
            }
        }
        // Reached only after the input stream is closed, so the truncating open never overlaps the
        // read of the same file.
        try {
            // ストリーム準備
            out = new BufferedOutputStream(new FileOutputStream(path));
            // 対象プロパティ項目設定
            for (int i = 0; i < keys.length; i++) {
                // For duplicate keys the later pair wins. A null key or value makes Properties
                // throw NullPointerException, which leaves this method after the file has already
                // been truncated.
                props.setProperty(keys[i], values[i]);
            }
            // プロパティ書き込み
            props.store(out, "Last update at ");
        } catch (IOException ex) {
            Logger.getLogger(QuanetroUtils.LOG_LOGGERNAME).log(Level.SEVERE, "{0} {1} is fail to write(multiple)", new String[]{Arrays.toString(keys), path});
            return 2;
        } finally {
            try {
                if (null != out) {
                    out.close();
                }
            } catch (IOException ex) {
                Logger.getLogger(QuanetroUtils.LOG_LOGGERNAME).log(Level.SEVERE, null, ex);
            }
        }
        return 0;
    }

    /**
     * @return 0:成功 2:失敗
     */
    public static int writeProperties(String key, String value, String path) {

        // Same load, set and store steps as the array version for a single pair; returns 0 on
        // success and 2 on any read or write failure.
        Properties props = new Properties();
        InputStream in = null;
        OutputStream out = null;
        try {
            in = new BufferedInputStream(new FileInputStream(path));
            props.load(in);
        } catch (FileNotFoundException ex) {
            Logger.getLogger(QuanetroUtils.LOG_LOGGERNAME).log(Level.WARNING, "{0} {1} is not found, create a new one(single)", new String[]{key, path});
        } catch (IOException ex) {
            Logger.getLogger(QuanetroUtils.LOG_LOGGERNAME).log(Level.SEVERE, "{0} {1} is fail to read(single)", new String[]{key, path});
            // Returns before truncating the file, as in the array version.
            return 2;
        } finally {
            try {
                if (null != in) {
                    in.close();
                }
            } catch (IOException ex) {
                Logger.getLogger(QuanetroUtils.LOG_LOGGERNAME).log(Level.SEVERE, null, ex);
            }
        }
        // Properties.store writes the comment line, then a timestamp line, then all entries, so
        // the output is regenerated rather than edited in place.
        try {
            // ストリーム準備
            out = new BufferedOutputStream(new FileOutputStream(path));

            // プロパティ項目設定
            props.setProperty(key, value);

            // プロパティ書き込み
            props.store(out, "Last update '" + key + "' at ");

        } catch (IOException ex) {
            Logger.getLogger(QuanetroUtils.LOG_LOGGERNAME).log(Level.SEVERE, path + " is fail to write(single) " + key, ex);
            return 2;
        } finally {
            try {
                if (null != out) {
                    out.close();
                }
            } catch (IOException ex) {
                Logger.getLogger(QuanetroUtils.LOG_LOGGERNAME).log(Level.SEVERE, null, ex);
            }
        }
        return 0;
    }

    /**
     * Sets or clears the Windows hidden attribute of directory + filename by running attrib; on
     * other systems, or when the file does not exist, it does nothing.
     */
    public static void setHidden(String directory, String filename, boolean isHidden) {
        if (null == filename || "".equals(filename)) {
            return;
        }

        // os.name is read with no null check, so the system property must be set.
        String os = System.getProperty("os.name");
        // Windows 以外は何もしない
        if (!os.startsWith("Windows")) {
            return;
        }
        String filepath;
        // directory and filename are joined with no separator, so a non-empty directory must
        // already end with one.
        if (null == directory || "".equals(directory)) {
            File dir = new File(".");
            String absolutePath = dir.getAbsolutePath();
            // 通常、winのカレントパスの最後は.となるので、.を削除する
            absolutePath = absolutePath.substring(0, absolutePath.length() - 1);
            filepath = absolutePath + filename;
        } else {
            filepath = directory + filename;
        }
        File file = new File(filepath);

        if (!file.exists()) {
            return;
        }
        String[] cmd;
        if (isHidden) {
            // The path is one argument of its own, so a path containing spaces stays whole.
            cmd = new String[]{"attrib", "+h", filepath};
        } else {
            cmd = new String[]{"attrib", "-h", filepath};
        }
        try {
            // The attrib process is neither waited on nor checked for its exit code, so the
            // attribute may change after this method returns, or fail without notice.
            Runtime.getRuntime().exec(cmd);
        } catch (IOException ex) {
            Logger.getLogger(QuanetroUtils.LOG_LOGGERNAME).log(Level.WARNING, filepath + " is fail to set hidden", ex);
        }
    }

    /**
     * プロパティを排除する
     */
    public static int removeProperties(String key, String path) {
        // Returns 0 when the key is removed, 1 when the file is missing (nothing is written), and
        // 2 on a read or write failure.
        Properties props = new Properties();
        InputStream in = null;
        OutputStream out = null;
        try {
            in = new BufferedInputStream(new FileInputStream(path));
            props.load(in);
        } catch (FileNotFoundException ex) {
            Logger.getLogger(QuanetroUtils.LOG_LOGGERNAME).log(Level.WARNING, path + " is not found, no need to remove", ex);
            return 1;
        } catch (IOException ex) {
            Logger.getLogger(QuanetroUtils.LOG_LOGGERNAME).log(Level.SEVERE, path + " is fail to read(single)", ex);
            return 2;
        } finally {
            try {
                if (null != in) {
                    in.close();
                }
            } catch (IOException ex) {
                Logger.getLogger(QuanetroUtils.LOG_LOGGERNAME).log(Level.SEVERE, null, ex);
            }
        }
        // The file is rewritten even when the key was not present, which refreshes its timestamp
        // comment.
        try {
            // ストリーム準備
            out = new BufferedOutputStream(new FileOutputStream(path));

            // プロパティ項目設定から削除
            props.remove(key);

            // プロパティ書き込み
            props.store(out, "Last update '" + key + "' at ");

        } catch (IOException ex) {
            Logger.getLogger(QuanetroUtils.LOG_LOGGERNAME).log(Level.SEVERE, path + " is fail to write(single)", ex);
            return 2;
        } finally {
            try {
                if (null != out) {
                    out.close();
                }
            } catch (IOException ex) {
                Logger.getLogger(QuanetroUtils.LOG_LOGGERNAME).log(Level.SEVERE, null, ex);
            }
        }
        return 0;
    }

    //プロパティファイル名
    public static String getSecretPropertiesFilename() {
        // Both the Windows and Unix-like branches use the WIN name; the result is a bare relative
        // name, so it resolves against the working directory.
        String secretPropertiesFilename;
        String os = System.getProperty("os.name");
        // Windows
        if (os.startsWith("Windows")) {
            secretPropertiesFilename = PROPERTIES_SECRET_INFOS_FILENAME_WIN;
        } // MacOsX
        else if (os.startsWith("Mac")) {
            secretPropertiesFilename = PROPERTIES_SECRET_INFOS_FILENAME_MAC;
        } // Unix like
        else {
            secretPropertiesFilename = PROPERTIES_SECRET_INFOS_FILENAME_WIN;
        }
        return secretPropertiesFilename;
    }

    /**
     * Returns {id, type, data} on success and {"", ""} (two elements only) on failure, so callers
     * should test the first element before reading index 2. Type "ipconfig" (the default) derives
     * the id from the adapter MAC list; any other type tries a MAC address or falls back to
     * "PhysicalMedia".
     */
    public static String[] getDeviceID(String device, String oldDeviceData) {
        String deviceID = "";
        String deviceType = "ipconfig";
        String deviceData = "";
        // A null or empty device falls back to the ipconfig method.
        if (null == device || "".equals(device)) {
            deviceType = "ipconfig";
        } else {
            deviceType = device;
        }
        if ("ipconfig".equals(deviceType)) {
            // An empty setting still splits to a one-element array holding "", not an empty array.
            String strSkip = QuanetroUtils.readProperties(QuanetroUtils.PROPERTY_DEVICE_SKIP, "", QuanetroUtils.getSecretPropertiesFilename());
            String strSkipExclude = QuanetroUtils.readProperties(QuanetroUtils.PROPERTY_DEVICE_SKIP_EXCLUDE, "", QuanetroUtils.getSecretPropertiesFilename());
            String orgStrMacList;
            // Passing oldDeviceData replaces the stored deviceinfo value as the list to compare
            // against.
            if (null == oldDeviceData) {
                // 保存済みのMACリスト: MAC1#MAC2#MAC3
                orgStrMacList = QuanetroUtils.readProperties(QuanetroUtils.PROPERTY_DEVICE_INFO, "", QuanetroUtils.getSecretPropertiesFilename());
            } else {
                orgStrMacList = oldDeviceData;
            }
            // 次の検証のため
            ArrayList<String> orgAryMacList = QuanetroCommon.str2Ary(orgStrMacList);
            // Read from the general settings file, unlike the skip lists above.
            String ignoreNic = QuanetroUtils.readProperties(QuanetroUtils.PROPERTY_IGNORE_NIC, "", QuanetroUtils.PROPERTIES_GENERAL_SETTINGS_FILENAME);
            // 1. MAC取得
            ArrayList<String> aryMacList;
            String os = System.getProperty("os.name");
            // Windows
            if (os.startsWith("Windows")) {
                // Each platform list is sorted, so the "#"-joined string below is the same
                // whatever order the adapters are reported in.
                aryMacList = QuanetroCommon.sortArrayList(QuanetroCommon.getIpconfigAll(strSkip.split(","), strSkipExclude.split(","), ignoreNic.split(",")));
            } // MacOsX
            else if (os.startsWith("Mac")) {
                aryMacList = QuanetroCommon.sortArrayList(QuanetroCommon.getIfconfig("Mac", strSkip.split(","), strSkipExclude.split(","), ignoreNic.split(",")));
            } // Unix like
            else {
                // まずLinux形式で取得する
                aryMacList = QuanetroCommon.sortArrayList(QuanetroCommon.getIfconfig("Lnx", strSkip.split(","), strSkipExclude.split(","), ignoreNic.split(",")));
                // Linux形式で取得できない場合、Mac形式で取得
                if (aryMacList.isEmpty()) {
                    // On Unix-like systems the Mac format is tried only when the Linux format
                    // found nothing.
                    aryMacList = QuanetroCommon.sortArrayList(QuanetroCommon.getIfconfig("Mac", strSkip.split(","), strSkipExclude.split(","), ignoreNic.split(",")));
                }
            }
            // 2. 同じかどうかのチェック
            boolean isOrg = true;
            // isOrg stays true only when every saved MAC is still present; extra new adapters do
            // not clear it.
            if (null != orgAryMacList) {
                for (String orgMac : orgAryMacList) {
                    if (!aryMacList.contains(orgMac)) {
                        isOrg = false;
                        break;
                    }
                }
            }
            // 3. deviceIDの取得
            if (isOrg && !"".equals(orgStrMacList)) {
                // The saved list is reused so the id stays the same when adapters are added. E.g.
                // saved "A#B" with current [A, B, C] keeps the id from "A#B", while current [A, C]
                // gives a new id from "A#C".
                deviceData = orgStrMacList;
                deviceID = new MD5(orgStrMacList).asHex();
                Logger.getLogger(QuanetroUtils.LOG_LOGGERNAME).log(Level.FINE, "Same deviceID {0} {1} {2} {3}",
                        new String[]{os, deviceType, deviceID, deviceData});
            } else {
                // #区切りのMACリスト
                String strMacList = "";
                // Joins the sorted current MACs with "#" and no leading separator, e.g. [A, C]
                // gives "A#C".
                for (String strMac : aryMacList) {
                    strMacList += ("".equals(strMacList) ? "" : "#") + strMac;
                }
                // With no adapters found, deviceID stays "" and the method ends on the failure
                // return.
                if (!"".equals(strMacList)) {
                    deviceData = strMacList;
                    deviceID = new MD5(strMacList).asHex();
                }
                Logger.getLogger(QuanetroUtils.LOG_LOGGERNAME).log(Level.CONFIG, "New deviceID {0} {1} {2} {3}",
                        new String[]{os, deviceType, deviceID, deviceData});
            }
        } else {
            // 認証URLへ接続するインターフェースを取得
            String testUrl = QuanetroUtils.readProperties(QuanetroUtils.PROPERTY_AUTH_URL, "www.vendor.example", QuanetroUtils.getSecretPropertiesFilename());
            // デフォルトは443ポート
            int port = 443;
            // The scheme prefix is stripped and sets the port: https gives 443, http gives 80, and
            // a bare host keeps 443.
            if (testUrl.startsWith(URI_SCHEME)) {
                testUrl = testUrl.substring(URI_SCHEME.length());
                port = 443;
            } else if (testUrl.startsWith("http://")) {
                testUrl = testUrl.substring("http://".length());
                port = 80;
            }
            // The local address used to reach the auth host picks which adapter's MAC is read;
            // deviceData stays "" in this branch.
            InetAddress localInetAddress = QuanetroCommon.getLocalIP(testUrl, port);
            String macaddress = QuanetroCommon.getMacaddress(localInetAddress);

            // Only "MACAddress" with a non-empty MAC uses it directly; every other type, or an
            // empty MAC, goes to the fallback.
            if ("MACAddress".equals(deviceType) && !"".equals(macaddress)) {
                deviceID = macaddress;
            } else {
                // deviceType is overwritten, so the returned type names the method actually used.
                deviceType = "PhysicalMedia";
                deviceID = QuanetroCommon.getDeviceIDByName(deviceType);
            }

            Logger.getLogger(QuanetroUtils.LOG_LOGGERNAME).log(Level.INFO, "deviceID for {0}: {1} {2}", new String[]{deviceType, deviceID, deviceData});
        }

        if ("".equals(deviceID)) {
            Logger.getLogger(QuanetroUtils.LOG_LOGGERNAME).log(Level.INFO, "failed to get deviceID of all kind");
            return new String[]{"", ""};
        } else {
            return new String[]{deviceID, deviceType, deviceData};
        }
    }

    /**
     * Opens strUrl either in the browser given by the caller or, when none is given, through
     * Desktop.browse. A URL that is empty or that QuanetroCommon.checkUrl does not accept with 0
     * throws MalformedURLException before anything runs.
     */
    public static void launchBrowser(String browser, String strUrl) throws IOException, URISyntaxException {
        if (null == strUrl || "".equals(strUrl) || 0 != QuanetroCommon.checkUrl(strUrl)) {
            throw new MalformedURLException("Invalid URL: " + strUrl);
        }
        // ブラウザを設定されている場合、
        if (null != browser && !"".equals(browser)) {
            String fullpath;
            String param = "";
            // A leading quote with a second quote after index 1 marks a quoted path, e.g.
            // "C:\Program Files\B\b.exe" --new gives the path C:\Program Files\B\b.exe and the
            // param --new.
            if (0 == browser.indexOf("\"") && 1 < browser.lastIndexOf("\"")) {
                fullpath = browser.substring(1);
                fullpath = fullpath.substring(0, fullpath.indexOf("\""));

                if (!isExecutable(fullpath)) {
                    throw new FileNotFoundException("Invalid browser: " + fullpath);
                }
                // パスの後の文字列はパラメータとする、
                if (browser.contains("\" ") && 1 < browser.indexOf("\" ")) {
                    // The text after the first quote followed by a space becomes param.
                    param = browser.substring(browser.indexOf("\" ") + 2);
                }
            } else {
                // An unquoted setting is taken whole as the path, with no parameters and no
                // isExecutable check.
                fullpath = browser;
            }

            // Argument order differs by platform: Windows puts param and then the quoted URL, Mac
            // puts the quoted URL first, and the rest put param and then the bare URL. The
            // argument string is never empty, so launchApplication always takes its exec path.
            String os = System.getProperty("os.name");
            // Windows
            if (os.startsWith("Windows")) {
                // ブラウザURLをパラメータとする
                launchApplication(fullpath, param + " \"" + strUrl + "\"", false);
            } // MacOsX
            else if (os.startsWith("Mac")) {
                // URLをパラメータとする
                launchApplication(fullpath, "\"" + strUrl + "\" " + param, false);
            } // Unix like
            else {
                // ブラウザURLをパラメータとする 
                launchApplication(fullpath, param + " " + strUrl, false);
            }
        } else {
            // getDesktop throws where the desktop is not supported, so it is called only after the
            // check.
            if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
                // new URI can throw URISyntaxException for a URL that checkUrl accepted; when
                // BROWSE is unsupported nothing opens and no error is raised.
                URI uri = new URI(strUrl);
                Desktop.getDesktop().browse(uri);
            }
        }
    }

    /**
     * True when name, or name plus the platform extension, exists in any PATH folder, or when name
     * exists as given relative to the working directory.
     */
    public static boolean isExecutable(String name) {
        String os = System.getProperty("os.name");
        String extension = "";
        // Windows
        if (os.startsWith("Windows")) {
            // .exe on Windows and .app on Mac; on other systems the extension is empty, so each
            // PATH folder is tested twice for the same file.
            extension = ".exe";
        } // MacOsX
        else if (os.startsWith("Mac")) {
            extension = ".app";
        }
        // PATH is split on the system's path separator and each entry is joined to name as a
        // folder; an unset PATH has no entries.
        for (String dir : System.getenv().getOrDefault("PATH", "").split(File.pathSeparator)) {
            if ((new File(dir, name)).exists() || (new File(dir, name + extension)).exists()) {
                return true;
            }
        }
        // Covers absolute paths and paths relative to the working directory.
        return (new File(name)).exists();
    }

    /**
     * Returns the last path segment in lower case, e.g. C:\Apps\Chrome.EXE gives chrome.exe on
     * Windows; a path with no separator is returned whole, since lastIndexOf gives -1 and
     * substring starts at 0.
     */
    public static String parseFilename(String fullpath) {
        if (null == fullpath || "".equals(fullpath)) {
            return "";
        }
        // Lower-casing happens before the split, so the result cannot be used to rebuild a path on
        // a case-sensitive file system.
        String filename = fullpath.toLowerCase();
        // ファイル名を取得
        String os = System.getProperty("os.name");
        if (os.startsWith("Windows")) {
            filename = filename.substring(filename.lastIndexOf("\\") + 1);
        } else {
            filename = filename.substring(filename.lastIndexOf("/") + 1);
        }
        return filename;

    }

    /**
     * Splits param on single spaces, keeping double-quoted spans as one token with their quotes.
     * E.g. --x "a b" c gives [--x, "a b", c]. param must not be null.
     */
    public static Object[] parseParams(String param) {
        ArrayList<String> alparams = new ArrayList<>();
        String remaining = param;
        // Each pass either shortens remaining or breaks, so the loop always ends.
        while (remaining.contains("\"") || remaining.contains(" ")) {
            String processed;
            // The span between the opening and next quote becomes one token, and the rest is
            // trimmed so spaces after the closing quote add no empty tokens.
            if (0 == remaining.indexOf("\"")) {
                remaining = remaining.substring(1);
                if (remaining.contains("\"")) {
                    processed = "\"" + remaining.substring(0, remaining.indexOf("\"")) + "\"";
                    remaining = remaining.substring(remaining.indexOf("\"") + 1).trim();
                } else {
                    // With no closing quote, the leading quote is simply dropped and the rest is
                    // scanned again.
                    continue;
                }
            } else {
                if (remaining.contains(" ")) {
                    // Consecutive spaces outside quotes give empty tokens, e.g. "a  b" gives [a,
                    // "", b]; buildCommand drops them.
                    processed = remaining.substring(0, remaining.indexOf(" "));
                    remaining = remaining.substring(remaining.indexOf(" ") + 1);
                } else {
                    // Text that has a quote somewhere inside but no space is left whole and added
                    // after the loop.
                    break;
                }
            }
            alparams.add(processed);
        }
        // An empty tail, e.g. after a trailing quoted token, is not added.
        if (!"".equals(remaining)) {
            alparams.add(remaining);
        }
        return alparams.toArray();
    }

    /**
     * Runs fullpath with param split into separate arguments, or opens the file through Desktop
     * when param is null or empty. The process is started and not waited on.
     */
    public static void launchApplication(String fullpath, String param, boolean verify) throws IOException {
        File file = new File(fullpath);
        String os = System.getProperty("os.name");
        // The existence check runs when verify is set or param is empty; a null param skips it and
        // reaches Desktop.open, which throws for a missing file.
        if (verify || "".equals(param)) {
            // On Mac a directory passes, so .app bundles are accepted; elsewhere the path must be
            // a regular file.
            if (os.startsWith("Mac")) {
                if (!file.exists()) {
                    throw new FileNotFoundException("Invalid application path(" + fullpath + ")");
                }
            } else {
                if (!file.exists() || !file.isFile()) {
                    throw new FileNotFoundException("Invalid application path(" + fullpath + ")");
                }
            }
        }

        if (null != param && !"".equals(param)) {
            String[] command;
            if (os.startsWith("Windows")) {
                // パスとパラメータを個別の引数として起動する
                command = buildCommand(new String[]{fullpath}, param);
            } else if (os.startsWith("Mac")) {
                // Mac runs open -a with the application path and passes the parsed arguments after
                // it.
                command = buildCommand(new String[]{"open", "-a", fullpath}, param);
            } else {
                command = buildCommand(new String[]{fullpath}, param);
            }
            // Arguments go as an array with no shell, so quotes removed by buildCommand are not
            // seen again and spaces inside a quoted token stay within one argument.
            Runtime.getRuntime().exec(command);
            String cmd = String.join(" ", command);
            Logger.getLogger(QuanetroUtils.LOG_LOGGERNAME).log(Level.INFO, "DEBUG - launchApplication: {0} ", new String[]{cmd});
        } else {
            // Desktop.getDesktop throws UnsupportedOperationException on platforms without desktop
            // support.
            Desktop desktop = Desktop.getDesktop();
            desktop.open(file);
        }
    }

    public static String[] buildCommand(String[] prefix, String param) {
        ArrayList<String> command = new ArrayList<>(Arrays.asList(prefix));
        for (Object obj : parseParams(param.trim())) {
            String arg = obj.toString();
            // The length check keeps a lone quote character from being cut to an empty string
            // here.
            if (arg.length() >= 2 && arg.startsWith("\"") && arg.endsWith("\"")) {
                arg = arg.substring(1, arg.length() - 1);
            }
            // Drops empty tokens, including those from repeated spaces and from "" pairs.
            if (!"".equals(arg)) {
                command.add(arg);
            }
        }
        return command.toArray(new String[command.size()]);
    }

    /**
     * Reads the command's output while it runs, so a long output cannot fill the pipe, then waits
     * for it to exit; keeps only non-empty lines, each followed by "\n".
     */
    public static String runCommand(String cmd) throws IOException, InterruptedException {
        String result = "";
        if (null != cmd && !"".equals(cmd)) {
            String os = System.getProperty("os.name");
            Process process;
            // Windows
            if (os.startsWith("Windows")) {
                // On Windows the command runs through cmd /c, so shell syntax works there.
                // Elsewhere Runtime.exec splits cmd on whitespace with no shell, so quotes and
                // pipes are passed through as literal text.
                process = Runtime.getRuntime().exec("cmd /c " + cmd, null);
            } // MacOsX
            else if (os.startsWith("Mac")) {
                process = Runtime.getRuntime().exec(cmd, null);
            } // Unix like
            else {
                process = Runtime.getRuntime().exec(cmd, null);
            }
            // 実行結果取得
            try (BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(process.getInputStream(), System.getProperty("sun.jnu.encoding")))) {
                // Only standard output is read; standard error is not.
                String line = bufferedReader.readLine();
                while (line != null) {
                    if (!"".equals(line)) {
                        result += line + "\n";
                    }
                    line = bufferedReader.readLine();
                }
            }
            // プロセス待機
            process.waitFor();
            // Called after the process has already exited through waitFor, so it ends nothing
            // still running.
            process.destroy();
            return result;
        } else {
            throw new IOException("Invalid command");
        }
    }

    /**
     * Replaces every look-and-feel default whose key contains "font" in any case (e.g. Label.font)
     * with the same font at the given point size; components that already exist keep their old
     * fonts until their UI is updated.
     */
    public static void setDefaultFontSize(int size) {
        final Set<Object> keySet = UIManager.getLookAndFeelDefaults().keySet();

        // Keys are copied to an array first, so the loop walks a fixed snapshot while
        // UIManager.put writes new values.
        final Object[] keys = keySet.toArray(new Object[keySet.size()]);

        for (Object key : keys) {
            if (key != null && key.toString().toLowerCase().contains("font")) {

                // getFont returns null for keys that contain "font" but hold some other kind of
                // value, and those keys are skipped.
                Font font = UIManager.getDefaults().getFont(key);

                if (font != null) {
                    // deriveFont(float) changes only the size and keeps the family and style.
                    font = font.deriveFont((float) size);
                    UIManager.put(key, font);
                }
            }

        }
    }
}
