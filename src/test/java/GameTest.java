/*
 * Drives the real MIDlet through Phone and checks what the canvas shows and holds. The first start
 * downloads the title picture once, and a later start works from the record store. Names keep only
 * printable ASCII, and reading passes all six sections to the end text. Exit, or a failed first
 * download, ends the game thread and returns to the launcher.
 */
import static org.junit.Assert.*;

import java.nio.file.*;
import java.util.*;
import javax.microedition.lcdui.Canvas;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.launcher.Launcher;

/** Start, new hero, reading, exit, and a start without the data server. */
public class GameTest {

    @Test
    public void firstStartDownloadsTheTitlePictureOnceAndCachesIt() throws Exception {
        Phone phone = Phone.ready();
        assertArrayEquals(Files.readAllBytes(Path.of("stubs/pics0.dat")), phone.midlet.readRecordStore("pics0"));
        assertEquals(176, phone.canvas.frame.getWidth());
        phone.choose("Exit");
        // a later start, with no server to reach, shows the menu at once
        System.setProperty("http.proxyPort", "" + Phone.freePort());
        // Restarts with the HTTP proxy on a port where nothing listens, so the menu can only
        // appear if pics0 comes from the record store.
        Phone later = Phone.launch(() -> ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true));
        assertEquals(List.of(Phone.TITLE, "New game", "Continue", "Download hero", "Delete saves", "Exit"), later.canvas.lines);
    }

    @Test
    public void newGameAsksForAShowableName() throws Exception {
        Phone phone = Phone.ready();
        phone.newGame("");
        assertTrue(phone.where.contains("promptName"));
        // A name of only non-ASCII letters leaves nothing, so the test expects the prompt to stay.
        phone.name("\u00e4\u00f6");
        assertTrue(phone.where.contains("promptName"));
        phone.name("Al\u00e4n");
        assertEquals("Aln", new String(phone.canvas.state[0]));
        assertEquals(sections().get(0), phone.text());
    }

    @Test
    public void readingGoesThroughAllSectionsToTheEndText() throws Exception {
        Phone phone = Phone.ready();
        phone.newGame("Bea");
        List<String> sections = sections();
        for (int section = 1; section <= sections.size(); section++) {
            assertEquals(section, phone.canvas.currentSection);
            assertEquals(sections.get(section - 1), phone.text());
            phone.key(Canvas.DOWN);
            // DOWN scrolls one line; entering a section resets the offset, so each section starts
            // again at 0.
            assertEquals(1, phone.midlet.pageOffsets[0]);
            phone.gameMenu("Next section");
        }
        // Next section on section 6 shows the end text, and one key returns to the main menu.
        assertTrue(phone.text().startsWith("Your raid ends here"));
        phone.key(Canvas.FIRE);
        assertEquals(Phone.TITLE, phone.canvas.lines.get(0));
    }

    @Test
    public void exitEndsTheGameThreadAndReturnsToTheLauncher() throws Exception {
        Phone phone = Phone.ready();
        phone.choose("Exit");
        assertFalse(phone.game.isAlive());
        assertNull(phone.midlet.canvas);
        assertTrue(MIDletBridge.getCurrentMIDlet() instanceof Launcher);
    }

    @Test
    public void withoutTheServerTheFirstStartEndsTheProgram() throws Exception {
        Phone phone = Phone.start(Phone.freePort());
        assertEquals(Phone.NEED_DOWNLOAD, phone.dismiss());
        assertTrue(phone.dismiss().startsWith("An error has occurred: "));
        assertEquals("pics0 could not be opened. Program will be terminated.", phone.dismiss());
        assertFalse(phone.game.isAlive());
        assertTrue(MIDletBridge.getCurrentMIDlet() instanceof Launcher);
    }

    /** The section texts: the lines after the 106 of page 0. */
    static List<String> sections() throws Exception {
        // Page 0 of the text data is its first 106 lines, so index k of this list is the text of
        // section k + 1.
        String text = Files.readString(Path.of("src/main/resources/text0.dat")) + Files.readString(Path.of("src/main/resources/text1.dat"));
        List<String> lines = Arrays.asList(text.split("\n"));
        return lines.subList(106, lines.size());
    }
}
