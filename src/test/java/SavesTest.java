/*
 * Checks saving through Phone. Continue restores the autosave written on each section entry. Save
 * game writes the section and time into the chosen slot of a five-slot record. The load list shows
 * the newest saves first with empty slots after them, and Delete saves removes both records.
 */
import static org.junit.Assert.*;

import java.nio.ByteBuffer;
import java.util.*;
import javax.microedition.lcdui.Canvas;
import org.junit.Test;

/** Autosave and Continue, save slots, loading newest first, deleting saves. */
public class SavesTest {

    /**
     * Size of one slot record: 10 bytes of section and time plus the 92-byte body, with five slots
     * back to back in "savegame".
     */
    static final int SLOT = 102;

    @Test
    public void continueGoesOnFromTheAutosave() throws Exception {
        Phone phone = Phone.ready();
        phone.choose("Continue"); // a new phone has no autosave
        assertEquals(Phone.TITLE, phone.canvas.lines.get(0));
        phone.newGame("Carl");
        GameCanvas hero = phone.canvas;
        // A negative value, a value above one byte, and the last byte of each array test sign
        // handling and the far end of the layout.
        hero.remaining = -300;
        hero.budget = 1234;
        hero.state[1][7] = 5;
        hero.state[4][59] = -3;
        hero.state[5][19] = 7;
        phone.gameMenu("Next section");
        phone.gameMenu("Next section");
        // The autosave was written on entering section 3, so Continue must return there with these
        // values.
        phone.gameMenu("Main menu");
        phone.choose("Continue");
        assertEquals(GameTest.sections().get(2), phone.text());
        assertEquals(List.of("Carl", 3, -300, 1234, 5, -3, 7), List.of(new String(hero.state[0]), hero.currentSection,
            hero.remaining, hero.budget, (int) hero.state[1][7], (int) hero.state[4][59], (int) hero.state[5][19]));
    }

    @Test
    public void saveWritesSectionAndTimeIntoTheChosenSlot() throws Exception {
        long start = System.currentTimeMillis();
        ByteBuffer slots = ByteBuffer.wrap(saveTwice().midlet.readRecordStore("savegame"));
        assertEquals(5 * SLOT, slots.capacity());
        // Slot 1 is at offset 0 and slot 3 at 2 * SLOT; each slot starts with its big-endian
        // section, followed by the time as a long at offset 2.
        assertEquals(List.of((short) 2, (short) 4), List.of(slots.getShort(0), slots.getShort(2 * SLOT)));
        long first = slots.getLong(2);
        long second = slots.getLong(2 * SLOT + 2);
        assertTrue(start <= first && first < second && second <= System.currentTimeMillis());
        // Every byte of slots 2, 4 and 5 must be zero, since only slots 1 and 3 were written.
        for (int i = SLOT; i < 5 * SLOT; i++) {
            assertTrue(i / SLOT == 2 || slots.get(i) == 0);
        }
    }

    @Test
    public void loadListsNewestFirstAndSkipsEmptySlots() throws Exception {
        Phone phone = saveTwice();
        for (int newest = 0; newest < 2; newest++) {
            phone.gameMenu("Load game");
            assertEquals(Collections.nCopies(3, "empty"), phone.canvas.lines.subList(3, 6));
            if (newest == 1) {
                phone.key(Canvas.DOWN);
            }
            phone.key(Canvas.FIRE);
            int section = 4 - 2 * newest;
            assertEquals(section, phone.canvas.currentSection);
            assertEquals(GameTest.sections().get(section - 1), phone.text());
        }
        phone.gameMenu("Load game");
        phone.choose("empty");
        // Choosing an empty slot leaves the reader in section 2.
        assertTrue(phone.canvas.reading);
        assertEquals(2, phone.canvas.currentSection);
    }

    @Test
    public void deleteSavesRemovesBothRecords() throws Exception {
        Phone phone = saveTwice();
        phone.gameMenu("Main menu");
        phone.choose("Delete saves");
        assertNull(phone.midlet.readRecordStore("savegame"));
        assertNull(phone.midlet.readRecordStore("autosave"));
        phone.choose("Continue");
        assertEquals(Phone.TITLE, phone.canvas.lines.get(0));
        phone.newGame("Dora");
        phone.gameMenu("Load game");
        // After deleting, a new game's load list has all five slots empty.
        assertEquals(Collections.nCopies(5, "empty"), phone.canvas.lines.subList(1, 6));
    }

    /** A new game saved in section 2 into slot 1 and in section 4 into slot 3. */
    static Phone saveTwice() throws Exception {
        // Each pass moves on one section, saves and moves on again, so section 2 goes into slot 1,
        // section 4 into slot 3, and the phone ends in section 5.
        Phone phone = Phone.ready();
        phone.newGame("Dana");
        for (String slot : new String[] {"Slot 1", "Slot 3"}) {
            phone.gameMenu("Next section");
            phone.gameMenu("Save game");
            phone.choose(slot);
            phone.gameMenu("Next section");
        }
        return phone;
    }
}
