/*
 * Checks the hero round trip against the server that Phone.standIn starts. askHero queries that
 * server directly with the same hex-encoded request that a download sends. heroInSectionTwo gives
 * the hero non-default, negative and multi-byte values so that any lost byte shows. inParts sits
 * between the phone and that server and splits each answer, to check that a download copes with
 * answers arriving in pieces.
 */
import static org.junit.Assert.*;

import com.sun.net.httpserver.HttpServer;
import java.net.*;
import java.util.*;
import java.util.concurrent.locks.LockSupport;
import org.junit.Test;

/** Upload and download of the hero through the stand-in hero server. */
public class HeroTest {

    static final String WRONG = "Wrong password or user name unavailable. Please try again.";
    /**
     * Eight distinct values, none of them the 10 that initState sets, so a lost or reordered
     * attribute shows.
     */
    static final byte[] ATTRIBUTES = {14, 13, 12, 11, 10, 9, 8, 7};

    @Test
    public void uploadSendsTheHeroInFiveRequests() throws Exception {
        Phone phone = heroInSectionTwo("Alice");
        // An empty password keeps the credentials form open; after cancel, askHero shows the
        // server has no such user ("01").
        upload(phone, "carol", "");
        assertTrue(phone.where.contains("promptCredentials"));
        phone.credentials("carol", "pw", phone.midlet.cancelCommand);
        // The user and password are upper-cased before sending, since the hero is found under
        // "CAROL" and "PW".
        assertEquals("01", askHero("CAROL", "PW"));
        upload(phone, "alice", "secret");
        assertEquals("Uploading hero...", new String(phone.midlet.strings[104]));
        assertEquals(2, phone.canvas.currentSection);
        // The OK byte 00 is followed by the stored parts, in which the set values appear:
        // 0E0D0C0B0A090807 is the attributes after a count of 8, 012C is remaining 300, FFFB is
        // budget -5, and 0305, 19FE and 3B07 are the talents at indexes 3, 25 and 59.
        assertEquals("00" + "05416C696365" + "0102" + "080E0D0C0B0A090807" + "02012C" + "02FFFB"
            + "020305" + "0219FE" + "023B07" + "020409", askHero("ALICE", "SECRET"));
    }

    @Test
    public void downloadBringsTheHeroBack() throws Exception {
        Phone phone = heroInSectionTwo("Bert");
        upload(phone, "bert", "pass");
        phone.gameMenu("Main menu");
        phone.newGame("Other");
        phone.gameMenu("Main menu");
        phone.choose("Download hero");
        // Set just before sending, so only this download goes through inParts.
        System.setProperty("http.proxyPort", "" + inParts());
        phone.credentials("BeRt", "PASS", phone.midlet.sendCommand);
        GameCanvas hero = phone.canvas;
        assertEquals("Downloading hero...", new String(phone.midlet.strings[105]));
        assertEquals(GameTest.sections().get(1), phone.text());
        assertEquals(List.of("Bert", 2, 300, -5), List.of(new String(hero.state[0]), hero.currentSection, hero.remaining, hero.budget));
        assertArrayEquals(ATTRIBUTES, hero.state[1]);
        assertArrayEquals(talents(), hero.state[4]);
        assertEquals(List.of((byte) 4, (byte) 9, (byte) -1), List.of(hero.state[5][0], hero.state[5][1], hero.state[5][2]));
        byte[] autosave = phone.midlet.readRecordStore("autosave");
        // A download re-enters the section, so the autosave starts with section 2 and has the
        // name's length byte at offset 10.
        assertEquals("\0\2", new String(autosave, 0, 2));
        assertEquals("\4Bert", new String(autosave, 10, 5));
    }

    @Test
    public void wrongPasswordsAndUnknownUsersAreRefused() throws Exception {
        Phone phone = heroInSectionTwo("Finn");
        upload(phone, "finn", "one");
        upload(phone, "finn", "two");
        // Uploading an existing user with a different password is refused, and reading goes on.
        assertEquals(WRONG, phone.dismiss());
        assertTrue(phone.canvas.reading);
        phone.gameMenu("Main menu");
        for (String[] attempt : new String[][] {{"finn", "three", WRONG}, {"nobody", "x", "unknown user"}}) {
            phone.choose("Download hero");
            phone.credentials(attempt[0], attempt[1], phone.midlet.sendCommand);
            assertEquals(attempt[2], phone.dismiss());
            assertEquals(Phone.TITLE, phone.canvas.lines.get(0));
            // A refused download leaves the hero as it was and stays on the main menu.
            assertEquals("Finn", new String(phone.canvas.state[0]));
        }
    }

    /** A new hero with values of every kind, in section 2. */
    static Phone heroInSectionTwo(String name) throws Exception {
        Phone phone = Phone.ready();
        phone.newGame(name);
        phone.gameMenu("Next section");
        GameCanvas hero = phone.canvas;
        hero.state[1] = ATTRIBUTES.clone();
        hero.state[4] = talents();
        hero.state[5][0] = 4;
        hero.state[5][1] = 9;
        hero.remaining = 300;
        hero.budget = -5;
        return phone;
    }

    /** A proxy to the stand-in that sends each answer in two parts, as a slow network does. */
    static int inParts() throws Exception {
        // Bound to a loopback port chosen by the system, which the caller uses as the HTTP proxy
        // port; each request URI is fetched again through the server on Phone.standIn().
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        Proxy standIn = new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", Phone.standIn()));
        server.createContext("/", exchange -> {
            byte[] answer = exchange.getRequestURI().toURL().openConnection(standIn).getInputStream().readAllBytes();
            exchange.sendResponseHeaders(200, answer.length);
            exchange.getResponseBody().write(answer, 0, 3);
            exchange.getResponseBody().flush();
            // A pause of 300 ms between the first 3 bytes and the rest.
            LockSupport.parkNanos(300_000_000);
            exchange.getResponseBody().write(answer, 3, answer.length - 3);
            exchange.close();
        });
        server.start();
        return server.getAddress().getPort();
    }

    static void upload(Phone phone, String user, String password) {
        phone.gameMenu("Upload hero");
        phone.credentials(user, password, phone.midlet.sendCommand);
    }

    /** Talents in each of the three parts, one of them negative. */
    static byte[] talents() {
        byte[] talents = new byte[60];
        talents[3] = 5;
        talents[25] = -2;
        talents[59] = 7;
        return talents;
    }

    /** Asks the stand-in, as downloadHero does, for the hero of user and password. */
    static String askHero(String user, String password) throws Exception {
        // Type 1, the length-prefixed user and password, then the three bytes 02 05 01, which the
        // server skips.
        byte[] query = ("\1" + (char) user.length() + user + (char) password.length() + password + "\2\5\1").getBytes();
        return hex(new URL("http://dsa.hero-server.example/dsaServer?x=" + hex(query)).openStream().readAllBytes());
    }

    static String hex(byte[] bytes) {
        return HexFormat.of().withUpperCase().formatHex(bytes);
    }
}
