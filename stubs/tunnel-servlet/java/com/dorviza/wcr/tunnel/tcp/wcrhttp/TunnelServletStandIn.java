// Stand-in for the tunnel servlet (which cannot be had here): a small working server for HttpAdaptor,
// whose far end of the tunnel echoes the data it gets.
package com.dorviza.wcr.tunnel.tcp.wcrhttp;

import com.dorviza.util.HashUtilHelper;
import com.dorviza.util.LogMgrHelper;
import com.dorviza.util.ThreadLocalResources;
import com.dorviza.util.actors.ID;
import com.dorviza.wcr.tunnel.tcp.impl.Protocol;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.Key;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 *
 * Usage: TunnelServletStandIn &lt;port&gt; &lt;user&gt; &lt;password&gt;; serves &lt;any path&gt;httptunnel.wcr on loopback.
 *
 */
public final class TunnelServletStandIn {
  private static final Logger log = LogMgrHelper.getLogger(TunnelServletStandIn.class);

  private record Hello(String user, byte[] challenge) {}

  private final String user;
  private final String passMD5Base64;
  /* no executor is set, so all exchanges are handled on the server's one thread */
  private final Map<String, Hello> hellos = new HashMap<>();
  private final Map<String, Key> keys = new HashMap<>();

  private TunnelServletStandIn(final String user, final String password) {
    this.user = user;
    this.passMD5Base64 = S2.passwordMD5Base64Str(password);
  }

  public static HttpServer start(final int port, final String user, final String password) throws IOException {
    final TunnelServletStandIn standIn = new TunnelServletStandIn(user, password);
    final HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
    server.createContext("/", standIn::handle);
    server.start();
    return server;
  }

  public static void main(final String[] args) throws IOException {
    final HttpServer server = start(Integer.parseInt(args[0]), args[1], args[2]);
    log.info("tunnel servlet stand-in listening on " + server.getAddress());
  }

  private void handle(final HttpExchange ex) throws IOException {
    try {
      final int status = ex.getRequestURI().getPath().endsWith("httptunnel.wcr") ? serve(ex, query(ex)) : 404;
      if (status != -1)
        ex.sendResponseHeaders(status, -1); //no body
    } catch (final Exception e) {
      log.log(Level.WARNING, "failed " + ex.getRequestURI(), e);
      ex.sendResponseHeaders(500, -1);
    } finally {
      ex.close();
    }
  }

  /** @return the status to answer, or -1 when the answer has been written */
  private int serve(final HttpExchange ex, final Map<String, String> q) throws IOException {
    final String id = q.get("id");
    switch (q.get("cmd")) {
      case "hello": {
        if (Long.parseLong(q.get("httpminv")) > 1L || Long.parseLong(q.get("httpv")) < 1L
            || Long.parseLong(q.get("tunnelminv")) > Protocol.myProtocolVersion()
            || Long.parseLong(q.get("tunnelv")) < Protocol.minSupportedProtocolVersion())
          return 400;
        final byte[] newId = new byte[16];
        final byte[] challenge = new byte[32];
        ThreadLocalResources.getLocalSecureRandom().nextBytes(newId);
        ThreadLocalResources.getLocalSecureRandom().nextBytes(challenge);
        hellos.put(HashUtilHelper.bin2Hex(newId), new Hello(q.get("user"), challenge));
        HttpProtocol.writeChallenge(writer(ex), new HttpProtocol.Challenge(new ID(newId), 1L,
          Math.min(HttpProtocol.MAX_CONTENT_LENGTH, Integer.parseInt(q.get("maxcl"))),
          Math.min(HttpProtocol.MAX_SEND_WINDOW, Integer.parseInt(q.get("maxwin"))), challenge));
        return -1;
      }
      case "auth": {
        final Hello hello = hellos.remove(id);
        final byte[] answer = ex.getRequestBody().readAllBytes();
        if (hello == null || !hello.user().equals(user)
            || !MessageDigest.isEqual(S2.computeAnswer(user, passMD5Base64, hello.challenge()), answer)) {
          log.log(Level.WARNING, "refused authentication of user " + (hello == null ? null : hello.user()));
          return 403;
        }
        keys.put(id, S2.computeKey(user, passMD5Base64, hello.challenge(), answer));
        return 200;
      }
      default: {
        final Key key = id == null ? null : keys.get(id);
        if (key == null)
          return 403;
        final HttpProtocol.Data data = HttpProtocol.readData(key, reader(ex));
        switch (q.get("cmd")) {
          case "init":
            return 200;
          case "data":
            HttpProtocol.writeData(key, writer(ex), data); //the far end echoes
            return -1;
          case "close":
            keys.remove(id);
            return 200;
          default:
            return 400;
        }
      }
    }
  }

  private static Map<String, String> query(final HttpExchange ex) {
    final Map<String, String> out = new HashMap<>();
    for (final String param : ex.getRequestURI().getRawQuery().split("&")) {
      final String[] kv = param.split("=", 2);
      out.put(kv[0], URLDecoder.decode(kv[1], StandardCharsets.UTF_8));
    }
    return out;
  }

  private static HttpProtocol.ProtoReader reader(final HttpExchange ex) {
    return new HttpProtocol.ProtoReader() {
      @Override
      public String readHeader(final String key) {
        return ex.getRequestHeaders().getFirst(key);
      }

      @Override
      public int readBody(byte[] b, int off, int len) throws IOException {
        return ex.getRequestBody().read(b, off, len);
      }

      @Override
      public void close() {
        //the exchange is closed once answered
      }
    };
  }

  private static HttpProtocol.ProtoWriter writer(final HttpExchange ex) {
    return new HttpProtocol.ProtoWriter() {
      @Override
      public void writeHeader(final String key, final String value) {
        ex.getResponseHeaders().set(key, value);
      }

      @Override
      public void writeBody(final byte[] b) throws IOException {
        ex.sendResponseHeaders(200, b.length);
        ex.getResponseBody().write(b);
      }

      @Override
      public void close() {
        //the exchange is closed once answered
      }
    };
  }
}
