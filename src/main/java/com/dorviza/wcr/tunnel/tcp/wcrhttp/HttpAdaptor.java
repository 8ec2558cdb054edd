/*
 * Client side of one HTTP tunnel session with the servlet httptunnel.wcr under the given WCR
 * location. auth() sends a hello GET, reads the challenge into id and limits, gets the answer and
 * key from S2, and posts the answer. init(), data() and close() then send POSTs whose bodies
 * HttpProtocol.writeData encodes with that key, and data() decodes replies with
 * HttpProtocol.readData. HCWriter and HCReader adapt HttpClient requests and responses to
 * HttpProtocol's writer and reader.
 */
package com.dorviza.wcr.tunnel.tcp.wcrhttp;

import com.dorviza.util.HashUtilHelper;
import com.dorviza.util.actors.HasId;
import com.dorviza.util.actors.ID;
import com.dorviza.util.LogMgrHelper;
import com.dorviza.wcr.tunnel.tcp.impl.Protocol;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.Key;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

/**
 *
 * Container for data needed by http tunneling servlet for 1 connection.
 * When created, it is not autenticated, auth() must be called before this object can start being used.
 *
 */
class HttpAdaptor implements HasId, Cloneable {
  private static final Logger log = LogMgrHelper.getLogger(HttpAdaptor.class);

  /**
   * The entity stream is opened in the constructor and stays open until close(), so whoever
   * creates a reader must close it.
   */
  private static final class HCReader implements HttpProtocol.ProtoReader {
    final HttpResponse response;
    final InputStream in;

    private HCReader(HttpResponse response) throws IllegalStateException, IOException {
      this.response = response;
      in = response.getEntity().getContent(); //we'll consume it when we close the reader
    }

    @Override
    public String readHeader(final String key) {
      return response.getFirstHeader(key).getValue();
    }

    @Override
    public int readBody(byte[] b, int off, int len) throws IOException {
      return in.read(b, off, len);
    }

    @Override
    public void close() {
      try{
        in.close();
      } catch (final IOException e) {
        log.log(Level.SEVERE, "issue when consumig entity", e);
      }
    }
  }

  /**
   * Headers written become request headers, and each writeBody replaces the entity, so only the
   * last body written is sent.
   */
  private static final class HCWriter implements HttpProtocol.ProtoWriter {
    HttpPost post;

    public HCWriter(HttpPost post) {
      this.post = post;
    }

    @Override
    public void writeHeader(String key, String value) {
      post.setHeader(key, value);
    }

    @Override
    public void writeBody(byte[] b) throws IOException {
      post.setEntity(new ByteArrayEntity(b));
    }

    @Override
    public void close() {
      //all we needed to do is set the post, so no streams to write to
    }
  }

  /*
   * Used fields
   */

  private final String tunnellingServlet;
  private final String username;
  private final String passMD5Base64;

  /*
   * state variables
   */

  private volatile ID id = null;
  private volatile Key key = null;
  /**
   * Both limits start at this client's own maxima; auth() lowers them to what the server also
   * accepts.
   */
  private volatile int maxContentLength = HttpProtocol.MAX_CONTENT_LENGTH; //initialize extra safe
  private volatile int maxSendWindow = HttpProtocol.MAX_SEND_WINDOW; //initialize extra safe

  /*
   * constructor + helpers
   */

  private final HttpClient hc = new DefaultHttpClient();

  /**
   *
   * Create a Utility object to create an http adaptor for 1 connection.
   * The Adaptor must still be autenticated by {@link #auth()} before it can be used for creating further connections.
   * @param wcrLocation location of the WCR server, in form &lt;proto&gt;://&lt;host&gt;[:&lt;port&gt;]/&lt;servlet path&gt;
   * @param username username to authenticate for
   * @param password password corresponding to {@link #username}
   */
  public HttpAdaptor(final String wcrLocation, final String username, final String password) {
    this.username = username;
    this.passMD5Base64 = S2.passwordMD5Base64Str(password);
    this.tunnellingServlet = wcrLocation + (wcrLocation.endsWith("/") ? "" : "/") +"httptunnel.wcr";
    log.finest("created " + username);
  }

  /** constructor for clone */
  private HttpAdaptor(final String tunnellingServlet, final String username, final String passMD5Base64,
                      final ID id, final Key key, int maxContentLength, int maxSendWindow) {
    this.tunnellingServlet = tunnellingServlet;
    this.username = username;
    this.passMD5Base64 = passMD5Base64;
    this.id = id;
    this.key = key;
    this.maxContentLength = maxContentLength;
    this.maxSendWindow = maxSendWindow;
  }

  private String buildURL(final String cmd) {
    try {
      String out = tunnellingServlet + "?cmd=" + URLEncoder.encode(cmd, "UTF-8");
      // The id is added as hex of its frame bytes, as in ?cmd=data&id=0A1B; requests made while id
      // is null, such as a first hello, carry only cmd.
      if (id != null) //id is known once the challenge has been read

        out += "&id=" + HashUtilHelper.bin2Hex(id.toFrameBytes());

      return out;
    } catch (final UnsupportedEncodingException e) {
      //UTF-8 is always supported
      log.log(Level.SEVERE, "Will throw runtime exception because", e);
      throw new IllegalStateException(e);
    }
  }

  /**
   * Encodes data with key and writes it into the post's headers and entity; nothing is sent here.
   */
  private void constructPostDataPost(final HttpPost post, final HttpProtocol.Data data, final Key key) throws IOException {
    HttpProtocol.writeData(key, new HCWriter(post), data);
  }

  /*
   * Public api
   */

