/*
 * Reads each named source file, collects every literal key passed to getString, and checks that
 * each bundle holds those keys for US, Japan and China. Keys built at run time are added by hand
 * in slinkClassesBundle. A last test checks that US English does not fall back to the
 * default-locale bundle.
 */
package jp.co.quanetro.spass;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

import jp.co.quanetro.lib.QuanetroUtils;

/**
 * Every key that the code asks a bundle for is there in every language, and English stays
 * English on a machine whose default language is another.
 */
class BundleTest {
    /**
     * Only a string literal written directly as the first argument is found; keys held in
     * variables or built by concatenation are missed.
     */
    private static final Pattern KEY = Pattern.compile("getString\\(\\s*\"([^\"]+)\"");
    private static final Locale[] LOCALES = {Locale.US, Locale.JAPAN, Locale.CHINA};

    private static Set<String> keys(String... classes) throws Exception {
        Set<String> keys = new TreeSet<>();
        for (String name : classes) {
            // The paths are relative to StandIn.BASE, so the test needs the source tree on disk.
            File file = new File(StandIn.BASE, "src/main/java/jp/co/quanetro/spass/" + name + ".java");
            Matcher m = KEY.matcher(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
            while (m.find()) {
                keys.add(m.group(1));
            }
        }
        return keys;
    }

    private static void check(String bundle, Set<String> keys) {
        // This stops a pattern that matches nothing from passing with no keys checked.
        assertTrue(keys.size() > 20);
        for (Locale locale : LOCALES) {
            // containsKey also searches parent bundles, so a key present only in the base file
            // still passes.
            ResourceBundle rb = ResourceBundle.getBundle(bundle, locale);
            for (String key : keys) {
                assertTrue(rb.containsKey(key), bundle + " " + locale + " " + key);
            }
        }
    }

    @Test
    void quanetroPassBundle() throws Exception {
        check("QuanetroPass", keys("QuanetroPass", "QuanetroSettingsSecret"));
    }

    @Test
    void slinkPassBundleOfTheRcProgram() throws Exception {
        check("SlinkPass", keys("QuanetroPassRC", "QuanetroSettingsSecretRC"));
    }

    @Test
    void slinkClassesBundle() throws Exception {
        Set<String> keys = keys("SlinkPass", "SlinkPassAccount", "SlinkPassBrowser", "SlinkPassProxy", "SlinkPassEditorWc",
                "SlinkPassEditorRc", "SlinkPassEditorVpn", "SlinkTabPanelWc", "SlinkTabPanelRc", "SlinkTabPanelVpn");
        // The error-dialog keys are formed from each error code, so the regex cannot see them.
        for (String code : QuanetroUtils.ERROR_CODES) {
            keys.add("SlinkPassAccount.dialog.error." + code);
        }
        for (String button : new String[] {"open", "edit", "dele", "add"}) {
            keys.add("SlinkPassTableCellEditorAndRenderer.button." + button);
        }
        check("jp/co/quanetro/res/Bundle", keys);
    }

    @Test
    void englishIsChosenOverAnotherDefaultLanguage() {
        Locale saved = Locale.getDefault();
        try {
            Locale.setDefault(Locale.JAPAN);
            // Clearing the cache makes getBundle look up again under the new default. The finally
            // block restores both the default and the cache for the other tests.
            ResourceBundle.clearCache();
            // With Japanese as the default, a missing English bundle would fall back to the
            // Japanese one, and "開く" would come back instead.
            assertEquals("Open", ResourceBundle.getBundle("QuanetroPass", Locale.US).getString("seciosspass.openButton"));
            assertEquals("開く", ResourceBundle.getBundle("QuanetroPass", Locale.JAPAN).getString("seciosspass.openButton"));
        } finally {
            Locale.setDefault(saved);
            ResourceBundle.clearCache();
        }
    }
}
