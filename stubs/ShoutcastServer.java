/*
 * Stand-in for the Shoutcast stream server that the audio screens' live-stream track names (the
 * string resource stream_url, http://localhost:8000/). The real radio server can't be had here.
 *
 * It streams a WAV file over and over to each listener, and serves the status page that the
 * track-info dialog reads, /7.html: "current listeners,stream status,peak listeners,max listeners,
 * unique listeners,bitrate,song title", counted from the listeners it really has.
 *
 * Run: java stubs/ShoutcastServer.java [port] [wav file]
 * (defaults: 8000 and one of the screens' bundled tracks)
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

public class ShoutcastServer {

    static final int MAX_LISTENERS = 32;

    final AtomicInteger current = new AtomicInteger();
    final AtomicInteger peak = new AtomicInteger();
    final Set<String> unique = ConcurrentHashMap.newKeySet();
    final byte[] header;
    final byte[] samples;
    final int bytesPerSecond;
    final String title;

    ShoutcastServer(Path wav) throws IOException {
        final ByteBuffer file = ByteBuffer.wrap(Files.readAllBytes(wav)).order(ByteOrder.LITTLE_ENDIAN);
        int format = -1;
        int data = -1;
        int dataLength = 0;
        for (int at = 12; at + 8 <= file.limit(); ) {
            final String id = new String(file.array(), at, 4, StandardCharsets.US_ASCII);
            final int length = file.getInt(at + 4);
            if (id.equals("fmt ")) format = at + 8;
            if (id.equals("data")) {
                data = at + 8;
                dataLength = Math.min(length, file.limit() - data);
                break;
            }
            at += 8 + length + (length & 1);
        }
        if (format < 0 || data < 0) throw new IOException(wav + " is not a WAV file");
        bytesPerSecond = file.getInt(format + 8);
        samples = new byte[dataLength];
        System.arraycopy(file.array(), data, samples, 0, dataLength);
        // The same header, with the longest data length, so that players take it as endless.
        header = new byte[44];
        final ByteBuffer out = ByteBuffer.wrap(header).order(ByteOrder.LITTLE_ENDIAN);
        out.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(-1).put("WAVEfmt ".getBytes(StandardCharsets.US_ASCII))
                .putInt(16).put(file.array(), format, 16).put("data".getBytes(StandardCharsets.US_ASCII)).putInt(-1);
        final String name = wav.getFileName().toString();
        title = name.replaceFirst("\\.[^.]*$", "");
    }

    void status(HttpExchange exchange) throws IOException {
        final String page = "<html><body>" + current.get() + ",1," + peak.get() + "," + MAX_LISTENERS + ","
                + unique.size() + "," + (bytesPerSecond * 8 / 1000) + "," + title + "</body></html>";
        final byte[] body = page.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/html");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    void stream(HttpExchange exchange) throws IOException {
        if (current.get() >= MAX_LISTENERS) {
            exchange.sendResponseHeaders(503, -1);
            exchange.close();
            return;
        }
        unique.add(exchange.getRemoteAddress().getAddress().getHostAddress());
        peak.accumulateAndGet(current.incrementAndGet(), Math::max);
        exchange.getResponseHeaders().set("Content-Type", "audio/wav");
        // The stub sends raw WAV and puts the file name in icy-name. A real Shoutcast server
        // carries MP3 or AAC, and there icy-name names the station, not the song.
        exchange.getResponseHeaders().set("icy-name", title);
        exchange.sendResponseHeaders(200, 0);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(header);
            // In real time: one second of sound each second, until the listener leaves.
            while (true) {
                for (int at = 0; at < samples.length; at += bytesPerSecond) {
                    out.write(samples, at, Math.min(bytesPerSecond, samples.length - at));
                    out.flush();
                    Thread.sleep(1000);
                }
            }
        } catch (IOException | InterruptedException listenerLeft) {
            // the listener hung up
        } finally {
            current.decrementAndGet();
            exchange.close();
        }
    }

    public static void main(String[] args) throws IOException {
        final int port = args.length > 0 ? Integer.parseInt(args[0]) : 8000;
        final Path wav = Paths.get(args.length > 1 ? args[1]
                : "src/main/assets/Audioplayer_1602300003_f848d1c30a/welcome.wav");
        final ShoutcastServer server = new ShoutcastServer(wav);
        final HttpServer http = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        http.createContext("/7.html", server::status);
        http.createContext("/", server::stream);
        http.setExecutor(Executors.newCachedThreadPool());
        http.start();
        System.out.println("Streaming " + wav + " on http://localhost:" + port + "/ (status page /7.html)");
    }
}
