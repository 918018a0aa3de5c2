/*
 * Runs the game as a MIDlet: it owns the Display, starts the game canvas on its own thread, and
 * gives that thread blocking services such as name and login prompts, error alerts, save slots in
 * the record store, paged loading of data chunks and hero transfer to a server as hex-encoded GET
 * queries. The blocking is built on the MIDlet's own monitor: prompts and alerts call
 * waitForCommand, which sleeps until commandAction, on the event thread, stores the command and
 * calls notify. Record-store work is serialized by lock. loadPage needs the page tables and
 * pageData buffers for its id to be filled before it is called.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public final class CryptRaidersMidlet extends MIDlet implements CommandListener {


    // screen
    public Display display;
    /**
     * Game screen and Runnable whose state arrays, section and counters are read and written by
     * the save and hero-transfer methods below.
     */
    public GameCanvas canvas;

    public final String saveSlotName = "savegame";
    public final String autoSaveName = "autosave";

    // data pages
    public final byte[][] pageData;
    /**
     * Number of valid bytes in pageData[id] after the last loadPage for that id.
     */
    public final int[] pageSizes;
    public final short[] pageOffsets;
    /**
     * Per data kind, the end offset of each page inside its chunk file. A page starts where the
     * previous one ends, unless it is the first page of a chunk.
     */
    public final short[][] pageEnds;
    /**
     * Per data kind, the index of the first page held by each chunk file, in ascending order.
     * Chunk i holds pages from entry i up to the page before entry i+1.
     */
    public final short[][] fileFirstPages;

    /**
     * Chunk names are a prefix plus the chunk number, so id 1 and chunk 2 give "pics2", read as
     * "/pics2.dat".
     */
    public final String[] dataPrefixes = {"text", "pics"};
    byte[][] strings;

    public final String baseUrl = "http://www.game-files.example/DSA/TDECryptRaiders";

    /**
     * Serializes record-store access. destroyApp enters it once so that a write already in
     * progress finishes before the MIDlet exits.
     */
    Object lock = new Object();

    /**
     * Login bytes after encodeString and canvas.shiftUp. Each upload and download request sends
     * them as length-prefixed hex.
     */
    public byte[] usernameBytes;
    public byte[] passwordBytes;

    public Command okCommand = new Command("OK", Command.OK, 1);
    public Command sendCommand = new Command("Send", Command.OK, 1);
    public Command cancelCommand = new Command("Cancel", Command.BACK, 2);

    /**
     * The save-slot store is a single record of recordCount slots, each recordSize bytes long.
     * Slot n starts at n * recordSize.
     */
    public int recordSize;
    public int recordCount;
    /**
     * Scratch arrays kept between calls to loadFromSlot. Slot numbers are held as bytes.
     */
    long[] sortKeys;
    byte[] sortOrder;

    /**
     * Indexed by the status byte the server returns. Status 0 means success, and any index outside
     * the array is shown as unknown.
     */
    public String[] errorMessages =
        {"OK", "unknown user", "Wrong password or user name unavailable. Please try again.", "You have already completed this adventure."};

    public final String serverUrl = "http://dsa.hero-server.example/dsaServer";
    public final String serverQueryUrl = "http://dsa.hero-server.example/dsaServer?x=";
    /**
     * The request URL being built. appendHex writes to it and sendRequest opens it. A new one is
     * created for each request.
     */
    StringBuffer requestBuffer;

    /**
     * Only the outer per-kind arrays exist here, with three kinds. The inner arrays for an id must
     * be assigned before loadPage uses it.
     */
    public CryptRaidersMidlet() {
        pageData = new byte[3][];
        pageSizes = new int[3];
        pageOffsets = new short[3];
        pageEnds = new short[3][];
        fileFirstPages = new short[3][];
    }

	/**
	 * The display == null check makes a resume after pauseApp reuse the existing canvas instead of
	 * creating a second canvas and thread.
	 */
	public final void startApp() {
        System.gc();
        if (display == null) {
            canvas = new GameCanvas(this);
            strings = canvas.strings;
            display = Display.getDisplay(this);
            display.setCurrent(canvas);
            System.gc();
    		new Thread(canvas).start();
        }
	}

	public final void pauseApp() {
        this.notifyPaused();
	}

	/**
	 * The empty synchronized block waits until any record-store operation holding lock has
	 * released it before notifyDestroyed.
	 */
	public final void destroyApp(boolean unconditional) {
        canvas = null;
        System.gc();
        synchronized (lock) { }
        Thread.yield();
		this.notifyDestroyed();
	}

    /**
     * Set by commandAction on the event thread and read by the game thread after waitForCommand
     * returns.
     */
    Command lastCommand;

    /**
     * Shows a two-field form and blocks until Cancel, or until Send with both fields holding at
     * least one encodable character. Returns true only for Send, and only then are the stored
     * bytes passed through canvas.shiftUp.
     */
    boolean promptCredentials(String title) {
        Form form = new Form(title);
        TextField username = new TextField("username", "", 12, TextField.EMAILADDR);
        TextField password = new TextField("password", "", 12, TextField.EMAILADDR | TextField.PASSWORD);
        form.append(username);
        form.append(password);
        form.setCommandListener(this);
        form.addCommand(sendCommand);
        form.addCommand(cancelCommand);
        display.setCurrent(form);
        boolean result;
        do {
            // Old credentials are dropped on each pass, so that a failed attempt leaves nothing
            // usable if the loop ends on Cancel.
            usernameBytes = null;
            passwordBytes = null;
            System.gc();
            waitForCommand();
            result = lastCommand == sendCommand;
            usernameBytes = encodeString(username.getString());
            passwordBytes = encodeString(password.getString());
        } while (result && (usernameBytes == null || passwordBytes == null));
        if (result) {
            for (int i = 0; i < usernameBytes.length; i++) {
                usernameBytes[i] = canvas.shiftUp(usernameBytes[i]);
            }
            for (int i = 0; i < passwordBytes.length; i++) {
                passwordBytes[i] = canvas.shiftUp(passwordBytes[i]);
            }
        }
        display.setCurrent(canvas);
        return result;
    }

    /**
     * Blocks on the MIDlet monitor until any notify, from commandAction or the waitForDisplay
     * runnable. Interruptions are swallowed. It must be called from the game thread, because
     * commands are delivered on the event thread, which must stay free.
     */
    public final synchronized void waitForCommand() {
        try {
            this.wait();
        } catch (Exception e) { }
    }

    /**
     * Deletes the store first, so that it afterwards holds exactly one record, the one
     * readRecordStore picks up. On failure it shows an alert and returns false. The close has its
     * own try because the store may never have been opened.
     */
    boolean writeRecordStore(String storeName, byte[] data) {
        boolean result = true;
        synchronized (lock) {
            clearRecordStore(storeName);
            RecordStore recordStore = null;
            try {
                recordStore = RecordStore.openRecordStore(storeName, true);
                recordStore.addRecord(data, 0, data.length);
            }
            catch (Exception e) {
                showError(e.toString());
                result = false;
            }
            try {
                recordStore.closeRecordStore();
            }
            catch (Exception ignore) { }
        }
        return result;
    }

    /**
     * Returns the first enumerated record, or null when the store does not exist, is empty or
     * cannot be read, since every exception is ignored.
     */
    byte[] readRecordStore(String storeName) {
        byte[] result = null;
        synchronized (lock) {
            RecordStore recordStore = null;
            RecordEnumeration storeEnum = null;
            try {
                recordStore = RecordStore.openRecordStore(storeName, false);
                storeEnum = recordStore.enumerateRecords(null, null, false);
                result = recordStore.getRecord(storeEnum.nextRecordId());
            }
            catch (Exception ignore) { }
            if (storeEnum != null)
                storeEnum.destroy();
            try {
                recordStore.closeRecordStore();
            }
            catch (Exception ignore) { }
        }
        return result;
    }


    /**
     * Deletes each record and then the store itself. A missing store just raises an ignored
     * exception. The callers shown here hold lock while calling it.
     */
    public final void clearRecordStore(String storeName) {
        RecordStore recordStore = null;
        RecordEnumeration recordEnumeration = null;
        try {
            recordStore = RecordStore.openRecordStore(storeName, false);
            recordEnumeration = recordStore.enumerateRecords(null, null, false);
            while (recordEnumeration.hasNextElement()) {
                recordStore.deleteRecord(recordEnumeration.nextRecordId());
            }
            recordEnumeration.destroy();
            recordStore.closeRecordStore();
            RecordStore.deleteRecordStore(storeName);
        }
        catch (Exception ignore) { }
    }

    /**
     * Two passes over the string. The first counts characters whose canvas.charCode is
     * non-negative, and the second writes their codes. Returns null when no character maps, so a
     * string of three characters with one unmappable gives two bytes.
     */
    public byte[] encodeString(String s) {
        byte[] result = null;
        int count = 0;
        for (int i = 0; i < s.length(); i++) {
            if (canvas.charCode(s.charAt(i)) >= 0)
                count++;
        }

        if (count > 0) {
            result = new byte[count];
            int pos = 0;
            for (int i = 0; i < s.length() && pos < count; i++) {
                // The code is always written, but pos only advances for a kept one, so the next
                // character overwrites a rejected code.
                result[pos] = (byte) canvas.charCode(s.charAt(i));
                if (result[pos] >= 0)
                    pos++;
            }
        }
        return result;
    }

    /**
     * Same loop as promptCredentials with one field: it repeats while OK is pressed and nothing
     * encodable was typed, and returns null on Cancel.
     */
    byte[] promptName() {
        byte[] result = null;
        TextBox textBox = new TextBox("Name", "", 12, TextField.EMAILADDR);
        textBox.setCommandListener(this);
        textBox.addCommand(okCommand);
        textBox.addCommand(cancelCommand);
        display.setCurrent(textBox);
        boolean loop;
        do {
            waitForCommand();
            loop = lastCommand == okCommand;
            result = encodeString(textBox.getString());
        } while (loop && result == null);
        display.setCurrent(canvas);

        return loop ? result : null;
    }

    /**
     * Holding lock across both deletions keeps a concurrent write from landing between them.
     */
    public final void clearSaves() {
        synchronized (lock) {
            clearRecordStore(saveSlotName);
            clearRecordStore(autoSaveName);
        }
    }

    /**
     * Resets the canvas state and loads the autosave from offset 0. Returns false without touching
     * state when no autosave exists.
     */
    boolean loadAutoSave() throws Exception {
        byte[] saveGame = readRecordStore(autoSaveName);
        if (saveGame != null) {
            canvas.initState();
            canvas.loadState(saveGame, 0, false);
            return true;
        }
        return false;
    }

    /**
     * Builds a slot from the current autosave, which must exist. The slot keeps autosave bytes
     * 0..1, stores the save time in bytes 2..9, and copies the autosave tail from offset 12 +
     * autoSave[10]. For example, autoSave[10] = 5 skips autosave bytes 2..16. The whole slot store
     * is then rewritten.
     */
    public final void saveToSlot(int slotIndex) {
        byte[] slotData = readRecordStore(saveSlotName);
        // A new store starts as all zeros, so unused slots carry time 0 and sort last in
        // loadFromSlot.
        if (slotData == null)
            slotData = new byte[recordCount * recordSize];
        byte[] autoSave = readRecordStore(autoSaveName);
        long millis = System.currentTimeMillis();
        int sourceOffset = 10 + (autoSave[10] + 2);
        int length = autoSave.length - sourceOffset;
        int destOffset = slotIndex * recordSize;
        System.arraycopy(autoSave, 0, slotData, destOffset, 2);
        // save time, big-endian, in bytes 2..9 of the slot
        for (int i = 0; i < 8; i++) {
            // The low byte goes to offset 9 first, and the highest byte ends at offset 2.
            slotData[destOffset + 9 - i] = (byte) millis;
            millis >>= 8;
        }
        System.arraycopy(autoSave, sourceOffset, slotData, destOffset + 10, length);
        writeRecordStore(saveSlotName, slotData);
        slotData = null;
        System.gc();
    }

    /**
     * Lists the slots newest first and loads the chosen one. Returns false when the menu returns a
     * negative selection or any step throws.
     */
    boolean loadFromSlot() {
        try {
            if (sortKeys == null)
                sortKeys = new long[recordCount];
            if (sortOrder == null)
                sortOrder = new byte[recordCount];

            byte[] slotData = readRecordStore(saveSlotName);
            if (slotData == null)
                slotData = new byte[recordCount * recordSize];

            int pos = 0;
            for (int i = 0; i < recordCount; i++) {
                long millis = 0;
                for (int j = 2; j < 10; j++) {
                    // Reverses the big-endian timestamp written by saveToSlot.
                    millis = (millis << 8) | (slotData[pos + j] & 0xff);
                }
                sortOrder[i] = (byte)i;
                sortKeys[i] = millis;
                pos += recordSize;
            }
            // sort slots by save time, newest first
            for (int i = 0; i < recordCount; i++) {
                // Selection sort that swaps key and slot number together. Keys {5, 9, 0} give
                // sortOrder {1, 0, 2}.
                int index = i;
                for (int j = index + 1; j < recordCount; j++) {
                    if (sortKeys[j] > sortKeys[index]) {
                        index = j;
                    }
                }
                if (index != i) {
                    byte bTmp = sortOrder[i];
                    sortOrder[i] = sortOrder[index];
                    sortOrder[index] = bTmp;
                    long lTmp = sortKeys[i];
                    sortKeys[i] = sortKeys[index];
                    sortKeys[index] = lTmp;
                }
            }

            int selection = canvas.runMenu(14, -1, recordCount, true);
            if (selection >= 0) {
                // The menu position is mapped through sortOrder back to the physical slot before
                // its offset is computed.
                canvas.loadState(slotData, sortOrder[selection] * recordSize, true);
                return true;
            }
        }
        catch (Exception ignore) { }
        return false;
    }

    /**
     * Offset of a page inside its chunk file. It is 0 for page 0 or for any page listed in
     * fileFirstPages, and otherwise the previous page's end. With pageEnds {400, 900, 300} and
     * fileFirstPages {0, 2}, page 1 starts at 400 and page 2 at 0.
     */
    public int getPageStart(int id, int index) {
        if (index > 0) {
            int start = pageEnds[id][index - 1];
            for (int i = 0; i < fileFirstPages[id].length; i++) {
                if (fileFirstPages[id][i] == index)
                    start = 0;
            }
            return start;
        }
        return 0;
    }

    /**
     * Loads one page into pageData[id]. It first picks the chunk: with fileFirstPages {0, 2, 5}
     * and index 3, the loop stops at i = 2 and i-- gives chunk 1. Returns false if reading fails
     * or the page is empty.
     */
    boolean loadPage(int id, int index) {
        System.gc();

        int pageStart = getPageStart(id, index);
        int i = 0;
        for (i = 0; i < fileFirstPages[id].length; i++) {
            if (index < fileFirstPages[id][i]) {
                break;
            }
        }
        i--;

        DataInputStream dataStream = null;

        StringBuffer chunkName = new StringBuffer().append(dataPrefixes[id]).append(i);
        String fileName = new StringBuffer().append("/").append(chunkName).append(".dat").toString();
        // Sources are tried in order: the JAR resource, then a copy cached in a record store named
        // after the chunk, then a download that is cached before use. A download that cannot be
        // cached is discarded.
        InputStream is = getClass().getResourceAsStream(fileName);
        if (is == null) {
            byte[] chunk = readRecordStore(chunkName.toString());
            if (chunk == null) {
                chunk = downloadData(fileName);
                if (chunk != null && !writeRecordStore(chunkName.toString(), chunk))
                    chunk = null;
            }
            if (chunk != null)
                is = new ByteArrayInputStream(chunk);
        }
        if (is == null) {
            showError("" + chunkName + " could not be opened. Program will be terminated.");
            destroyApp(false);
        }
        else
            dataStream = new DataInputStream(is);

        try {
            // Reads pageEnds[id][index] - pageStart bytes, so pageData[id] must be at least that
            // large.
            dataStream.skipBytes(pageStart);
            pageSizes[id] = pageEnds[id][index] - pageStart;
            dataStream.readFully(pageData[id], 0, pageSizes[id]);
            dataStream.close();
            dataStream = null;
        }
        catch (Exception e) {
            return false;
        }
        System.gc();
        return pageSizes[id] != 0;
    }

    /**
     * Fetches baseUrl + filename. The body is a big-endian int length followed by that many bytes.
     * Returns null on a non-200 response or any exception, after showing an alert that blocks
     * until it returns.
     */
    public byte[] downloadData(String filename) {
        byte[] data = null;
        StringItem statusText = new StringItem("status", "");
        Form form = new Form("download");
        form.append(statusText);
        showError("Need to download data from the internet once. Without this data, the game cannot start.");
        display.setCurrent(form);
        HttpConnection httpConnection = null;
        DataInputStream dataStream = null;

        try {
            statusText.setText("connecting");
            display.setCurrent(form);
            httpConnection = (HttpConnection) Connector.open(baseUrl + filename);
            httpConnection.setRequestProperty("Pragma", "no-cache");
            if (httpConnection.getResponseCode() == HttpConnection.HTTP_OK) {
                statusText.setText("connected");
                dataStream = httpConnection.openDataInputStream();

                int arraySize = dataStream.readInt();
                data = new byte[arraySize];

                statusText.setText("download");
                Gauge gauge = new Gauge("progress", false, arraySize, 0);
                form.append(gauge);

                int i;
                for (i = 0; i < arraySize; i++) {
                    data[i] = dataStream.readByte();
                    // The gauge is refreshed only every 100 bytes to limit UI updates, and the
                    // final setValue marks the gauge full.
                    if (i % 100 == 0) {
                        gauge.setValue(i);
                    }
                }
                gauge.setValue(i);
                dataStream.close();
                dataStream = null;
                System.gc();
                statusText.setText("completed");
            } else {
                showError(httpConnection.getResponseCode() + "  " + httpConnection.getResponseMessage());
            }
            httpConnection.close();
        }
        catch (Exception e) {
            data = null;
            try {
                dataStream.close();
            }
            catch (Exception ignore) { }
            try {
                httpConnection.close();
            }
            catch (Exception ignore) { }
            showError("An error has occurred: " + e.toString());
        }
        display.setCurrent(canvas);
        return data;
    }

    /**
     * Appends exactly `digits` uppercase hex characters, most significant nibble first. Higher
     * bits are dropped: appendHex(2, 0x1AB) gives "AB", and a byte of -1 gives "FF".
     */
    public final void appendHex(int digits, int value) {
        for (int j = digits - 1; j >= 0; j--) {
            int num = (value >> (4 * j)) & 0xf;
            if (num < 10) {
                requestBuffer.append((char)('0' + num));
            } else {
                requestBuffer.append((char)('A' + num - 10));
            }
        }
    }

    /**
     * Length as two hex digits, then each byte, so {3, -1} becomes "0203FF". A length above 255
     * keeps only its low byte.
     */
    public final void appendBytesHex(byte[] b) {
        appendHex(2, b.length);
        for (int i = 0; i < b.length; i++) {
            appendHex(2, b[i]);
        }
    }

    /**
     * Sends requestBuffer as a GET and reads a single status byte. 0 is success, a positive value
     * shows its message, and end of stream or an exception leaves -1. Returns true only for status
     * 0.
     */
    public boolean sendRequest() {
        InputStream s = null;
        HttpConnection httpConnection = null;
        int result = -1;
        try {
            httpConnection = (HttpConnection) Connector.open(requestBuffer.toString());
            httpConnection.setRequestMethod("GET");
            s = httpConnection.openInputStream();
            Thread.yield();
            result = s.read();
            if (result > 0) {
                if (result < errorMessages.length) {
                    showError(errorMessages[result]);
                } else {
                    showError("unknown Error: " + result);
                }
            }
        }
        catch (Exception e) {
            showError(e.toString());
        }
        try {
            if (s != null)
                s.close();
        }
        catch (Exception ignore) { }
        try {
            if (httpConnection != null)
                httpConnection.close();
        } catch (Exception ignore) { }

        return result == 0;
    }

    // Sends the hero state to the server in several requests.
    public boolean uploadHero(byte[][] state) {
        // Sends five requests and stops at the first failure: type 0 with credentials and the
        // header fields, types 4 to 6 with the non-zero entries of state[4], and type 7 with
        // state[5].
        if (!promptCredentials("Save Hero")) {
            return false;
        }

        canvas.paintFrame();
        canvas.showBytes(strings[104]);

        requestBuffer = new StringBuffer(serverQueryUrl);
        appendHex(2, 0); // request type
        appendBytesHex(usernameBytes);
        appendBytesHex(passwordBytes);
        // The constant bytes are sent as they stand. The 1 and 2 placed before the section,
        // remaining and budget are the byte counts of those values, the layout that downloadHero
        // reads back.
        appendHex(2, 2);
        appendHex(2, 5);
        appendHex(2, 1);
        appendBytesHex(state[0]);
        appendHex(2, 1);
        appendHex(2, canvas.currentSection);
        appendBytesHex(state[1]);
        appendHex(2, 2);
        appendHex(4, canvas.remaining);
        appendHex(2, 2);
        appendHex(4, canvas.budget);
        if (!sendRequest()) {
            return false;
        }

        canvas.drawProgress(1, 1, 5);

        // state[4] is sent in 20-entry windows. Each window sends twice its count of non-zero
        // entries, then index/value pairs with absolute indices. For example, window 1 holding
        // entry 23 = 7 and entry 30 = 2 sends "05", the user, "04", "17", "07", "1E", "02".
        int count = state[4].length;
        for (int i = 0; i < 3; i++) {
            int start = i * 20;

            requestBuffer = new StringBuffer(serverQueryUrl);
            appendHex(2, 4 + i); // request type
            appendBytesHex(usernameBytes);

            // When state[4] is shorter than the window start, len is zero or negative and the
            // window is sent with a count of 0.
            int len = Math.min(20, count - start);
            int n = 0;
            for (int j = 0; j < len; j++) {
                if (state[4][start + j] != 0) {
                    n++;
                }
            }
            appendHex(2, n * 2);
            for (int j = 0; j < len; j++) {
                int k = start + j;
                if (state[4][k] != 0) {
                    appendHex(2, k); // index
                    appendHex(2, state[4][k]);
                }
            }

            if (!sendRequest()) {
                return false;
            }

            canvas.drawProgress(1, i + 1, 5);
        }

        requestBuffer = new StringBuffer(serverQueryUrl);
        appendHex(2, 7); // request type
        appendBytesHex(usernameBytes);
        // Only the non-negative values among the first 20 entries are sent, without their
        // positions. downloadHero puts them back at indices 0..n-1.
        int n = 0;
        for (int j = 0; j < 20; j++) {
            if (state[5][j] >= 0) {
                n++;
            }
        }
        appendHex(2, n);
        for (int j = 0; j < 20; j++) {
            if (state[5][j] >= 0) {
                appendHex(2, state[5][j]);
            }
        }

        if (!sendRequest()) {
            return false;
        }

        canvas.drawProgress(1, 5, 5);
        return true;
    }

    /**
     * Request type 1 with the same header. The response is a status byte and then the upload
     * layout, whose count bytes are read and skipped. Returns true only for status 0.
     */
    boolean downloadHero() {
        if (!promptCredentials("Load Hero")) {
            return false;
        }

        HttpConnection httpConnection = null;
        DataInputStream dataStream = null;
        int result = -1;
        try {
            canvas.paintFrame();
            canvas.showBytes(strings[105]);

            requestBuffer = new StringBuffer(serverQueryUrl);
            appendHex(2, 1); // request type
            appendBytesHex(usernameBytes);
            appendBytesHex(passwordBytes);
            appendHex(2, 2);
            appendHex(2, 5);
            appendHex(2, 1);
            httpConnection = (HttpConnection) Connector.open(requestBuffer.toString());
            httpConnection.setRequestMethod("GET");
            dataStream = new DataInputStream(httpConnection.openInputStream());
            Thread.yield();
            // readByte is signed, so a status from 128 to 255 arrives negative and is shown as
            // unknown.
            result = dataStream.readByte();
            if (result == 0) {
                // initState runs before any field is read, so state[1] is filled up to the length
                // that initState gives it.
                canvas.initState();

                int count = dataStream.read();
                canvas.state[0] = new byte[count];
                dataStream.readFully(canvas.state[0]);
                dataStream.read();
                canvas.currentSection = dataStream.readByte();
                dataStream.read();
                dataStream.readFully(canvas.state[1]);
                dataStream.read();
                canvas.remaining = dataStream.readShort();
                dataStream.read();
                canvas.budget = dataStream.readShort();

                canvas.drawProgress(1, 1, 5);

                for (int i = 0; i < 3; i++) {
                    // The server sends twice the pair count, the same value uploadHero sent, so
                    // halving gives the number of index/value pairs.
                    int n = dataStream.readUnsignedByte() / 2;
                    for (int j = 0; j < n; j++) {
                        // The index is read unsigned and used directly, so it must fall inside
                        // state[4].
                        int k = dataStream.readUnsignedByte();
                        canvas.state[4][k] = dataStream.readByte();
                    }

                    canvas.drawProgress(1, i + 1, 5);
                }

                int n = dataStream.readUnsignedByte();
                for (int j = 0; j < n; j++) {
                    canvas.state[5][j] = dataStream.readByte();
                }

                canvas.drawProgress(1, 5, 5);
            } else {
                display.setCurrent(canvas);
                if (result > 0 && result < errorMessages.length) {
                    showError(errorMessages[result]);
                } else {
                    showError("unknown Error: " + result);
                }
            }
        }
        catch (Exception e) {
            showError(e.toString());
            result = -1;
        }
        try {
            dataStream.close();
        }
        catch (Exception ignore) { }
        try {
            httpConnection.close();
        }
        catch (Exception ignore) {}

        display.setCurrent(canvas);
        return result == 0;
    }

    /**
     * First waits until earlier screen changes have been processed, then shows a modal alert that
     * returns to the canvas, and blocks the calling thread until the next notify on the monitor.
     */
    public final void showError(String errorMessage) {
        Alert alert = new Alert("Error", errorMessage, null, null);
        alert.setTimeout(Alert.FOREVER);
        waitForDisplay();
        display.setCurrent(alert, canvas);
        waitForCommand();
    }

    /**
     * Set only by the serial runnable. The loop below rechecks it because waitForCommand also
     * returns when a command arrives.
     */
    boolean displayReady;

    // waits until the display has shown the screens set before, so that none of them replaces the next Alert
    final synchronized void waitForDisplay() {
        // waitForCommand releases the monitor while it waits, which lets the runnable enter it,
        // set the flag and notify.
        displayReady = false;
        display.callSerially(new Runnable() {
            public void run() {
                synchronized (CryptRaidersMidlet.this) {
                    displayReady = true;
                    CryptRaidersMidlet.this.notify();
                }
            }
        });
        while (!displayReady) {
            waitForCommand();
        }
    }

    /**
     * Runs on the event thread. notify wakes one thread waiting in waitForCommand, which then
     * reads lastCommand.
     */
    public final synchronized void commandAction(Command c, Displayable d) {
        lastCommand = c;
        notify();
    }
}
