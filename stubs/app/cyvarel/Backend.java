package app.cyvarel;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.function.LongSupplier;

/**
 * Stand-in for the ride backend (rides.example), which can't be had here. It serves the one call
 * the app makes, GET /api/r, from the ride last sent by POST /api/r (a ride object, or null), as
 * the service's other clients would set it. Start it with: java stubs/app/cyvarel/Backend.java PORT
 */
public class Backend {
  final HttpServer server;
  final LongSupplier clock;
  String ride = "null";
  long t;

  public Backend(int port, LongSupplier clock) throws IOException {
    this.clock = clock;
    server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
    server.createContext("/api/r", this::handle);
    server.start();
  }

  synchronized void handle(HttpExchange x) throws IOException {
    int code = 200;
    String out;
    if ("POST".equals(x.getRequestMethod())) {
      ride = new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).trim();
      t = clock.getAsLong();
      out = "{}";
    } else if ("GET".equals(x.getRequestMethod())) {
      out = "{\"ride\":" + ride + ",\"now\":" + clock.getAsLong() + ",\"t\":" + t + "}";
    } else { code = 405; out = "{}"; }
    byte[] b = out.getBytes(StandardCharsets.UTF_8);
    x.getResponseHeaders().set("Content-Type", "application/json");
    x.sendResponseHeaders(code, b.length);
    try (OutputStream o = x.getResponseBody()) { o.write(b); }
  }

  public void stop() { server.stop(0); }

  public static void main(String[] a) throws IOException {
    new Backend(Integer.parseInt(a[0]), System::currentTimeMillis);
    System.out.println("backend stand-in on http://localhost:" + a[0]);
  }
}
