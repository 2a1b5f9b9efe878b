package com.altenor.zft;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;

/**
 * Test helper: the stand-in server of stubs/server on the port that the track arrays name, as
 * `python3 -m http.server` serves it, with answers that a test can change.
 */
final class StandInServer implements AutoCloseable {

  static final String BASE = "http://localhost:8765";

  private final HttpServer server;
  /**
   * Path to {status, content type, body}; an override stays for the server's lifetime.
   */
  private final Map<String, String[]> answers = new ConcurrentHashMap<>();
  /**
   * One latch per held path; after release the latch stays at zero, so later requests for that
   * path no longer wait but are still sent in chunks.
   */
  private final Map<String, CountDownLatch> holds = new ConcurrentHashMap<>();
  final List<String> requests = new CopyOnWriteArrayList<>();

  StandInServer() throws IOException {
    // A second server on the fixed port fails to bind until the first is closed; backlog 0 means
    // the system default.
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", 8765), 0);
    // A cached pool gives each request its own thread, so a held answer does not block other
    // requests.
    server.setExecutor(Executors.newCachedThreadPool());
    server.createContext("/", this::handle);
    server.start();
  }

  /**
   * Answers the path with this status, type and body instead of the file.
   */
  void answer(final String path, final int status, final String contentType, final String body) {
    answers.put(path, new String[] {String.valueOf(status), contentType, body});
  }

  /**
   * Holds the answer to the path after its first bytes until release() or the client goes.
   */
  void hold(final String path) {
    holds.put(path, new CountDownLatch(1));
  }

  void release() {
    holds.values().forEach(CountDownLatch::countDown);
  }

  int count(final String path) {
    // Compares the path only; getPath leaves out any query string.
    return (int) requests.stream().filter(path::equals).count();
  }

  private void handle(final HttpExchange exchange) throws IOException {
    final String path = exchange.getRequestURI().getPath();
    requests.add(path);
    final String[] answer = answers.get(path);
    // The request path starts with "/", so "/feed.xml" resolves to stubs/server/feed.xml relative
    // to the working directory.
    final Path file = Paths.get("stubs/server", path);
    final byte[] body;
    String type = "application/octet-stream";
    int status = 200;
    if (answer != null) {
      status = Integer.parseInt(answer[0]);
      type = answer[1];
      body = answer[2].getBytes(StandardCharsets.UTF_8);
    }
    else if (Files.isRegularFile(file)) {
      body = Files.readAllBytes(file);
      // Types by extension; any other file is sent as text/xml.
      type = path.endsWith(".wav") ? "audio/x-wav" : path.endsWith(".html") ? "text/html" : "text/xml";
    }
    else {
      status = 404;
      type = "text/html";
      body = "<html><body>Not found</body></html>".getBytes(StandardCharsets.UTF_8);
    }
    exchange.getResponseHeaders().set("Content-Type", type);
    final CountDownLatch hold = holds.get(path);
    // A held answer is streamed in chunks, as a slow server sends it.
    exchange.sendResponseHeaders(status, (hold != null) ? 0 : body.length);
    try (OutputStream out = exchange.getResponseBody()) {
      if (hold != null) {
        // At most the first 100 bytes go before the wait; a 60-byte body is sent whole and the
        // later write is of 0 bytes.
        out.write(body, 0, Math.min(100, body.length));
        out.flush();
        try {
          hold.await();
        }
        catch (final InterruptedException e) {
          // The interrupt flag is restored and the rest of the body is still sent.
          Thread.currentThread().interrupt();
        }
        out.write(body, Math.min(100, body.length), body.length - Math.min(100, body.length));
      }
      else {
        out.write(body);
      }
    }
    catch (final IOException e) {
      // the client went away
    }
  }

  @Override
  public void close() {
    // Releasing first lets held handlers finish their answers; stop(0) then closes without
    // waiting.
    release();
    server.stop(0);
  }

}
