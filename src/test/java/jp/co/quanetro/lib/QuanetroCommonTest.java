/*
 * Unit tests for the shared helpers: URL and user-id checks, secret and one-time-password
 * generation, and string encryption with a stored salt. They also cover HTTP posting against the
 * host StandIn names, command output reading, and parsing of ifconfig and ipconfig text into MAC
 * lists. A zero from a check method means the input was accepted. The posting test needs StandIn's
 * server running.
 */
package jp.co.quanetro.lib;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

import jp.co.quanetro.spass.StandIn;

class QuanetroCommonTest {

    @Test
    void checkUrlAcceptsAbsoluteHttpUrlsOnly() {
        // A percent-encoded query is accepted. An empty host, a space in the host, an ftp scheme
        // and a missing scheme are each rejected.
        assertEquals(0, QuanetroCommon.checkUrl("https://localhost:8443"));
        assertEquals(0, QuanetroCommon.checkUrl("https://sso.example/pub/computerlogin.cgi?username=a%23b&back=https%3A%2F%2Fx"));
        assertEquals(0, QuanetroCommon.checkUrl("http://manual.example/home/user_manual"));
        assertNotEquals(0, QuanetroCommon.checkUrl("https://"));
        assertNotEquals(0, QuanetroCommon.checkUrl("https://bad host"));
        assertNotEquals(0, QuanetroCommon.checkUrl("ftp://files.example"));
        assertNotEquals(0, QuanetroCommon.checkUrl("localhost:8443"));
    }

    @Test
    void checkUseridAcceptsHalfWidthLettersDigitsAndMarks() {
        assertEquals(0, QuanetroCommon.checkUserid("alice.b_c-1@tenant"));
        assertNotEquals(0, QuanetroCommon.checkUserid("ユーザ"));
        assertNotEquals(0, QuanetroCommon.checkUserid("a b"));
        assertNotEquals(0, QuanetroCommon.checkUserid(""));
    }

    @Test
    void secretIsHexAndOtpFollowsTheRule() {
        // With these arguments the secret is 16 lowercase hex characters; the test asserts nothing
        // about what the 2 controls.
        String secret = QuanetroCommon.generateSecret(16, 2);
        assertTrue(secret.matches("[0-9a-f]{16}"), secret);
        // The time step is epoch seconds divided by 10. For example, 123456789 ms gives 123456 s,
        // which gives step 12345. Reading the clock before and after the call covers a step
        // boundary crossed during it.
        long before = System.currentTimeMillis() / 1000 / 10;
        String otp = QuanetroCommon.generateOTP(secret, "12345678");
        long after = System.currentTimeMillis() / 1000 / 10;
        // The expected OTP is the first 6 hex digits of the MD5 of step, secret and PIN joined as
        // one string.
        List<String> expected = Arrays.asList(new MD5(before + secret + "12345678").asHex().substring(0, 6),
                new MD5(after + secret + "12345678").asHex().substring(0, 6));
        assertTrue(expected.contains(otp), otp);
        // Only the PIN differs, so a different OTP shows that the PIN takes part in the hash.
        assertNotEquals(otp, QuanetroCommon.generateOTP(secret, "87654321"));
    }

    @Test
    void secretSurvivesStoredSaltAndFailsWithAnotherDevice() {
        // The key is built with an empty salt, but the salt kept for later is whatever getSalt
        // returns afterwards.
        AES_PBE_BC key = new AES_PBE_BC("device-1".toCharArray(), "".getBytes());
        // the callers store the salt as a String and read it back with getBytes
        String storedSalt = new String(key.getSalt());
        String encoded = QuanetroCommon.encodeString(key, "0123456789abcdef");

        // The same password with the stored salt rebuilds a key that decodes the text.
        AES_PBE_BC again = new AES_PBE_BC("device-1".toCharArray(), storedSalt.getBytes());
        assertEquals("0123456789abcdef", QuanetroCommon.decodeString(again, encoded.getBytes()));
        AES_PBE_BC other = new AES_PBE_BC("device-2".toCharArray(), storedSalt.getBytes());
        // The wrong password makes decodeString return an empty string rather than throw.
        assertEquals("", QuanetroCommon.decodeString(other, encoded.getBytes()));
    }

    @Test
    void aesCryptoRoundTripAndWrongKey() throws Exception {
        String encoded = AESCrypto.encrypt("hash-1", "secret");
        assertEquals("secret", AESCrypto.decrypt("hash-1", encoded));
        // Decrypting with another hash string throws.
        assertThrows(Exception.class, () -> AESCrypto.decrypt("hash-2", encoded));
    }

    @Test
    void postDataAnswers99OnBadStatusAndTheExceptionNameWhenItFails() throws Exception {
        String host = StandIn.host();
        // A path the server does not serve comes back as "99" rather than as a page.
        assertEquals("99", QuanetroCommon.postData("https://" + host + "/api/missing.php", "a=1", null));
        assertTrue(QuanetroCommon.postData("https://" + host + "/api/applist.xml", "", new String[] {"NONE", "", "", "", ""}).contains("<applist>"));
        // Nothing listens on a free port, so the connection fails and the result is a name ending
        // in "Exception".
        String failed = QuanetroCommon.postData("https://localhost:" + StandIn.freePort() + "/api/spass.php", "", null);
        assertTrue(failed.endsWith("Exception"), failed);
    }

