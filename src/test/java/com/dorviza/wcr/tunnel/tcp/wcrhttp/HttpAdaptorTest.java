/*
 * Runs HttpAdaptor against the HTTP server from TunnelServletStandIn.start on a free loopback
 * port, for user demo with password secret. One test goes through auth, init, data and close.
 * Another shows that a wrong password makes auth give false. The last shows that data before auth
 * throws IllegalStateException.
 */
package com.dorviza.wcr.tunnel.tcp.wcrhttp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.nio.charset.StandardCharsets;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class HttpAdaptorTest {
  private static HttpServer server;
  private static String location;

  @BeforeClass
  public static void startServer() throws Exception {
    // Port 0 lets the system pick a free port, which the next line reads back to build the URL.
    server = TunnelServletStandIn.start(0, "demo", "secret");
    location = "http://localhost:" + server.getAddress().getPort() + "/wcr";
  }

  @AfterClass
  public static void stopServer() {
    server.stop(0);
  }

  @Test
  public void tunnelEchoesData() throws Exception {
    final HttpAdaptor adaptor = new HttpAdaptor(location, "demo", "secret");
    // auth comes first, then init, then data, in the order the adaptor is expected to be used.
    assertTrue(adaptor.auth());
    assertTrue(adaptor.init());
    final byte[] payload = "hello".getBytes(StandardCharsets.UTF_8);
    // The server answers a data request with the data it was sent, so the payload must come back
    // unchanged.
    assertArrayEquals(payload, adaptor.data(new HttpProtocol.Data(0L, 0L, 1024, payload)).payload);
    adaptor.close();
  }

  @Test
  public void wrongPasswordIsRefused() {
    final HttpAdaptor adaptor = new HttpAdaptor(location, "demo", "wrong");
    assertFalse(adaptor.auth());
    // After a refused auth, only closeResources is called.
    adaptor.closeResources();
  }

  @Test(expected = IllegalStateException.class)
  public void dataBeforeAuthIsRefused() throws Exception {
    new HttpAdaptor(location, "demo", "secret").data(new HttpProtocol.Data(0L, 0L, 1024, new byte[] {1}));
  }
}
