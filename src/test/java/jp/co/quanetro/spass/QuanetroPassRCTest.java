/*
 * The tests run in @Order sequence against one QuanetroPassRC window and the settings files in the
 * working folder. Each test depends on what earlier ones left, such as the added application and
 * the registered secret. Private components are reached by field name through Gui. A StandIn.log
 * snapshot compared before and after an action shows whether any request was sent. Exceptions left
 * uncaught on any thread are gathered and checked in test 7.
 */
package jp.co.quanetro.spass;

import static jp.co.quanetro.spass.Gui.answerDialog;
import static jp.co.quanetro.spass.Gui.click;
import static jp.co.quanetro.spass.Gui.field;
import static jp.co.quanetro.spass.Gui.setText;
import static jp.co.quanetro.spass.Gui.text;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Window;
import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import jp.co.quanetro.lib.QuanetroUtils;

/**
 * QuanetroPassRC's jobs through its window as main builds it, against the stand-in.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class QuanetroPassRCTest {
    private static final String SECRET_FILE = ".quanetro.properties";
    private static final String SETTINGS_FILE = "quanetro.properties";
    /**
     * The list is copy-on-write because the handler may be called from the event thread and others
     * at once.
     */
    private static final List<Throwable> ERRORS = new CopyOnWriteArrayList<>();
    private static String host;
    private static QuanetroPassRC frame;
    private static File app;

    @BeforeAll
    static void start() throws Exception {
        StandIn.cleanRunFolder();
        host = StandIn.host();
        Thread.setDefaultUncaughtExceptionHandler((thread, ex) -> ERRORS.add(ex));
        // an executable without an extension, as many are off Windows
        app = new File("rcapp").getAbsoluteFile();
        // The script sleeps for 60 seconds, so a launched copy keeps running while its report is
        // awaited.
        Files.write(app.toPath(), "#!/bin/sh\nsleep 60\n".getBytes());
        app.setExecutable(true);
        // Applications are stored as alias and path pairs, each part ended by '>'. Here that is
        // one entry, "stored", at /opt/stored.exe.
        QuanetroUtils.writeProperties(new String[] {"language", "waittime", "applications"},
                new String[] {"ja_JP", "2", "stored>/opt/stored.exe>"}, SETTINGS_FILE);
        QuanetroPassRC.main(new String[0]);
        frame = Gui.window(QuanetroPassRC.class);
    }

    private static String warning() {
        // The fields are looked up by name at run time, so renaming one breaks these tests only
        // when they run.
        return answerDialog(field(frame, "inputWarningDialog"), field(frame, "inputWarningLabel"), field(frame, "inputWarningButton"));
    }

    private static String resource(String key) {
        return frame.getResource().getString(key);
    }

    private static List<JLabel> rows() {
        return Gui.all((JPanel) field(frame, "applistPanel"), JLabel.class, l -> true);
    }

    private static void add(String text) {
        setText(field(frame, "aliasTextField"), text);
        click(field(frame, "addButton"));
    }

    private static void launch(String pin) {
        setText(field(frame, "pinPasswordField"), pin);
        // The last Launch button belongs to the newest row. The English text only matches after
        // test 2 has switched the language.
        List<JButton> buttons = Gui.all((JPanel) field(frame, "applistPanel"), JButton.class, b -> "Launch".equals(b.getText()));
        click(buttons.get(buttons.size() - 1));
    }

    private static String save(QuanetroSettingsSecretRC s, String userid, String password, String authurl) {
        setText(field(s, "useridTextField"), userid);
        setText(field(s, "ldapssoPasswordField"), password);
        setText(field(s, "authurlTextField"), authurl);
        click(s.getSaveButton());
        return answerDialog(s.getSettingResultDialog(), s.getSettingResultLabel(), s.getSettingResultButton());
    }

    @Test
    @Order(1)
    void startShowsTheSavedLanguageTheStoredListAndTheSecretStatus() {
        assertEquals("QuanetroPassRC", Gui.onEdt(frame::getTitle));
        // The Japanese label comes from the language saved before main ran.
        assertEquals("PIN入力 (8桁)", text(field(frame, "pinLabel")));
        assertEquals("stored", text(rows().get(0)));
        assertEquals("シークレット未登録", text(field(frame, "secretStatusLabel")));
    }

    @Test
    @Order(2)
    void languageRelabelsAndIsSaved() {
        // Each menu choice relabels the window and writes the language at once.
        click(field(frame, "settingsChineseMenuItem"));
        assertEquals("zh_CN", QuanetroUtils.readProperties("language", "", SETTINGS_FILE));
        assertEquals("启动", text(Gui.button((JPanel) field(frame, "applistPanel"), "启动")));
        click(field(frame, "settingsEnglishMenuItem"));
        assertEquals("en_US", QuanetroUtils.readProperties("language", "", SETTINGS_FILE));
        assertEquals("Secret not registered", text(field(frame, "secretStatusLabel")));
        assertEquals("PIN (8 digits)", text(field(frame, "pinLabel")));
    }

    @Test
    @Order(3)
    void addAnApplication() throws Exception {
        // Each of three inputs gets the same path warning: an empty entry, one containing the '>'
        // separator, and a path that does not exist.
        String path = resource("seciosspass.inputWarningLabel.path");
        add("");
        assertEquals(path, warning());
        add("a>b");
        assertEquals(path, warning());
        add("/no/such/app.sh");
        assertEquals(path, warning());

        click(field(frame, "referButton"));
        // The file chooser sits inside a JDialog. Selecting and approving run on the event thread
        // together.
        JFileChooser chooser = Gui.all(Gui.window(JDialog.class), JFileChooser.class, c -> true).get(0);
        Gui.run(() -> {
            chooser.setSelectedFile(app);
            chooser.approveSelection();
        });
        Gui.waitFor(() -> app.getPath().equals(text(field(frame, "aliasTextField"))), 10);
        add("myapp");
        // The stored entry pairs the typed alias with the chosen file's path, even though the
        // alias replaced the path in the text field.
        assertEquals("stored>/opt/stored.exe>myapp>" + app.getPath() + ">", QuanetroUtils.readProperties("applications", "", SETTINGS_FILE));
        Gui.waitFor(() -> rows().size() == 2 && "myapp".equals(text(rows().get(1))), 10);
    }

    @Test
    @Order(4)
    void registerTheSecret() throws Exception {
        // A valid PIN is entered before the secret window is opened.
        setText(field(frame, "pinPasswordField"), "12345678");
        click(field(frame, "settingsSecretMenuItem"));
        QuanetroSettingsSecretRC s = Gui.window(QuanetroSettingsSecretRC.class);
        String r = "seciosssettingssecret.settingResultLabel.";
        // The log is unchanged after three invalid saves, which shows that these checks happen
        // before any request.
        String calls = StandIn.log();
        assertEquals(resource(r + "result_useride_"), save(s, "", "", ""));
        assertEquals(resource(r + "result_authurl"), save(s, "bob@example", "x", "bad host"));
        assertEquals(resource(r + "result_password"), save(s, "bob@example", "", host));
        assertEquals(calls, StandIn.log(), "a bad field sends nothing");
        // A wrong password gives error01. An unreachable address gives error97, and the window
        // stays open for a retry.
        assertEquals(resource(r + "result_error01"), save(s, "bob@example", "wrong", host));
        assertEquals(resource(r + "result_error97"), save(s, "bob@example", "bobpass", "localhost:" + StandIn.freePort()));
        assertEquals(resource(r + "result_success"), save(s, "bob@example", "bobpass", host));
        // A success closes the window, and the main window's status follows.
        Gui.waitFor(() -> !Gui.showing(s), 10);
        Gui.waitFor(() -> "Secret registered".equals(text(field(frame, "secretStatusLabel"))), 10);
        assertNotEquals("", QuanetroUtils.readProperties("secret", "", SECRET_FILE));
    }

    @Test
    @Order(5)
    void launchRegistersStartsAndReportsTheApplication() {
        // A 4-digit PIN is refused before anything is sent.
        launch("1234");
        assertEquals(resource("seciosspass.inputWarningLabel.pinnum"), warning());
        // another PIN gives a one-time password that the server refuses
        launch("87654321");
        assertEquals(resource("seciosssettingssecret.settingResultLabel.result_error01"), warning());

        launch("12345678");
        // Registration names the launched file by its full path.
        Gui.waitFor(() -> StandIn.log().contains("POST /api/registerip.php app=" + app.getPath() + " -> code 0"), 20);
        // launched again before the first report: each report goes under its own launch's session
        launch("12345678");
        // the report names the app as its registration did
        Gui.waitFor(() -> StandIn.count("POST /api/registerip.php?action=result app=" + app.getPath() + " status=0 -> code 0") == 2, 30);
    }

    @Test
    @Order(6)
    void removeAnApplication() {
        // The first Remove button belongs to "stored", so only the myapp entry is left.
        click(Gui.all((JPanel) field(frame, "applistPanel"), JButton.class, b -> "Remove".equals(b.getText())).get(0));
        assertEquals("myapp>" + app.getPath() + ">", QuanetroUtils.readProperties("applications", "", SETTINGS_FILE));
        Gui.waitFor(() -> rows().size() == 1 && "myapp".equals(text(rows().get(0))), 10);
    }

    @Test
    @Order(7)
    void otherSettingsWithoutTheBrowserRowTakeEffectAtTheNextLaunch() throws Exception {
        click(field(frame, "settingsOthersMenuItem"));
        QuanetroSettingsOthers o = Gui.window(QuanetroSettingsOthers.class);
        // The browser path row is hidden in this program.
        assertFalse(Gui.onEdt(o.getBrowserPathTextField()::isVisible));
        setText(o.getIgnoreNicTextField(), "ifb9");
        Gui.run(() -> o.getProxyHTTPRadioButton().doClick());
        // The proxy points at a free local port where nothing listens.
        setText(field(o, "proxyHostTextField"), "localhost");
        setText(field(o, "proxyPortTextField"), String.valueOf(StandIn.freePort()));
        click(o.getSaveBrowserSettingsButton());
        Gui.waitFor(() -> !Gui.showing(o), 10);
        assertEquals("ifb9", QuanetroUtils.readProperties("ignorenic", "", SETTINGS_FILE));
        assertEquals("HTTP", QuanetroUtils.readProperties("proxytype", "", SETTINGS_FILE));
        assertEquals("localhost", QuanetroUtils.readProperties("proxyhost", "", SETTINGS_FILE));

        // without a restart, the next launch goes to the proxy, where nothing listens
        String calls = StandIn.log();
        launch("12345678");
        // Registration fails at the proxy, so the ipregfail text is shown with an empty pair of
        // parentheses after it. The log is unchanged because no request reached StandIn.
        assertEquals(resource("seciosssettingssecret.settingResultLabel.result_ipregfail") + "()", warning());
        assertEquals(calls, StandIn.log());
        click(field(frame, "settingsOthersMenuItem"));
        QuanetroSettingsOthers again = Gui.window(QuanetroSettingsOthers.class);
        // With no proxy set again, the next launch reaches the server. Only log lines added since
        // the snapshot are searched.
        Gui.run(() -> again.getProxyNONERadioButton().doClick());
        click(again.getSaveBrowserSettingsButton());
        launch("12345678");
        Gui.waitFor(() -> StandIn.log().substring(calls.length()).contains("POST /api/registerip.php app=" + app.getPath() + " -> code 0"), 20);
        // No uncaught exception was thrown on any thread since start.
        assertTrue(ERRORS.isEmpty(), String.valueOf(ERRORS));
    }

    @Test
    @Order(8)
    void aboutOpensAndClosesWithOk() {
        click(field(frame, "aboutMenuItem"));
        QuanetroAbout about = Gui.window(QuanetroAbout.class);
        // This program shows its own version text key, with the ".rc" suffix.
        assertEquals(resource("seciossabout.jLabel1.rc"), text(about.getVersionLabel()));
        assertTrue(Gui.inside(about.getVersionLabel()) && Gui.inside(about.getOkButton()), "the whole version text and OK show");
        click(about.getOkButton());
        Gui.waitFor(() -> !Gui.showing(about), 10);
        assertTrue(Gui.showing(frame));
    }

    @Test
    @Order(9)
    void eraseTheSecret() {
        setText(field(frame, "pinPasswordField"), "12345678");
        click(field(frame, "settingsSecretMenuItem"));
        QuanetroSettingsSecretRC s = Gui.window(QuanetroSettingsSecretRC.class);
        // Erasing asks for confirmation in a separate dialog first.
        click(s.getDelSecretButton());
        Gui.waitFor(() -> Gui.showing(s.getDelSecretDialog()), 10);
        click(s.getDelConfirmButton());
        Gui.waitFor(() -> !Gui.showing(s), 10);
        Gui.waitFor(() -> "Secret not registered".equals(text(field(frame, "secretStatusLabel"))), 10);
        // The erased secret reads back as an empty string.
        assertEquals("", QuanetroUtils.readProperties("secret", "", SECRET_FILE));
        // Every secret settings window is closed, not only the one found above.
        for (Window w : Window.getWindows()) {
            assertFalse(w instanceof QuanetroSettingsSecretRC && w.isShowing());
        }
    }
}