    @Test
    void runCommandReadsAnOutputLongerThanAPipeHolds() {
        // 30000 numbered lines are more than a pipe buffer holds. Reading only after the process
        // exits would block forever, and the timeout turns that hang into a failure.
        String out = assertTimeoutPreemptively(Duration.ofSeconds(30), () -> QuanetroUtils.runCommand("seq 1 30000"));
        assertTrue(out.endsWith("\n29999\n30000\n"));
    }

    /**
     * Modern ifconfig output with two real MACs, a loopback without an ether line, and an all-zero
     * MAC that none of the expected lists contain.
     */
    private static final String DEBIAN = "eth0: flags=4163<UP,BROADCAST,RUNNING,MULTICAST>  mtu 1500\n"
            + "        inet 10.0.0.2  netmask 255.255.255.0\n"
            + "        ether 02:fc:00:00:00:01  txqueuelen 1000  (Ethernet)\n"
            + "docker0: flags=4099<UP,BROADCAST,MULTICAST>  mtu 1500\n"
            + "        ether 02:42:ac:11:00:02  txqueuelen 0  (Ethernet)\n"
            + "lo: flags=73<UP,LOOPBACK,RUNNING>  mtu 65536\n"
            + "        loop  txqueuelen 1000  (Local Loopback)\n"
            + "wlan0: flags=4099<UP,BROADCAST,MULTICAST>  mtu 1500\n"
            + "        ether 00:00:00:00:00:00  txqueuelen 1000  (Ethernet)\n";

    @Test
    void ifconfigListsRealMacsInOneFormatAndHonoursSkipRules() {
        // In Java, "".split(",") gives a one-element array holding an empty string, not an empty
        // array.
        String[] none = "".split(",");
        // MACs come back uppercased, in input order; lo and the all-zero address are left out.
        assertEquals(Arrays.asList("02:FC:00:00:00:01", "02:42:AC:11:00:02"),
                QuanetroCommon.parseIfconfig("Mac", DEBIAN, none, none, none));
        // "docker" in the first list drops docker0 by prefix. Naming docker0 in the second list
        // brings it back, and "eth0" in the third list drops eth0 alone.
        assertEquals(Arrays.asList("02:FC:00:00:00:01"),
                QuanetroCommon.parseIfconfig("Mac", DEBIAN, new String[] {"docker"}, none, none));
        assertEquals(Arrays.asList("02:FC:00:00:00:01", "02:42:AC:11:00:02"),
                QuanetroCommon.parseIfconfig("Mac", DEBIAN, new String[] {"docker"}, new String[] {"docker0"}, none));
        assertEquals(Arrays.asList("02:42:AC:11:00:02"),
                QuanetroCommon.parseIfconfig("Mac", DEBIAN, none, none, new String[] {"eth0"}));
        // the older Linux form: nothing of it is read as the BSD form, and the other way round
        String old = "eth0      Link encap:Ethernet  HWaddr 00:11:22:aa:bb:cc\n"
                + "          inet addr:10.0.0.2\n"
                + "lo        Link encap:Local Loopback\n";
        // The "Lnx" form reads the HWaddr line and uppercases it.
        assertEquals(Arrays.asList("00:11:22:AA:BB:CC"), QuanetroCommon.parseIfconfig("Lnx", old, none, none, none));
        assertTrue(QuanetroCommon.parseIfconfig("Lnx", DEBIAN, none, none, none).isEmpty());
        assertTrue(QuanetroCommon.parseIfconfig("Mac", old, none, none, none).isEmpty());
    }

    @Test
    void ipconfigListsMacsWithTheSameFormatAndSkipsByDescription() {
        String text = "Windows IP Configuration\n"
                + "Ethernet adapter Ethernet:\n"
                + "   Description . . . . . . . . . . . : Intel(R) Ethernet\n"
                + "   Physical Address. . . . . . . . . : 00-11-22-AA-BB-CC\n"
                + "Ethernet adapter VirtualBox:\n"
                + "   Description . . . . . . . . . . . : VirtualBox Host-Only Adapter\n"
                + "   Physical Address. . . . . . . . . : 0A-00-27-00-00-05\n";
        String[] none = "".split(",");
        // Dashes become colons, so both parsers report one format. The skip list here matches the
        // Description text, not the adapter name.
        assertEquals(Arrays.asList("00:11:22:AA:BB:CC", "0A:00:27:00:00:05"), QuanetroCommon.parseIpconfig(text, none, none, none));
        assertEquals(Arrays.asList("00:11:22:AA:BB:CC"), QuanetroCommon.parseIpconfig(text, new String[] {"VirtualBox"}, none, none));
    }

    @Test
    void str2AryAndSort() {
        // str2Ary splits on '#' and keeps order. Unlike String.split, an empty string gives an
        // empty list.
        assertEquals(Arrays.asList("C", "A", "B"), QuanetroCommon.str2Ary("C#A#B"));
        assertTrue(QuanetroCommon.str2Ary("").isEmpty());
        assertEquals(Arrays.asList("A", "B", "C"), QuanetroCommon.sortArrayList(QuanetroCommon.str2Ary("C#A#B")));
    }
}
