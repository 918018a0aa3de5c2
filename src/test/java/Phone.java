import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.lang.management.ManagementFactory;
import java.lang.management.ThreadInfo;
import java.net.*;
import java.util.*;
import java.util.concurrent.locks.LockSupport;
import java.util.function.Supplier;
import javax.microedition.lcdui.*;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** The real MIDlet in MicroEmulator, headless, behind the stand-in server, driven as a user drives it. */
class Phone {

    static final String TITLE = "CryptRaidersMidlet";
    static final String NEED_DOWNLOAD =
        "Need to download data from the internet once. Without this data, the game cannot start.";
    static int standInPort;

    CryptRaidersMidlet midlet;
    GameCanvas canvas;
    Thread game;
    String where = "";

    static synchronized int standIn() throws Exception {
        if (standInPort == 0) {
            int port = freePort();
            String java = System.getProperty("java.home") + "/bin/java";
            // The server runs in its own process, started once and shared by every test in this
            // JVM. The hook stops it when the JVM exits.
            Process server = new ProcessBuilder(java, "stubs/StandInServer.java", "" + port).inheritIO().start();
            Runtime.getRuntime().addShutdownHook(new Thread(server::destroy));
            // The server is ready once it accepts a connection.
            waitFor(() -> {
                try (Socket socket = new Socket(InetAddress.getLoopbackAddress(), port)) {
                    return true;
                } catch (Exception e) {
                    return null;
                }
            });
            standInPort = port;
        }
        return standInPort;
    }

    /**
     * The socket closes on return, so nothing listens on this port. Used as a proxy port, it makes
     * every connection fail.
     */
    static int freePort() throws Exception {
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            return socket.getLocalPort();
        }
    }

    /** Starts the MIDlet on a new phone whose HTTP proxy is the given port. */
    static Phone start(int proxyPort) {
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", "" + proxyPort);
        return launch(() -> Headless.main(new String[] {"--appclassloader", "system", "CryptRaidersMidlet"}));
    }

    /** Runs what starts the MIDlet, then finds it and its game thread. */
    static Phone launch(Runnable starter) {
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        starter.run();
        Phone phone = new Phone();
        phone.midlet = (CryptRaidersMidlet) MIDletBridge.getCurrentMIDlet();
        phone.canvas = phone.midlet.canvas;
        // The game thread is the thread that is new since the start and is running GameCanvas.run.
        phone.game = waitFor(() -> Thread.getAllStackTraces().entrySet().stream()
            .filter(e -> !before.contains(e.getKey()) && Arrays.toString(e.getValue()).contains("GameCanvas.run"))
            .map(e -> e.getKey()).findFirst().orElse(null));
        // With -1, any wait counts, so this returns at the first wait for the user.
        phone.idle(-1);
        return phone;
    }

    /** A new phone at the main menu, the data downloaded from the stand-in. */
    static Phone ready() throws Exception {
        Phone phone = start(standIn());
        assertEquals(NEED_DOWNLOAD, phone.dismiss());
        return phone;
    }

    static <T> T waitFor(Supplier<T> condition) {
        for (long end = System.currentTimeMillis() + 15000; System.currentTimeMillis() < end; ) {
            T value = condition.get();
            // Null and Boolean false both mean not yet.
            if (value != null && !Boolean.FALSE.equals(value)) {
                return value;
            }
            LockSupport.parkNanos(5_000_000);
        }
        fail("timed out");
        return null;
    }

    /** Waits until the game thread, having waited more than `before` times, waits for the user (notes where), or ends. */
    void idle(long before) {
        waitFor(() -> {
            boolean waited = waits() > before;
            where = Arrays.toString(game.getStackTrace());
            // A wait for a command reached through waitForDisplay does not count as waiting for
            // the user.
            return !game.isAlive() || waited && where.contains("waitForCommand") && !where.contains("waitForDisplay");
        });
    }

    /** How often the game thread has waited; the most when it has ended. */
    long waits() {
        ThreadInfo info = ManagementFactory.getThreadMXBean().getThreadInfo(game.getId());
        // ThreadInfo is null once the thread has ended, and the largest count lets idle return.
        return info == null ? Long.MAX_VALUE : info.getWaitedCount();
    }

    /** Does what the user does, then waits for the game to wait for the user again. */
    void act(Runnable action) {
        // The count is taken before acting, so a wait that has begun again before idle first looks
        // still counts as new.
        long before = waits();
        action.run();
        idle(before);
    }

    <T> T shown(Class<T> type) {
        return type.cast(waitFor(() -> type.isInstance(midlet.display.getCurrent()) ? midlet.display.getCurrent() : null));
    }

    void key(int action) {
        // keyPressed is called on the test thread, as the platform would call it on a key press.
        act(() -> canvas.keyPressed(canvas.getKeyCode(action)));
    }

    /** Dismisses the Alert shown, by showing the canvas, and returns its text. */
    String dismiss() {
        Alert alert = shown(Alert.class);
        // Showing the canvas is what dismisses the alert.
        act(() -> midlet.display.setCurrent(canvas));
        return alert.getString();
    }

    String text() {
        return String.join(" ", canvas.lines);
    }

    /** Chooses an item of the menu shown. */
    void choose(String item) {
        int index = canvas.lines.indexOf(item);
        // This needs a menu with the cursor on its first item; index 0 is the title.
        assertEquals(true, index > 0 && canvas.selected == 1);
        for (int i = 1; i < index; i++) {
            key(Canvas.DOWN);
        }
        key(Canvas.FIRE);
    }

    void gameMenu(String item) {
        key(Canvas.FIRE);
        choose(item);
    }

    void newGame(String name) {
        choose("New game");
        name(name);
    }

    void name(String name) {
        TextBox box = shown(TextBox.class);
        box.setString(name);
        act(() -> midlet.commandAction(midlet.okCommand, box));
    }

    /** Fills the credentials form and gives the command. */
    void credentials(String user, String password, Command command) {
        Form form = shown(Form.class);
        ((TextField) form.get(0)).setString(user);
        ((TextField) form.get(1)).setString(password);
        act(() -> midlet.commandAction(command, form));
    }
}