  public boolean auth() {
    try {
      //say hello
      final HttpGet helloReq =
        new HttpGet(buildURL("hello")
                    + "&user=" + URLEncoder.encode(username, "UTF-8")
                    + "&httpv=" + 1L
                    + "&httpminv=" + 1L
                    + "&tunnelv=" + Protocol.myProtocolVersion()
                    + "&tunnelminv=" + Protocol.minSupportedProtocolVersion()
                    + "&maxcl=" + HttpProtocol.MAX_CONTENT_LENGTH
                    + "&maxwin=" + HttpProtocol.MAX_SEND_WINDOW);

      // On a non-OK hello the entity is still consumed so the connection is released before
      // returning false.
      final HttpResponse helloResp = hc.execute(helloReq);
      if (helloResp.getStatusLine().getStatusCode() != HttpStatus.SC_OK)
      {
        log.log (Level.WARNING, helloResp.getStatusLine().toString());
        EntityUtils.consume(helloResp.getEntity());
        return false;
      }

      //read challenge
      final HttpProtocol.Challenge challenge = HttpProtocol.readChallenge(new HCReader(helloResp));
      // id is stored before the version check, so every later URL, including one built by close(),
      // carries it.
      id = challenge.id;

      /* compatibility check */
      if (challenge.version != 1L) {
        log.log(Level.WARNING, "in compatible version: " + challenge.version);
        // On a first auth key is still null here, so close() sends no close request; it only
        // clears id and shuts down this adaptor's connection manager.
        close();
        return false;
      }

      // Takes the smaller of each limit; a local maximum of 64 KB and a server value of 32 KB
      // gives 32 KB.
      this.maxContentLength = Math.min(HttpProtocol.MAX_CONTENT_LENGTH, challenge.maxContentLength);
      this.maxSendWindow = Math.min(HttpProtocol.MAX_SEND_WINDOW, challenge.maxSendWindow);

      final byte[] answer = S2.computeAnswer(username, passMD5Base64, challenge.challenge);
      // key is set before the server accepts the answer, so after a rejected auth both id and key
      // stay non-null.
      key = S2.computeKey(username, passMD5Base64, challenge.challenge, answer);

      final HttpPost authReq = new HttpPost(buildURL("auth"));
      // The answer goes as the raw POST body, not through HttpProtocol.writeData.
      authReq.setEntity(new ByteArrayEntity(answer));

      final HttpResponse authResp = hc.execute(authReq);
      final boolean result = authResp.getStatusLine().getStatusCode() == HttpStatus.SC_OK;
      if (!result)
        log.log(Level.WARNING, authResp.getStatusLine().toString());
      EntityUtils.consume(authResp.getEntity());
      return result;
    } catch (final Exception e) {
      // Any failure, network or protocol, is logged and reported as false rather than thrown.
      log.log(Level.SEVERE, "issue when authenticating " + username + "." + id, e);
      return false;
    }
  }

  /**
   * Sends a close command only when authenticated. It then clears the session and shuts down the
   * client whether or not that request succeeded, and the client is not recreated afterwards.
   */
  public void close() {
    if (id != null && key != null) {
      final HttpPost post = new HttpPost(buildURL("close"));

      try {
        constructPostDataPost(post, new HttpProtocol.Data(0L, 0L, -1, null), key);
        EntityUtils.consume(hc.execute(post).getEntity());
      } catch (final IOException e) {
        log.log(Level.WARNING, "issue when closing", e);
      }
    }

    id = null;
    key = null;
    closeResources();
  }

  public boolean init() {
    // Returns false without contacting the server unless both id and key are set.
    if (id != null && key != null) {
      final HttpPost post = new HttpPost(buildURL("init"));
      try {
        constructPostDataPost(post, new HttpProtocol.Data(-1L, -1L, 0, null), key);
        final HttpResponse response = hc.execute(post);
        EntityUtils.consume(response.getEntity());

        if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
          log.log(Level.WARNING, "failed to init: " + response.getStatusLine());
          return false;
        } else {
          return true;
        }
      } catch (IOException e) {
        log.log (Level.WARNING, "issue when initing", e);
        return false;
      }
    }
    return false; //not inited but neither exceptioned
  }

  public HttpProtocol.Data data(final HttpProtocol.Data data) throws IOException {
    // Unlike init(), an unauthenticated call throws instead of returning false.
    if (id == null || key == null) throw new IllegalStateException("adapt is not authenticated");
    final HttpPost post = new HttpPost(buildURL("data"));
    constructPostDataPost(post, data, key);
    final HttpResponse response = hc.execute(post);

    if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
      final HCReader hcr = new HCReader(response);
      // On OK the reply is decoded with the same key. Any other status consumes the entity and
      // becomes an IOException carrying the status line.
      return HttpProtocol.readData(key, hcr);
    } else {
      EntityUtils.consume(response.getEntity());
      throw new IOException(response.getStatusLine().toString());
    }
  }

  /**
   * Called from both close() and finalize(), so it can run more than once for one adaptor.
   */
  public void closeResources() {
    log.finest("will close resources " + username + "." + id);
    hc.getConnectionManager().shutdown();
    log.finest("resources closed " + username + "." + id);
  }

  @Override
  protected void finalize() throws Throwable {
    closeResources();
    super.finalize();
  }

  @Override
  public ID id() {
    return id;
  }

  /**
   * The copy shares id, key and limits but gets its own HttpClient from the field initializer, so
   * shutting one down leaves the other's connections alone.
   */
  @Override
  public HttpAdaptor clone() {
    return new HttpAdaptor(tunnellingServlet, username, passMD5Base64, id, key, maxContentLength, maxSendWindow);
  }

  public int getMaxContentLength() {
    return maxContentLength;
  }

  public int getMaxSendWindow() {
    return maxSendWindow;
  }
}
