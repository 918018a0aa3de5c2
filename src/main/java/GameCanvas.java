/*
 * A MIDP canvas that runs the whole game on its own thread and draws a title picture, a list of
 * text lines and an optional progress bar. run splits page 0 of the text data into the strings
 * table and builds the title image from page 1 of the picture data, then loops over the main menu.
 * read shows one section page at a time, word-wrapped by wrap, scrolled by UP and DOWN, with the
 * game menu on FIRE. Every wait for input goes through waitKey, which consumes either the game
 * action that keyPressed stores in key or the midlet's cancel command. The hero is held in state,
 * currentSection, remaining and budget, which autoSave writes and loadState reads in one byte
 * layout.
 */
import java.util.Date;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {

    // page index: each page's end offset within its file, and each file's first page
    static final short[] TEXT_ENDS = {381, 514, 648, 777, 114, 245, 386};
    /**
     * File 0 of the text data holds pages 0 to 3 and file 1 holds pages 4 to 6, which is why
     * TEXT_ENDS drops back to 114 at index 4. Page 0 holds the strings, so the sections are pages
     * 1 to 6.
     */
    static final short[] TEXT_FIRST = {0, 4};
    static final short[] PICS_ENDS = {118};
    static final short[] PICS_FIRST = {0};

    // entries of strings
    static final int MAIN_MENU = 0;
    /**
     * Each menu is a title entry followed by its items: the main menu title is string 0 with items
     * 1 to 5, and the game menu title is string 6 with items 7 to 11.
     */
    static final int GAME_MENU = 6;
    static final int END_TEXT = 12;
    /**
     * The save menu uses strings 15 to 19 as items, because read passes SLOT_MENU + 2 as first.
     * EMPTY_SLOT labels a slot whose sort key is 0 when runMenu gets a negative first.
     */
    static final int SLOT_MENU = 13;
    static final int EMPTY_SLOT = 20;

    /**
     * The saved hero after the name: 8 attribute bytes, 2 bytes each for remaining and budget, 60
     * bytes of state[4] and 20 bytes of state[5], so 8 + 2 + 2 + 60 + 20 = 92.
     */
    static final int BODY_SIZE = 92;

    public CryptRaidersMidlet midlet;
    /**
     * run fills one entry per newline-ended line of page 0; text after the last newline is not
     * kept.
     */
    public byte[][] strings = new byte[106][];

    // hero
    public byte[][] state;
    /**
     * This is also the text page that read shows. A 0 in the first two bytes of saved data means
     * there is no game.
     */
    public int currentSection;
    /**
     * remaining and budget are saved as two bytes each and read back signed, so they keep their
     * value from -32768 to 32767.
     */
    public int remaining;
    public int budget;

    // what the screen shows
    Image frame;
    Vector lines = new Vector();
    int selected = -1;
    /**
     * When true, paint starts at line midlet.pageOffsets[0], which is how read scrolls.
     */
    boolean reading;
    int barRow, barValue, barMax;
    /**
     * Game action of the last key press, or 0 while none is pending; waitKey reads and clears it.
     * A key with no game action yields 0 from getGameAction, so waitKey keeps waiting.
     */
    int key;

    /**
     * Sets 5 records of 102 bytes (10 for section and time, plus BODY_SIZE) and hands the midlet
     * both page indexes. It then sizes each pageData buffer to the longest page of that data set,
     * where a page's length is its end minus getPageStart, so any page fits.
     */
    public GameCanvas(CryptRaidersMidlet midlet) {
        this.midlet = midlet;
        midlet.recordCount = 5;
        midlet.recordSize = 10 + BODY_SIZE;
        midlet.pageEnds[0] = TEXT_ENDS;
        midlet.fileFirstPages[0] = TEXT_FIRST;
        midlet.pageEnds[1] = PICS_ENDS;
        midlet.fileFirstPages[1] = PICS_FIRST;
        for (int id = 0; id < midlet.dataPrefixes.length; id++) {
            int largest = 0;
            for (int i = 0; i < midlet.pageEnds[id].length; i++) {
                largest = Math.max(largest, midlet.pageEnds[id][i] - midlet.getPageStart(id, i));
            }
            midlet.pageData[id] = new byte[largest];
        }
        setCommandListener(midlet);
    }

    /**
     * Printable ASCII from space to tilde keeps its code and anything else gives -1: 'A' gives 65,
     * and a letter outside ASCII gives -1.
     */
    public int charCode(char c) {
        return c >= ' ' && c <= '~' ? c : -1;
    }

    /**
     * Only ASCII lowercase letters change: 'b' (98) becomes 'B' (66), and every other byte passes
     * unchanged.
     */
    public byte shiftUp(byte b) {
        return b >= 'a' && b <= 'z' ? (byte) (b - 'a' + 'A') : b;
    }

    /**
     * state[0] is the name, empty until run stores it; state[1] holds eight attributes of 10;
     * state[4] holds 60 zero bytes; state[5] holds 20 bytes of -1. state[2] and state[3] stay
     * empty and are not saved.
     */
    public void initState() {
        state = new byte[6][];
        state[0] = new byte[0];
        state[1] = new byte[] {10, 10, 10, 10, 10, 10, 10, 10};
        state[2] = new byte[0];
        state[3] = new byte[0];
        state[4] = new byte[60];
        state[5] = new byte[20];
        for (int i = 0; i < state[5].length; i++) {
            state[5][i] = -1;
        }
        currentSection = 1;
        remaining = 30;
        budget = 50;
    }

    /**
     * Reads the layout that autoSave writes: the section big-endian in bytes 0 and 1, the time in
     * 2 to 9 (skipped), the name only when fromSlot is false, then the body. It copies into the
     * existing state arrays, so these must already have lengths 8, 60 and 20.
     */
    public void loadState(byte[] data, int offset, boolean fromSlot) throws Exception {
        int section = ((data[offset] & 0xff) << 8) | (data[offset + 1] & 0xff);
        // An empty slot or record has section 0 and is refused before any field changes.
        if (section == 0) {
            throw new Exception("no game");
        }
        currentSection = section;
        int pos = offset + 10;
        if (!fromSlot) {
            state[0] = new byte[data[pos]];
            System.arraycopy(data, pos + 1, state[0], 0, state[0].length);
            // Moves past the length byte, the name and the zero byte that autoSave leaves after
            // the name.
            pos += state[0].length + 2;
        }
        System.arraycopy(data, pos, state[1], 0, 8);
        // Only the high byte is sign-extended, so bytes FE D4 give (-2 << 8) | 212 = -300.
        remaining = (data[pos + 8] << 8) | (data[pos + 9] & 0xff);
        budget = (data[pos + 10] << 8) | (data[pos + 11] & 0xff);
        System.arraycopy(data, pos + 12, state[4], 0, 60);
        System.arraycopy(data, pos + 72, state[5], 0, 20);
    }

    /**
     * Builds a record of 12 + name length + 92 bytes: section, current time, name length, name,
     * one zero byte, then the body at 12 + length. For a four-letter name the body starts at 16
     * and the record is 108 bytes.
     */
    private void autoSave() {
        int length = state[0].length;
        byte[] data = new byte[12 + length + BODY_SIZE];
        data[0] = (byte) (currentSection >> 8);
        data[1] = (byte) currentSection;
        long millis = System.currentTimeMillis();
        // Writes from byte 9 back to byte 2 while shifting the time right one byte at a time, so
        // the time is stored big-endian.
        for (int i = 9; i >= 2; i--) {
            data[i] = (byte) millis;
            millis >>= 8;
        }
        data[10] = (byte) length;
        System.arraycopy(state[0], 0, data, 11, length);
        int pos = 12 + length;
        System.arraycopy(state[1], 0, data, pos, 8);
        data[pos + 8] = (byte) (remaining >> 8);
        data[pos + 9] = (byte) remaining;
        data[pos + 10] = (byte) (budget >> 8);
        data[pos + 11] = (byte) budget;
        System.arraycopy(state[4], 0, data, pos + 12, 60);
        System.arraycopy(state[5], 0, data, pos + 72, 20);
        midlet.writeRecordStore(midlet.autoSaveName, data);
    }

    /**
     * Shows the title and count items and moves the highlight with UP and DOWN, wrapping around:
     * with count 5, UP from index 0 gives (0 + 5 - 1) % 5 = 4. Only FIRE ends it, or the cancel
     * command when cancelable is true. It returns the index, or -1 on cancel.
     */
    public int runMenu(int title, int first, int count, boolean cancelable) {
        if (cancelable) {
            addCommand(midlet.cancelCommand);
        }
        int index = 0;
        int action;
        do {
            Vector items = new Vector();
            items.addElement(new String(strings[title]));
            for (int i = 0; i < count; i++) {
                if (first >= 0) {
                    items.addElement(new String(strings[first + i]));
                } else if (midlet.sortKeys[i] == 0) {
                    items.addElement(new String(strings[EMPTY_SLOT]));
                } else {
                    // Date.toString has the form "Thu Jan 01 00:00:00 GMT 1970", so characters 4
                    // to 18 keep "Jan 01 00:00:00".
                    items.addElement(new Date(midlet.sortKeys[i]).toString().substring(4, 19));
                }
            }
            selected = index + 1;
            show(items, false);
            action = waitKey();
            if (action == UP) {
                index = (index + count - 1) % count;
            } else if (action == DOWN) {
                index = (index + 1) % count;
            }
        } while (action != FIRE && !(action == -1 && cancelable));
        removeCommand(midlet.cancelCommand);
        selected = -1;
        return action == FIRE ? index : -1;
    }

    public void paintFrame() {
        show(new Vector(), false);
    }

    public void showBytes(byte[] text) {
        show(wrap(text, text.length), false);
    }

    /**
     * Keeps the current lines and only repaints with the bar. For example, width 176, value 1 and
     * max 2 fill (176 - 5) * 1 / 2 = 85 pixels.
     */
    public void drawProgress(int row, int value, int max) {
        barRow = row;
        barValue = value;
        barMax = max;
        flush();
    }

    /**
     * Clears to white and centres the title image at the top. It then draws the lines from top
     * down, one font height apart, with the selected row inverted, and draws the bar over row
     * barRow.
     */
    protected void paint(Graphics g) {
        int width = getWidth();
        int height = Font.getDefaultFont().getHeight();
        g.setColor(0xffffff);
        g.fillRect(0, 0, width, getHeight());
        if (frame != null) {
            g.drawImage(frame, width / 2, 0, Graphics.HCENTER | Graphics.TOP);
        }
        Vector shown = lines;
        int top = reading ? midlet.pageOffsets[0] : 0;
        for (int i = top; i < shown.size(); i++) {
            int y = (i - top) * height;
            g.setColor(0);
            if (i == selected) {
                g.fillRect(0, y, width, height);
                g.setColor(0xffffff);
            }
            g.drawString((String) shown.elementAt(i), 2, y, Graphics.TOP | Graphics.LEFT);
        }
        if (barMax > 0) {
            g.setColor(0);
            g.drawRect(2, barRow * height, width - 5, height - 2);
            g.fillRect(2, barRow * height, (width - 5) * barValue / barMax, height - 2);
        }
    }

    protected void keyPressed(int keyCode) {
        // The action is stored before commandAction is called, so the key is already in place when
        // the midlet handles the event.
        key = getGameAction(keyCode);
        midlet.commandAction(null, this);
    }

    protected void showNotify() {
        midlet.commandAction(null, this);
    }

    /**
     * Ends the thread without showing a menu if either page cannot be loaded.
     */
    public void run() {
        if (!midlet.loadPage(0, 0)) {
            return;
        }
        int count = 0;
        int start = 0;
        for (int i = 0; i < midlet.pageSizes[0]; i++) {
            if (midlet.pageData[0][i] == '\n') {
                strings[count] = new byte[i - start];
                System.arraycopy(midlet.pageData[0], start, strings[count++], 0, i - start);
                start = i + 1;
            }
        }
        if (!midlet.loadPage(1, 0)) {
            return;
        }
        frame = Image.createImage(midlet.pageData[1], 0, midlet.pageSizes[1]);
        while (true) {
            paintFrame();
            // The menu is not cancelable, so it returns only on FIRE, with an index from 0 to 4.
            int choice = runMenu(MAIN_MENU, MAIN_MENU + 1, 5, false);
            try {
                if (choice == 0) {
                    byte[] name = midlet.promptName();
                    if (name != null) {
                        initState();
                        state[0] = name;
                        read();
                    }
                } else if (choice == 1) {
                    if (midlet.loadAutoSave()) {
                        read();
                    }
                } else if (choice == 2) {
                    if (midlet.downloadHero()) {
                        read();
                    }
                } else if (choice == 3) {
                    midlet.clearSaves();
                } else {
                    midlet.destroyApp(true);
                    return;
                }
            } catch (Exception e) { }
        }
    }

    // shows the current section, autosaved on entering it, until the game menu leaves it
    private void read() {
        // True on the first pass and after Next section or a successful load, so the autosave,
        // page load and scroll reset happen once per section entry rather than on every key.
        boolean enter = true;
        while (true) {
            if (enter) {
                // The save runs before the page loads, so the autosave holds the section being
                // entered.
                autoSave();
                midlet.loadPage(0, currentSection);
                midlet.pageOffsets[0] = 0;
                enter = false;
            }
            // Rewrapped on every pass, because the menus replace lines.
            show(wrap(midlet.pageData[0], midlet.pageSizes[0]), true);
            int action = waitKey();
            if (action == UP && midlet.pageOffsets[0] > 0) {
                midlet.pageOffsets[0]--;
            } else if (action == DOWN && midlet.pageOffsets[0] < lines.size() - 1) {
                midlet.pageOffsets[0]++;
            } else if (action == FIRE) {
                int choice = runMenu(GAME_MENU, GAME_MENU + 1, 5, true);
                if (choice == 0) {
                    // TEXT_ENDS.length - 1 is 6, the last section page. Next section there shows
                    // the end text, waits for one key and returns to the main menu.
                    if (currentSection == TEXT_ENDS.length - 1) {
                        showBytes(strings[END_TEXT]);
                        waitKey();
                        return;
                    }
                    currentSection++;
                    enter = true;
                } else if (choice == 1) {
                    int slot = runMenu(SLOT_MENU, SLOT_MENU + 2, midlet.recordCount, true);
                    if (slot >= 0) {
                        midlet.saveToSlot(slot);
                    }
                } else if (choice == 2) {
                    // Only a load that returns true re-enters the section, autosaving it and
                    // showing it.
                    enter = midlet.loadFromSlot();
                } else if (choice == 3) {
                    midlet.uploadHero(state);
                } else if (choice == 4) {
                    return;
                }
            }
        }
    }

    // the game action of the next key, or -1 for the cancel command
    private int waitKey() {
        // Holds the midlet's monitor while checking, waiting and clearing, so key and lastCommand
        // are read and reset together. If both are pending, the key wins.
        synchronized (midlet) {
            while (key == 0 && midlet.lastCommand != midlet.cancelCommand) {
                midlet.waitForCommand();
            }
            int action = key == 0 ? -1 : key;
            key = 0;
            midlet.lastCommand = null;
            return action;
        }
    }

    /**
     * Greedy word wrap to getWidth() - 4 pixels: words split at spaces and newlines are added
     * while the line still fits, and a newline always ends the line. A word wider than the screen
     * gets a line of its own, blank lines from double newlines are kept, and an empty last line is
     * not. For example, "ab cd\nef" gives "ab cd" and "ef".
     */
    private Vector wrap(byte[] text, int length) {
        Vector wrapped = new Vector();
        Font font = Font.getDefaultFont();
        String line = "";
        int start = 0;
        for (int i = 0; i <= length; i++) {
            if (i == length || text[i] == ' ' || text[i] == '\n') {
                String word = new String(text, start, i - start);
                String longer = line.length() == 0 ? word : line + " " + word;
                if (line.length() > 0 && font.stringWidth(longer) > getWidth() - 4) {
                    wrapped.addElement(line);
                    longer = word;
                }
                line = longer;
                if (i < length && text[i] == '\n' || i == length && line.length() > 0) {
                    wrapped.addElement(line);
                    line = "";
                }
                start = i + 1;
            }
        }
        return wrapped;
    }

    // shows these lines, the section text or else lines from the top, without the progress bar
    private void show(Vector shown, boolean section) {
        lines = shown;
        reading = section;
        barMax = 0;
        flush();
    }

    private void flush() {
        repaint();
        // serviceRepaints waits until paint has run, so the screen is up to date before the caller
        // waits for a key.
        serviceRepaints();
    }
}
