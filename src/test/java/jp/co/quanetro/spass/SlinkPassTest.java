/*
 * Drives the SlinkPass window through its menus and table cells against the server that StandIn
 * starts, in the fixed order that @Order sets. The tests share one frame, one SQLiteAdapter and
 * the server's log, so later tests rely on earlier ones: test 2 registers the account whose secret
 * and PIN every later Open needs. Tests that add a client row delete it again, so row 0 is the new
 * entry in the next test. Each result is checked in the stored preferences and client rows, in the
 * window's components, or in the server and browser logs. The helpers wrap the common user moves
 * and return the message of the dialog that a move is expected to raise.
 */
package jp.co.quanetro.spass;

import static jp.co.quanetro.spass.Gui.answerOption;
import static jp.co.quanetro.spass.Gui.click;
import static jp.co.quanetro.spass.Gui.field;
import static jp.co.quanetro.spass.Gui.setText;
import static jp.co.quanetro.spass.Gui.text;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Container;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import javax.swing.AbstractButton;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.JTable;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import jp.co.quanetro.lib.QuanetroUtils;
import jp.co.quanetro.lib.SQLiteAdapter;

/**
 * SlinkPass's jobs through its window as main builds it, against the stand-in.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class SlinkPassTest {
    /**
     * "localhost:PORT" of the server, set once in start and later compared with the server
     * preference that a successful registration stores.
     */
    private static String host;
    /**
     * The window that main opened; every helper looks up its components by field name.
     */
    private static SlinkPass frame;
    /**
     * A second adapter that the test uses to read, and in openWithAnotherPin change, the program's
     * stored preferences and client rows while the window runs.
     */
    private static SQLiteAdapter db;

    @BeforeAll
    static void start() throws Exception {
        // Deleting the properties files and the SQLite file makes main see a first start, which
        // test 1 checks.
        StandIn.cleanRunFolder();
        // host() starts the server and sets the trust-store system properties, so it runs before
        // main, before the program can make an HTTPS call.
        host = StandIn.host();
        // the rich-client status is checked after one minute
        QuanetroUtils.writeProperties("rcstatus", "1", ".quanetro.properties");
        SlinkPass.main(new String[0]);
        // main returns void, so the window is fetched by its class.
        frame = Gui.window(SlinkPass.class);
        db = new SQLiteAdapter();
    }

    /**
     * selectPreference(key) gives a map, and get(key) is null when the key was never stored, which
     * test 4 asserts for scheme before any browser is saved.
     */
    private static String pref(String key) {
        return db.selectPreference(key).get(key);
    }

    /**
     * Reads the frame's current bundle, so the expected text follows whichever language is active;
     * test 5 leaves English in force for the later tests.
     */
    private static String bundle(String key) {
        return frame.getResourceBundle().getString(key);
    }

    private static String status() {
        return text(field(frame, "mLabelStatus"));
    }

    /**
     * The tab panels are found by field name and cast to the shared SlinkTabPanelAbstract to reach
     * their JTable.
     */
    private static JTable table(String panel) {
        return ((SlinkTabPanelAbstract) field(frame, panel)).getTable();
    }

    /** Clicks a button of the table's operation cell, as a user does. */
    private static void cell(String panel, int row, String button) {
        JTable table = table(panel);
        // A negative row counts from the end: with one stored entry and the add row, -1 gives 2 -
        // 1 = 1, the add row.
        int r = row < 0 ? Gui.onEdt(table::getRowCount) + row : row;
        // Starting an edit of column 1 makes the table install its cell editor, whose component is
        // the panel holding the row's buttons; the button is then picked by its label.
        Gui.run(() -> table.editCellAt(r, 1));
        click(Gui.button((JPanel) Gui.onEdt(table::getEditorComponent), button));
    }

    /** Open, Edit and Delete of a stored row lie inside the row's cell, as the table paints it now. */
    private static void assertStoredRowButtonsShow() {
        // Row 0 of column 1 is rendered with a six-field row, sized to the real cell rectangle and
        // laid out. The renderer component is in no container, so without setBounds and doLayout
        // its buttons keep no real size. The check runs at the start size and under each language
        // that test 5 switches to.
        JTable table = table("mSlinkTabPanelWc");
        List<AbstractButton> buttons = Gui.onEdt(() -> {
            Container cell = (Container) table.getCellRenderer(0, 1).getTableCellRendererComponent(table,
                    new String[] {"1", "Stored", "app.example/stored", "", "", ""}, false, false, 0, 1);
            cell.setBounds(table.getCellRect(0, 1, false));
            cell.doLayout();
            return Gui.all(cell, AbstractButton.class, b -> true);
        });
        assertEquals(3, buttons.size());
        for (AbstractButton button : buttons) {
            assertTrue(Gui.inside(button), text(button) + " lies inside the cell");
        }
    }

    /** Opens the first entry of the tab with another PIN than the registered one; returns the error shown. */
    private static String openWithAnotherPin(String panel) {
        // Keeps the registered PIN, stores "1" instead and reloads the settings, so the Open is
        // sent with the wrong PIN. The real PIN is then written back and reloaded, so that later
        // Opens succeed.
        String pin = pref("pn");
        db.updatePreference("pn", "1");
        // choosing the language reloads the stored settings
        click(field(frame, "mMenuItemEnglish"));
        cell(panel, 0, "Open");
        String message = answerOption("OK");
        db.updatePreference("pn", pin);
        click(field(frame, "mMenuItemEnglish"));
        return message;
    }

    /**
     * Fills the three fields and saves. When fails is true, an error dialog is expected and its
     * message is returned. The editor stays open after an error, so test 8 passes the same editor
     * into several calls; on success the result is null.
     */
    private static String editor(SlinkPassEditorAbstract editor, String name, String path, String param, boolean fails) {
        setText(editor.getTextName(), name);
        setText(editor.getTextPath(), path);
        setText(editor.getTextParam(), param);
        click(editor.getButtonSave());
        return fails ? answerOption("OK") : null;
    }

    /**
     * Looks the account window up anew on each call and returns the message of the dialog that
     * answers the save, the success message included.
     */
    private static String account(String userid, String password, String server) {
        SlinkPassAccount account = Gui.window(SlinkPassAccount.class);
        setText(field(account, "mTextUserid"), userid);
        setText(field(account, "mTextPassword"), password);
        setText(field(account, "mTextServer"), server);
        click(account.getButtonSave());
        return answerOption("OK");
    }

    @Test
    @Order(1)
    void firstStartCreatesTheDatabaseAndShowsTheTabs() throws Exception {
        // Plain JDBC on the program's SQLite file lists the tables that the first start created;
        // the TreeSet sorts the names for the failure message.
        Set<String> tables = new TreeSet<>();
        try (Connection c = DriverManager.getConnection("jdbc:sqlite:.slinkpass.sqlite");
                ResultSet rs = c.createStatement().executeQuery("select name from sqlite_master where type='table'")) {
            while (rs.next()) {
                tables.add(rs.getString(1));
            }
        }
        assertTrue(tables.containsAll(List.of("preference_tbl", "webclient_tbl", "richclient_tbl", "vpnclient_tbl")), tables.toString());
        assertEquals(SlinkPass.PREF_VAL_VERSION, pref("vn"));
        assertTrue(pref("pn").matches("[0-9]+"));
        JTabbedPane tabs = field(frame, "mTabbedPane");
        // Three tabs; the first is titled in English because no locale is stored yet.
        assertEquals(3, (int) Gui.onEdt(tabs::getTabCount));
        assertEquals("Web client", Gui.onEdt(() -> tabs.getTitleAt(0)));
        // Nothing is registered yet, so the status reads Account not registered.
        assertEquals("Account not registered", status());
        // only the row to add one
        assertEquals(1, (int) Gui.onEdt(table("mSlinkTabPanelWc")::getRowCount));
        // a stored row's buttons show at the starting size
        assertStoredRowButtonsShow();
    }

    @Test
    @Order(2)
    void accountRegistersTheSecret() throws Exception {
        // Opened once; account() finds this window again for each try.
        click(field(frame, "mMenuItemAccount"));
        assertEquals(bundle("SlinkPassAccount.dialog.error.noserver"), account("alice@example", "alicepass", ""));
        assertEquals(bundle("SlinkPassAccount.dialog.error.server"), account("alice@example", "alicepass", "bad host"));
        assertEquals(bundle("SlinkPassAccount.dialog.error.nopassword"), account("alice@example", "", host));
        assertEquals(bundle("SlinkPassAccount.dialog.error.userid"), account("ユーザ", "alicepass", host));
        // Each of these tries fails in the window, so no request carrying userid=alice@example
        // reaches the server.
        assertFalse(StandIn.log().contains("userid=alice@example"), "a bad field sends nothing");

        // freePort closes its socket before returning, so nothing listens on that port and the
        // connection fails with the error.97 message.
        assertEquals(bundle("SlinkPassAccount.dialog.error.97"), account("nobody@example", "alicepass", "localhost:" + StandIn.freePort()));
        // The server's register returns "1" when the password differs, and the log line proves
        // that the request got there.
        assertEquals(bundle("SlinkPassAccount.dialog.error.1"), account("alice@example", "wrong", host));
        assertTrue(StandIn.log().contains("POST /api/spass.php userid=alice@example -> code 1"));

        assertEquals(bundle("SlinkPassAccount.dialog.success"), account("alice@example", "alicepass", host));
        // The status turns Ready only after the registration completes, so it is polled for up to
        // 10 seconds.
        Gui.waitFor(() -> "Ready".equals(status()), 10);
        assertNotEquals("", pref("esc"));
        assertEquals("ipconfig", pref("type"));
        assertNotEquals("", pref("data"));
        // the user ID and server corrected after the failed tries
        assertEquals("alice@example", pref("uid"));
        assertEquals(host, pref("server"));
        // the rich-client tab fetches the application list once a secret is ready
        Gui.waitFor(() -> StandIn.log().contains("POST /api/applist.xml -> list"), 20);
    }

    @Test
    @Order(3)
    void proxyIsStoredAndShownAgain() {
        // nothing stored yet: the None that the window shows is what a save stores
        click(field(frame, "mMenuItemProxy"));
        SlinkPassProxy first = Gui.window(SlinkPassProxy.class);
        assertTrue(Gui.onEdt(((AbstractButton) field(first, "mRadioProxyNone"))::isSelected));
        click(first.getButtonSave());
        // The preference is read only after the window closes.
        Gui.waitFor(() -> !Gui.showing(first), 10);
        assertEquals("NONE", pref("proxytype"));

        click(field(frame, "mMenuItemProxy"));
        SlinkPassProxy proxy = Gui.window(SlinkPassProxy.class);
        Gui.run(((AbstractButton) field(proxy, "mRadioProxyHttp"))::doClick);
        setText(field(proxy, "mTextProxyHost"), "proxy.example");
        setText(field(proxy, "mTextProxyPort"), "3128");
        setText(field(proxy, "mTextProxyUser"), "puser");
        setText(field(proxy, "mTextProxyPass"), "ppass");
        click(proxy.getButtonSave());
        Gui.waitFor(() -> !Gui.showing(proxy), 10);
        assertEquals("HTTP", pref("proxytype"));
        assertEquals("3128", pref("proxyport"));

        // Reopening shows the stored host and password with HTTP selected. Saving None again keeps
        // the later requests from being set to go through proxy.example.
        click(field(frame, "mMenuItemProxy"));
        SlinkPassProxy again = Gui.window(SlinkPassProxy.class);
        assertEquals("proxy.example", text(field(again, "mTextProxyHost")));
        assertEquals("ppass", text(field(again, "mTextProxyPass")));
        assertTrue(Gui.onEdt(((AbstractButton) field(again, "mRadioProxyHttp"))::isSelected));
        Gui.run(((AbstractButton) field(again, "mRadioProxyNone"))::doClick);
        click(again.getButtonSave());
        Gui.waitFor(() -> "NONE".equals(pref("proxytype")), 10);
    }

    @Test
    @Order(4)
    void browserIsCheckedAndStored() {
        click(field(frame, "mMenuItemBrowser"));
        SlinkPassBrowser browser = Gui.window(SlinkPassBrowser.class);
        // A path with no file behind it is refused, and nothing is stored under scheme.
        setText(field(browser, "mTextBrowser"), "/no/such/browser");
        click(browser.getButtonSave());
        assertEquals(bundle("SlinkPassBrowser.dialog.error.path"), answerOption("OK"));
        assertEquals(null, pref("scheme"));
        // An absolute path to a script that writes browser.log in the run folder; tests 7 and 8
        // read that log.
        setText(field(browser, "mTextBrowser"), StandIn.BROWSER);
        click(browser.getButtonSave());
        Gui.waitFor(() -> !Gui.showing(browser), 10);
        assertEquals(StandIn.BROWSER, pref("scheme"));
    }

    @Test
    @Order(5)
    void languageRelabelsAndIsStored() {
        // The proxy window stays open while the language changes, so that its title can be checked
        // under Japanese and under English.
        click(field(frame, "mMenuItemProxy"));
        SlinkPassProxy proxy = Gui.window(SlinkPassProxy.class);
        click(field(frame, "mMenuItemJapanese"));
        assertEquals("ja", pref("locale"));
        assertEquals("アカウント", text(field(frame, "mMenuAccount")));
        assertStoredRowButtonsShow();
        assertEquals("Webクライアント", Gui.onEdt(() -> ((JTabbedPane) field(frame, "mTabbedPane")).getTitleAt(0)));
        assertEquals("プロキシ", Gui.onEdt(proxy::getTitle));
        click(field(frame, "mMenuItemChinese"));
        assertEquals("zh", pref("locale"));
        assertEquals("账户", text(field(frame, "mMenuAccount")));
        assertStoredRowButtonsShow();
        click(field(frame, "mMenuItemDefault"));
        // Default stores an empty locale, and the labels fall back to English.
        assertEquals("", pref("locale"));
        assertEquals("Account", text(field(frame, "mMenuAccount")));
        // English is left in force, so the English literals in later tests match.
        click(field(frame, "mMenuItemEnglish"));
        assertEquals("en", pref("locale"));
        assertEquals("Proxy", Gui.onEdt(proxy::getTitle));
        Gui.run(proxy::dispose);
    }

    @Test
    @Order(6)
    void about() {
        click(field(frame, "mMenuItemAbout"));
        assertEquals(bundle("SlinkPass.dialog.msg.about"), answerOption("OK"));
    }

    @Test
    @Order(7)
    void termsOfUseOpenInTheBrowser() {
        click(field(frame, "mMenuItemTerms"));
        Gui.waitFor(() -> StandIn.browserLog().contains("open " + SlinkPass.URL_TERM_OF_USE), 20);
    }

    @Test
    @Order(8)
    void webClients() {
        // -1 is the add row. The three failing saves reuse the editor, and the good save then
        // gives 2 rows: the entry plus the add row.
        cell("mSlinkTabPanelWc", -1, "Add");
        SlinkPassEditorWc editor = Gui.window(SlinkPassEditorWc.class);
        assertEquals(bundle("SlinkPassEditorWc.dialog.error.noname"), editor(editor, "", "app.example/wc", "", true));
        assertEquals(bundle("SlinkPassEditorWc.dialog.error.nopath"), editor(editor, "Portal", "", "", true));
        assertEquals(bundle("SlinkPassEditorWc.dialog.error.path"), editor(editor, "Portal", "bad host", "", true));
        editor(editor, "Portal", "app.example/wc", "", false);
        Gui.waitFor(() -> Gui.onEdt(table("mSlinkTabPanelWc")::getRowCount) == 2, 10);

        // Row 0 is now the stored entry, and its editor shows the stored path.
        cell("mSlinkTabPanelWc", 0, "Edit");
        SlinkPassEditorWc edit = Gui.window(SlinkPassEditorWc.class);
        assertEquals("app.example/wc", text(edit.getTextPath()));
        editor(edit, "Portal 2", "app.example/wc2", "", false);
        // selectWebClient(null) lists every row; the edit lands only in the database, so it is
        // polled.
        Gui.waitFor(() -> "Portal 2".equals(db.selectWebClient(null).get(0).get("name")), 10);

        // The browser is told to open computerlogin.cgi on the server. The server logs "signed on"
        // only when the username's device hash and the one-time password match the registration
        // from test 2, and it redirects to the edited URL.
        cell("mSlinkTabPanelWc", 0, "Open");
        Gui.waitFor(() -> StandIn.log().contains("back=https://app.example/wc2?tenant=example -> signed on"), 20);
        assertTrue(StandIn.browserLog().contains("open https://" + host + "/pub/computerlogin.cgi?username="));

        // No keeps the row; Yes removes it from both the database and the table, leaving the add
        // row alone.
        cell("mSlinkTabPanelWc", 0, "Delete");
        answerOption("No");
        assertEquals(1, db.selectWebClient(null).size());
        cell("mSlinkTabPanelWc", 0, "Delete");
        answerOption("Yes");
        Gui.waitFor(() -> db.selectWebClient(null).isEmpty() && Gui.onEdt(table("mSlinkTabPanelWc")::getRowCount) == 1, 10);
    }

    @Test
    @Order(9)
    void richClients() {
        cell("mSlinkTabPanelRc", -1, "Add");
        SlinkPassEditorRc editor = Gui.window(SlinkPassEditorRc.class);
        assertEquals(bundle("SlinkPassEditorRc.dialog.error.noname"), editor(editor, "", "/bin/sleep", "", true));
        // A path with no file behind it is refused before anything is stored.
        assertEquals(bundle("SlinkPassEditorRc.dialog.error.path"), editor(editor, "Sleeper", "/no/such/app", "", true));
        editor(editor, "Sleeper", "/bin/sleep", "120", false);
        Gui.waitFor(() -> db.selectRichClient(null).size() == 1, 10);

        cell("mSlinkTabPanelRc", 0, "Edit");
        editor(Gui.window(SlinkPassEditorRc.class), "Sleeper", "/bin/sleep", "150", false);
        Gui.waitFor(() -> "150".equals(db.selectRichClient(null).get(0).get("param")), 10);

        // Taken before the first Open, so the elapsed time covers both reports.
        long opened = System.currentTimeMillis();
        cell("mSlinkTabPanelRc", 0, "Open");
        // The first Open registers with the server, which opens one session; the app name is empty
        // here.
        Gui.waitFor(() -> StandIn.log().contains("POST /api/registerip.php app= -> code 0"), 20);
        // opened again before the first report: each report goes under its own Open's session
        cell("mSlinkTabPanelRc", 0, "Open");
        // rcstatus is 1: the running status is reported after one minute
        Gui.waitFor(() -> StandIn.count("POST /api/registerip.php?action=result app= status=0 -> code 0") == 2, 120);
        // 59 seconds or more shows that the reports waited out the one-minute rcstatus rather than
        // arriving at once.
        assertTrue(System.currentTimeMillis() - opened >= 59000);
        // The one-time password is md5 over the time step, the secret and the PIN, so with PIN 1
        // no step matches and the server answers code 1.
        assertEquals(bundle("SlinkPassAccount.dialog.error.1"), openWithAnotherPin("mSlinkTabPanelRc"));

        cell("mSlinkTabPanelRc", 0, "Delete");
        answerOption("Yes");
        Gui.waitFor(() -> db.selectRichClient(null).isEmpty(), 10);
    }

    @Test
    @Order(10)
    void vpnRunsTheCommandWithTheFetchedAccount() {
        cell("mSlinkTabPanelVpn", -1, "Add");
        SlinkPassEditorVpn editor = Gui.window(SlinkPassEditorVpn.class);
        assertEquals(bundle("SlinkPassEditorVpn.dialog.error.nopath"), editor(editor, "Office", "", "", true));
        // %{id} and %{pw} in the path are filled with the account the server returns from
        // credential.php.
        editor(editor, "Office", "/bin/echo %{id} %{pw}", "", false);
        Gui.waitFor(() -> db.selectVpnClient(null).size() == 1, 10);

        cell("mSlinkTabPanelVpn", 0, "Edit");
        // printf reuses "[%s]" for each argument, so the command prints "[connect][alice-vpn][vpn
        // secret-1]" when each value arrives as exactly one argument.
        editor(Gui.window(SlinkPassEditorVpn.class), "Office", "/usr/bin/printf [%s] connect %{id} %{pw}", "", false);
        Gui.waitFor(() -> db.selectVpnClient(null).get(0).get("path").contains("connect"), 10);

        cell("mSlinkTabPanelVpn", 0, "Open");
        // The command's output comes back as the dialog message.
        String output = answerOption("OK");
        // the fetched password holds a space and stays one argument
        assertTrue(output.contains("[connect][alice-vpn][vpn secret-1]"), output);
        assertTrue(StandIn.log().contains("POST /api/credential.php -> code 0"));
        assertEquals(bundle("SlinkPassAccount.dialog.error.1"), openWithAnotherPin("mSlinkTabPanelVpn"));

        cell("mSlinkTabPanelVpn", 0, "Delete");
        answerOption("Yes");
        Gui.waitFor(() -> db.selectVpnClient(null).isEmpty(), 10);
    }

    @Test
    @Order(11)
    void resetClearsTheAccountAndMakesANewPin() {
        // Kept to show that reset makes a different PIN.
        String pin = pref("pn");
        click(field(frame, "mMenuItemAccount"));
        SlinkPassAccount account = Gui.window(SlinkPassAccount.class);
        // The reset is confirmed with Yes, and the status returns to Account not registered once
        // it is done.
        click(account.getButtonReset());
        answerOption("Yes");
        Gui.waitFor(() -> "Account not registered".equals(status()), 10);
        assertEquals("", pref("esc"));
        assertNotEquals(pin, pref("pn"));
        // Reading every preference shows that a pn entry exists again and is not empty after the
        // reset.
        Map<String, String> all = db.selectPreference(null);
        assertFalse(all.get("pn").isEmpty());
    }
}
