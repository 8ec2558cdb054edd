/*
 * Command-line client for the http tunnel. It builds an HttpAdaptor from the location, user and
 * password arguments. If authentication is refused it exits with status 1; otherwise it calls
 * init, sends each of two UTF-8 texts as one Data frame, prints the payload that comes back, and
 * closes. The calls run in the order auth, init, data, close.
 */
package com.dorviza.wcr.tunnel.tcp.wcrhttp;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 *
 * Usage: TunnelClientExample &lt;wcr location&gt; &lt;user&gt; &lt;password&gt;, e.g. http://localhost:8642/wcr demo secret.
 * Authenticates, opens the tunnel, sends two payloads and prints what comes back.
 *
 */
public final class TunnelClientExample {
  public static void main(final String[] args) throws IOException {
    final HttpAdaptor adaptor = new HttpAdaptor(args[0], args[1], args[2]);
    if (!adaptor.auth()) {
      System.out.println("authentication of " + args[1] + " was refused");
      System.exit(1);
    }
    adaptor.init();
    long sequence = 0L;
    for (final String text : new String[] {"hello", "tunnel"}) {
      final byte[] payload = text.getBytes(StandardCharsets.UTF_8);
      // Each frame carries the running byte sequence, an acknowledged value of 0 and the adaptor's
      // maximum send window as the advertised window.
      final HttpProtocol.Data back = adaptor.data(new HttpProtocol.Data(sequence, 0L, adaptor.getMaxSendWindow(), payload));
      System.out.println("sent " + text + ", got back " + new String(back.payload, StandardCharsets.UTF_8));
      // The next sequence number is the previous one plus the bytes just sent: "hello" goes out at
      // sequence 0 and "tunnel" at 5.
      sequence += payload.length;
    }
    adaptor.close();
  }
}
