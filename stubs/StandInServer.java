// Stand-in for the game-files server and the hero server that CryptRaidersMidlet calls.
// It answers as the HTTP proxy on 127.0.0.1 (run: java stubs/StandInServer.java <port>),
// serves the .dat files of stubs/ and keeps uploaded heroes in memory.
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.Map;

public class StandInServer {

    static final byte OK = 0, UNKNOWN_USER = 1, WRONG_PASSWORD = 2;

    // user -> password, hero record (request 0), parts of requests 4, 5, 6 and 7
    static final Map<String, byte[][]> heroes = new HashMap<>();

    public static void main(String[] args) throws IOException {
        InetSocketAddress address = new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.parseInt(args[0]));
        HttpServer server = HttpServer.create(address, 0);
        server.createContext("/", StandInServer::handle);
        server.start();
    }

    static void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String query = exchange.getRequestURI().getRawQuery();
        byte[] answer = null;
        if (query != null && query.startsWith("x=")) {
            answer = hero(ByteBuffer.wrap(HexFormat.of().parseHex(query.substring(2))));
        } else if (path.endsWith(".dat")) {
            Path file = Path.of("stubs", path.substring(path.lastIndexOf('/') + 1));
            if (Files.isRegularFile(file)) {
                byte[] data = Files.readAllBytes(file);
                answer = ByteBuffer.allocate(4 + data.length).putInt(data.length).put(data).array();
            }
        }
        exchange.sendResponseHeaders(answer == null ? 404 : 200, answer == null ? -1 : answer.length);
        if (answer != null) {
            exchange.getResponseBody().write(answer);
        }
        exchange.close();
    }

    static synchronized byte[] hero(ByteBuffer request) {
        int type = request.get();
        String user = new String(string(request), StandardCharsets.ISO_8859_1);
        byte[][] hero = heroes.get(user);
        if (type == 0 || type == 1) {
            byte[] password = string(request);
            request.position(request.position() + 3); // 02 05 01
            if (hero != null && !Arrays.equals(hero[0], password)) {
                return new byte[] {WRONG_PASSWORD};
            }
            if (type == 0) {
                hero = new byte[][] {password, rest(request), null, null, null, null};
                heroes.put(user, hero);
                return new byte[] {OK};
            }
            if (hero == null || Arrays.asList(hero).contains(null)) {
                return new byte[] {UNKNOWN_USER};
            }
            ByteArrayOutputStream answer = new ByteArrayOutputStream();
            answer.write(OK);
            for (int i = 1; i < hero.length; i++) {
                answer.writeBytes(hero[i]);
            }
            return answer.toByteArray();
        }
        if (hero == null) {
            return new byte[] {UNKNOWN_USER};
        }
        hero[type - 2] = rest(request); // a count byte and its bytes, as received
        return new byte[] {OK};
    }

    static byte[] string(ByteBuffer request) {
        byte[] bytes = new byte[request.get() & 0xff];
        request.get(bytes);
        return bytes;
    }

    static byte[] rest(ByteBuffer request) {
        return Arrays.copyOfRange(request.array(), request.position(), request.limit());
    }
}
