/*
 * The tests run in @Order sequence against the QuanetroPass window that main builds, sharing the
 * settings and secret files in the working folder. The secret is registered first, and later tests
 * rely on it. StandIn's log and browser log show what reached the server and what the browser was
 * asked to open. Test 2 disposes the frame and runs main again, so later tests use the new frame.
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

import javax.swing.JDialog;
import javax.swing.UIManager;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import jp.co.quanetro.lib.QuanetroUtils;

/**
 * QuanetroPass's jobs through its windows as main builds them, against the stand-in.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class QuanetroPassTest {
    private static final String SECRET_FILE = ".quanetro.properties";
    private static final String SETTINGS_FILE = "quanetro.properties";
    private static String host;
    private static QuanetroPass frame;

    @BeforeAll
    static void start() throws Exception {
        StandIn.cleanRunFolder();
        host = StandIn.host();
        // The browser setting points at StandIn.BROWSER, so each URL the program opens shows in
        // StandIn.browserLog.
        QuanetroUtils.writeProperties("browser", StandIn.BROWSER, SETTINGS_FILE);
        QuanetroUtils.writeProperties("language", "en_US", SETTINGS_FILE);
        QuanetroPass.main(new String[0]);
        frame = Gui.window(QuanetroPass.class);
    }

    private static String status() {
        return text(field(frame, "secretStatusLabel"));
    }

    private static void menu(String item) {
        click(field(frame, item));
    }

    private static String warning() {
        return answerDialog(field(frame, "inputWarningDialog"), field(frame, "inputWarningLabel"), field(frame, "inputWarningButton"));
    }

    private static String resource(String key) {
        return frame.getResource().getString(key);
    }

    private static String save(QuanetroSettingsSecret s, String userid, String password, String authurl) {
        setText(field(s, "useridTextField"), userid);
        setText(field(s, "ssoPasswordField"), password);
        setText(field(s, "authurlTextField"), authurl);
        click(s.getSaveButton());
        return answerDialog(s.getSettingResultDialog(), s.getSettingResultLabel(), s.getSettingResultButton());
    }

    private static void open(String pin, String url) {
        setText(field(frame, "pinPasswordField"), pin);
        setText(field(frame, "accessTextField"), url);
        click(field(frame, "openButton"));
    }

    @Test
    @Order(1)
    void startShowsTheWindowInTheSavedLanguageWithTheSecretStatus() {
        assertEquals("QuanetroPass", Gui.onEdt(frame::getTitle));
        assertEquals("Open", text(field(frame, "openButton")));
        assertEquals("Secret not registered", status());
    }

    @Test
    @Order(2)
    void registerSecret() throws Exception {
        // A 2-digit PIN is refused before the secret window opens.
        setText(field(frame, "pinPasswordField"), "12");
        menu("settingsSecretMenuItem");
        assertEquals(resource("seciosspass.inputWarningLabel.pinnum"), warning());

        setText(field(frame, "pinPasswordField"), "12345678");
        menu("settingsSecretMenuItem");
        QuanetroSettingsSecret s = Gui.window(QuanetroSettingsSecret.class);
        String calls = StandIn.log();
        String r = "seciosssettingssecret.settingResultLabel.";
        assertEquals(resource(r + "result_useride_"), save(s, "", "", ""));
        // A user id that is not half-width letters, digits and marks gets its own message.
        assertEquals(resource(r + "result_useride"), save(s, "ユーザ", "x", host));
        assertEquals(resource(r + "result_authurl"), save(s, "alice@example", "x", "bad host"));
        assertEquals(resource(r + "result_password"), save(s, "alice@example", "", host));
        assertEquals(calls, StandIn.log(), "a bad field sends nothing");

        assertEquals(resource(r + "result_error01"), save(s, "alice@example", "wrong", host));
        assertEquals(resource(r + "result_error97"), save(s, "alice@example", "alicepass", "localhost:" + StandIn.freePort()));
        assertEquals(resource(r + "result_success"), save(s, "alice@example", "alicepass", host));
        Gui.waitFor(() -> !Gui.showing(s), 10);
        assertEquals("Secret registered", status());
        assertNotEquals("", QuanetroUtils.readProperties("secret", "", SECRET_FILE));
        // The auth URL is stored in the secret file with the secret.
        assertEquals(host, QuanetroUtils.readProperties("authurl", "", SECRET_FILE));

        // a restart decodes the stored secret again
        Gui.run(frame::dispose);
        QuanetroPass.main(new String[0]);
        frame = Gui.window(QuanetroPass.class);
        assertEquals("Secret registered", status());
    }

    @Test
    @Order(3)
    void openSignsOnThroughTheBrowser() throws Exception {
        // The checks come in this order: PIN length, empty access URL, malformed access URL, then
        // a missing auth URL.
        open("1234", "app.example/portal");
        assertEquals(resource("seciosspass.inputWarningLabel.pinnum"), warning());
        open("12345678", "");
        assertEquals(resource("seciosspass.inputWarningLabel.access"), warning());
        open("12345678", "bad host");
        assertEquals(resource("seciosspass.inputWarningLabel.urlerr"), warning());
        // Blanking the stored auth URL brings up its warning, and the value is put back before the
        // real open.
        QuanetroUtils.writeProperties("authurl", "", SECRET_FILE);
        open("12345678", "app.example/portal");
        assertEquals(resource("seciosspass.inputWarningLabel.authurl"), warning());
        QuanetroUtils.writeProperties("authurl", host, SECRET_FILE);

        open("12345678", "app.example/portal");
        // The access URL is typed without a scheme. StandIn logs it as the https back address with
        // a tenant query added.
        Gui.waitFor(() -> StandIn.log().contains("back=https://app.example/portal?tenant=example -> signed on"), 20);
        assertTrue(StandIn.browserLog().contains("open https://" + host + "/pub/computerlogin.cgi?username="));
        // The access URL is saved as typed, without the scheme.
        assertEquals("app.example/portal", QuanetroUtils.readProperties("accessurl", "", SETTINGS_FILE));
        // a PIN other than the registered one gives a one-time password that the server refuses
        open("87654321", "app.example/portal");
        // The browser still opens with a wrong PIN; the refusal comes from the server.
        Gui.waitFor(() -> StandIn.log().contains("GET /pub/computerlogin.cgi -> refused"), 20);
    }

    @Test
    @Order(4)
    void otherSettingsAreSavedAndShownAgain() {
        menu("settingsOthersMenuItem");
        QuanetroSettingsOthers o = Gui.window(QuanetroSettingsOthers.class);
        // A browser path that does not exist brings up an error dialog and leaves the stored
        // browser unchanged.
        setText(o.getBrowserPathTextField(), "/no/such/browser");
        click(o.getSaveBrowserSettingsButton());
        assertEquals(resource("seciosssettingsothers.filepathErrorLabel"),
                answerDialog(o.getFilepathErrorDialog(), field(o, "filepathErrorLabel"), o.getFilepathErrorButton()));
        assertEquals(StandIn.BROWSER, QuanetroUtils.readProperties("browser", "", SETTINGS_FILE));
        // no proxy type stored yet: the None that the window shows is what a save stores
        setText(o.getBrowserPathTextField(), StandIn.BROWSER);
        click(o.getSaveBrowserSettingsButton());
        Gui.waitFor(() -> !Gui.showing(o), 10);
        // A save stores "NONE" when no proxy type was set.
        assertEquals("NONE", QuanetroUtils.readProperties("proxytype", "", SETTINGS_FILE));
        menu("settingsOthersMenuItem");
        // The same settings window object is shown again rather than a new one.
        Gui.waitFor(() -> Gui.showing(o), 10);

        setText(o.getBrowserPathTextField(), StandIn.BROWSER);
        setText(o.getIgnoreNicTextField(), "ifb9");
        Gui.run(() -> o.getProxyHTTPRadioButton().doClick());
        setText(field(o, "proxyHostTextField"), "proxy.example");
        setText(field(o, "proxyPortTextField"), "3128");
        click(o.getSaveBrowserSettingsButton());
        Gui.waitFor(() -> !Gui.showing(o), 10);
        assertEquals("ifb9", QuanetroUtils.readProperties("ignorenic", "", SETTINGS_FILE));
        assertEquals("HTTP", QuanetroUtils.readProperties("proxytype", "", SETTINGS_FILE));
        // Saving these settings leaves the secret status as it was.
        assertEquals("Secret registered", status());

        menu("settingsOthersMenuItem");
        QuanetroSettingsOthers again = Gui.window(QuanetroSettingsOthers.class);
        // The reopened window shows the saved host and type. Resetting to no proxy leaves a clean
        // state for later tests.
        assertEquals("proxy.example", text(field(again, "proxyHostTextField")));
        assertTrue(Gui.onEdt(again.getProxyHTTPRadioButton()::isSelected));
        Gui.run(() -> again.getProxyNONERadioButton().doClick());
        click(again.getSaveBrowserSettingsButton());
        Gui.waitFor(() -> !Gui.showing(again), 10);
    }

    @Test
    @Order(5)
    void languageRelabelsOpenWindowsAndIsSaved() {
        // The about window is kept open to show that already open windows are relabelled too.
        menu("aboutMenuItem");
        QuanetroAbout about = Gui.window(QuanetroAbout.class);
        menu("settingsJapaneseMenuItem");
        assertEquals("開く", text(field(frame, "openButton")));
        assertEquals("QuanetroPass - バージョン情報", Gui.onEdt(about::getTitle));
        assertEquals("ja_JP", QuanetroUtils.readProperties("language", "", SETTINGS_FILE));
        menu("settingsChineseMenuItem");
        assertEquals("打开", text(field(frame, "openButton")));
        assertEquals("zh_CN", QuanetroUtils.readProperties("language", "", SETTINGS_FILE));
        menu("settingsEnglishMenuItem");
        assertEquals("Open", text(field(frame, "openButton")));
        assertEquals("en_US", QuanetroUtils.readProperties("language", "", SETTINGS_FILE));
        click(about.getOkButton());
    }

    @Test
    @Order(6)
    void windowScaleResizesFontsAndIsSaved() {
        // Text typed before the rescale must still be there afterwards.
        setText(field(frame, "accessTextField"), "app.example/kept");
        menu("twoMenuItem");
        assertEquals("2", QuanetroUtils.readProperties("scale", "", SETTINGS_FILE));
        // At scale 2 the button font is 24 and the warning dialog is 450 wide. Back at scale 1 the
        // font is 12.
        assertEquals(24, UIManager.getFont("Button.font").getSize());
        assertEquals(450, Gui.onEdt(() -> ((JDialog) field(frame, "inputWarningDialog")).getWidth()));
        assertEquals("app.example/kept", text(field(frame, "accessTextField")));
        menu("oneMenuItem");
        assertEquals("1", QuanetroUtils.readProperties("scale", "", SETTINGS_FILE));
        assertEquals(12, UIManager.getFont("Button.font").getSize());
    }

    @Test
    @Order(7)
    void aboutOpensAndClosesWithOk() {
        menu("aboutMenuItem");
        QuanetroAbout about = Gui.window(QuanetroAbout.class);
        // This program uses the version key without the ".rc" suffix.
        assertEquals(resource("seciossabout.jLabel1"), text(about.getVersionLabel()));
        assertTrue(Gui.inside(about.getVersionLabel()) && Gui.inside(about.getOkButton()), "the whole version text and OK show");
        click(about.getOkButton());
        Gui.waitFor(() -> !Gui.showing(about), 10);
        assertTrue(Gui.showing(frame));
    }

    @Test
    @Order(8)
    void manualOpensInTheBrowser() {
        menu("manualMenuItem");
        // The manual address goes to the configured browser like any other URL.
        Gui.waitFor(() -> StandIn.browserLog().contains("open http://manual.example/home/user_manual"), 20);
    }

    @Test
    @Order(9)
    void eraseSecret() {
        setText(field(frame, "pinPasswordField"), "12345678");
        menu("settingsSecretMenuItem");
        QuanetroSettingsSecret s = Gui.window(QuanetroSettingsSecret.class);
        click(s.getDelSecretButton());
        Gui.waitFor(() -> Gui.showing(s.getDelSecretDialog()), 10);
        click(s.getDelConfirmButton());
        Gui.waitFor(() -> !Gui.showing(s), 10);
        assertEquals("Secret not registered", status());
        assertEquals("", QuanetroUtils.readProperties("secret", "", SECRET_FILE));
        // The device info is cleared along with the secret.
        assertEquals("", QuanetroUtils.readProperties("deviceinfo", "", SECRET_FILE));
        // An open after erasing warns that no secret is registered, and the secret window stays
        // closed.
        open("12345678", "app.example/portal");
        assertEquals(resource("seciosspass.inputWarningLabel.secret"), warning());
        assertFalse(Gui.showing(s));
    }
}
