// Stand-in for a SHOUTcast stream host, which can't be had here (see the README). On loopback it
// serves an endless WAV stream at /stream, SHOUTcast's status line at /7.html computed from its own
// state (its listeners are its open /stream connections; song, bitrate, maximum and whether its
// source is connected are its settings) and the files of stubs/streamhost/files/ at /files/<name>.
// Start it from the project folder: java stubs/streamhost/StreamHost.java [port] (8931 by default).
package com.mivorio.dev902825.app1033807;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class StreamHost {
    private static final Path FILES = Paths.get("stubs", "streamhost", "files");

    volatile String song = "Mivorio Radio - Evening Tones";
    /** In kbps; the stream is 16-bit mono PCM, so its sample rate is bitrate * 1000 / 16. */
    volatile int bitrate = 128;
    volatile int maxListeners = 32;
    volatile boolean sourceConnected = true;

    private final HttpServer server;
    private final ExecutorService threads = Executors.newCachedThreadPool();
    /** The remote address of each open /stream connection. */
    private final List<String> listeners = new ArrayList<>();
    private int peakListeners;

    StreamHost(int port) throws IOException {
        InetSocketAddress address = new InetSocketAddress(InetAddress.getLoopbackAddress(), port);
        try {
            server = HttpServer.create(address, 0);
        } catch (BindException e) {
            throw new BindException("Port " + port + " is taken: " + e.getMessage());
        }
        server.setExecutor(threads);
        server.createContext("/stream", this::stream);
        server.createContext("/7.html", this::status);
        server.createContext("/files/", this::file);
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8931;
        new StreamHost(port).start();
        System.out.println("Stream host on http://localhost:" + port + "/stream, /7.html and /files/");
    }

    void start() {
        server.start();
    }

    void stop() {
        server.stop(0);
        threads.shutdownNow();
    }

    private void stream(HttpExchange exchange) throws IOException {
        String address = exchange.getRemoteAddress().getAddress().getHostAddress();
        synchronized (listeners) {
            if (!sourceConnected || listeners.size() >= maxListeners) {
                String reason = sourceConnected ? "Server full" : "No source connected";
                send(exchange, 503, "text/plain", reason.getBytes(StandardCharsets.US_ASCII));
                return;
            }
            listeners.add(address);
            peakListeners = Math.max(peakListeners, listeners.size());
        }
        // SHOUTcast relays the source's encoded audio at its bitrate; here the bitrate sets the
        // PCM sample rate instead: 128 kbps gives 128 * 1000 / 16 = 8000 samples a second, so each
        // tenth below is 800 samples, or 1600 bytes.
        int rate = bitrate * 1000 / 16;
        try {
            // SHOUTcast sends the source's MP3 or AAC type and more icy- headers such as icy-name;
            // this sends only a WAV type and icy-br.
            exchange.getResponseHeaders().set("Content-Type", "audio/wav");
            exchange.getResponseHeaders().set("icy-br", String.valueOf(bitrate));
            exchange.sendResponseHeaders(200, 0);
            OutputStream out = exchange.getResponseBody();
            out.write(wavHeader(rate));
            // A 440 Hz tone, written a tenth of a second at a time as it plays.
            byte[] tenth = new byte[rate / 10 * 2];
            for (long sample = 0; sourceConnected; ) {
                for (int i = 0; i < tenth.length; i += 2, sample++) {
                    short value = (short) (8000 * Math.sin(2 * Math.PI * 440 * sample / rate));
                    tenth[i] = (byte) value;
                    tenth[i + 1] = (byte) (value >> 8);
                }
                out.write(tenth);
                out.flush();
                Thread.sleep(100);
            }
        } catch (IOException | InterruptedException e) {
            // The listener went away, or the host is stopping.
        } finally {
            // Counted out before its stream ends, so a listener that sees the end is no longer counted.
            synchronized (listeners) {
                listeners.remove(address);
            }
            exchange.close();
        }
    }

    private void status(HttpExchange exchange) throws IOException {
        String line;
        synchronized (listeners) {
            line = listeners.size() + "," + (sourceConnected ? 1 : 0) + "," + peakListeners + "," + maxListeners
                    + "," + new HashSet<>(listeners).size() + "," + bitrate + "," + song;
        }
        send(exchange, 200, "text/html; charset=ISO-8859-1",
                ("<html><body>" + line + "</body></html>").getBytes(StandardCharsets.ISO_8859_1));
    }

    private void file(HttpExchange exchange) throws IOException {
        String name = exchange.getRequestURI().getPath().substring("/files/".length());
        Path file = FILES.resolve(name).normalize();
        if (!file.startsWith(FILES) || !Files.isRegularFile(file)) {
            send(exchange, 404, "text/plain", "Not found".getBytes(StandardCharsets.US_ASCII));
            return;
        }
        String type = URLConnection.guessContentTypeFromName(name);
        send(exchange, 200, type != null ? type : "application/octet-stream", Files.readAllBytes(file));
    }

    private static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** A WAV header whose sizes are left at their maximum, as the stream has no end. */
    private static byte[] wavHeader(int rate) {
        ByteBuffer header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
        header.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(-1)
                .put("WAVEfmt ".getBytes(StandardCharsets.US_ASCII)).putInt(16)
                .putShort((short) 1).putShort((short) 1).putInt(rate).putInt(rate * 2)
                .putShort((short) 2).putShort((short) 16)
                .put("data".getBytes(StandardCharsets.US_ASCII)).putInt(-1);
        return header.array();
    }
}
