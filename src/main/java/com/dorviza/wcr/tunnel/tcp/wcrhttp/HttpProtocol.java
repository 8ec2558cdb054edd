/*
 * Serializes the two messages of the http tunnel over a pluggable reader and writer. A Challenge
 * goes out as four text headers (hex id, version, max content length, max send window) with the
 * raw challenge bytes as its body. A Data frame goes out as a single body: a fresh 16-byte IV
 * followed by the AES/CBC ciphertext of sequence, acknowledged, window and payload. Every read and
 * write closes its ProtoReader or ProtoWriter in a finally, so each exchange carries exactly one
 * message. Body reads are capped, so an oversized body fails instead of being buffered in full.
 */
package com.dorviza.wcr.tunnel.tcp.wcrhttp;

import com.dorviza.util.HashUtilHelper;
import com.dorviza.util.ThreadLocalResources;
import com.dorviza.util.actors.ID;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;

/**
 *
 * Wire format of the http tunnel: a challenge in headers + body, data encrypted under the session key.
 *
 */
final class HttpProtocol {
  interface ProtoReader {
    String readHeader(String key);
    int readBody(byte[] b, int off, int len) throws IOException;
    void close();
  }

  interface ProtoWriter {
    void writeHeader(String key, String value);
    void writeBody(byte[] b) throws IOException;
    void close();
  }

  static final int MAX_CONTENT_LENGTH = 64 * 1024;
  /**
   * The send window is 4 × 65536 = 262144 bytes, four full bodies.
   */
  static final int MAX_SEND_WINDOW = 4 * MAX_CONTENT_LENGTH;

  private static final String CIPHER = "AES/CBC/PKCS5Padding";
  private static final int IV_LENGTH = 16;
  /**
   * The header is 8 + 8 + 4 = 20 bytes. The overhead is therefore 16 + 20 + 16 = 52 bytes, and
   * readData accepts encrypted bodies of up to 65536 + 52 = 65588 bytes.
   */
  private static final int DATA_HEADER_LENGTH = Long.BYTES + Long.BYTES + Integer.BYTES; //sequence, acknowledged, window
  /** iv + data header + at most 1 block of padding */
  private static final int OVERHEAD = IV_LENGTH + DATA_HEADER_LENGTH + 16;

  static final class Challenge {
    final ID id;
    final long version;
    final int maxContentLength;
    final int maxSendWindow;
    final byte[] challenge;

    Challenge(final ID id, final long version, final int maxContentLength, final int maxSendWindow, final byte[] challenge) {
      this.id = id;
      this.version = version;
      this.maxContentLength = maxContentLength;
      this.maxSendWindow = maxSendWindow;
      this.challenge = challenge;
    }
  }

  static final class Data {
    final long sequence;
    final long acknowledged;
    final int window;
    /** may be null when sending, is never null when read (empty instead) */
    final byte[] payload;

    Data(final long sequence, final long acknowledged, final int window, final byte[] payload) {
      this.sequence = sequence;
      this.acknowledged = acknowledged;
      this.window = window;
      this.payload = payload;
    }
  }

  static void writeChallenge(final ProtoWriter w, final Challenge c) throws IOException {
    try {
      // The id is sent as hex text because header values are strings; readChallenge reverses this
      // with hex2Bin.
      w.writeHeader("id", HashUtilHelper.bin2Hex(c.id.toFrameBytes()));
      w.writeHeader("version", Long.toString(c.version));
      w.writeHeader("maxcl", Integer.toString(c.maxContentLength));
      w.writeHeader("maxwin", Integer.toString(c.maxSendWindow));
      w.writeBody(c.challenge);
    } finally {
      // The writer is closed even when a header or the body fails, so the response is always
      // ended.
      w.close();
    }
  }

  static Challenge readChallenge(final ProtoReader r) throws IOException {
    try {
      // The arguments are evaluated left to right, so headers are read before the body. A
      // non-numeric version, maxcl or maxwin header throws NumberFormatException, which is not
      // wrapped here, but the finally still closes the reader.
      return new Challenge(new ID(HashUtilHelper.hex2Bin(r.readHeader("id"))),
                           Long.parseLong(r.readHeader("version")),
                           Integer.parseInt(r.readHeader("maxcl")),
                           Integer.parseInt(r.readHeader("maxwin")),
                           readBody(r, MAX_CONTENT_LENGTH));
    } finally {
      r.close();
    }
  }

  static void writeData(final Key key, final ProtoWriter w, final Data d) throws IOException {
    try {
      // A null payload becomes an empty array, so the 20-byte header is always written and the
      // plaintext is never empty.
      final byte[] payload = d.payload == null ? new byte[0] : d.payload;
      final byte[] plain = ByteBuffer.allocate(DATA_HEADER_LENGTH + payload.length)
                                     .putLong(d.sequence).putLong(d.acknowledged).putInt(d.window).put(payload)
                                     .array();
      final byte[] iv = new byte[IV_LENGTH];
      // A new random IV for every frame makes identical frames encrypt differently. The IV travels
      // in the clear ahead of the ciphertext because CBC decryption needs it.
      ThreadLocalResources.getLocalSecureRandom().nextBytes(iv);
      final Cipher cipher = Cipher.getInstance(CIPHER);
      cipher.init(Cipher.ENCRYPT_MODE, key, new IvParameterSpec(iv));
      // PKCS5 padding rounds up to the next 16 bytes. A 5-byte payload gives a 25-byte plaintext,
      // a 32-byte ciphertext and a 48-byte body.
      final byte[] encrypted = cipher.doFinal(plain);
      w.writeBody(ByteBuffer.allocate(IV_LENGTH + encrypted.length).put(iv).put(encrypted).array());
    } catch (final GeneralSecurityException e) {
      // Cipher errors, such as a key whose length AES does not accept, reach callers as
      // IOException, the only checked exception of this method.
      throw new IOException(e);
    } finally {
      w.close();
    }
  }

  static Data readData(final Key key, final ProtoReader r) throws IOException {
    try {
      final byte[] body = readBody(r, MAX_CONTENT_LENGTH + OVERHEAD);
      final Cipher cipher = Cipher.getInstance(CIPHER);
      // The IV is taken from the first 16 body bytes. A body shorter than that makes
      // IvParameterSpec throw IllegalArgumentException, which the RuntimeException branch below
      // wraps.
      cipher.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(body, 0, IV_LENGTH));
      // doFinal strips the padding. With the wrong key the padding check usually fails with
      // BadPaddingException.
      final ByteBuffer plain = ByteBuffer.wrap(cipher.doFinal(body, IV_LENGTH, body.length - IV_LENGTH));
      final long sequence = plain.getLong();
      final long acknowledged = plain.getLong();
      final int window = plain.getInt();
      // Everything after the 20-byte header is the payload, so an empty frame reads back as an
      // empty array, never null. A plaintext shorter than 20 bytes makes getLong or getInt throw
      // BufferUnderflowException, which is wrapped as IOException.
      final byte[] payload = new byte[plain.remaining()];
      plain.get(payload);
      return new Data(sequence, acknowledged, window, payload);
    } catch (final GeneralSecurityException | RuntimeException e) { //e.g. wrong key or a too short body
      throw new IOException(e);
    } finally {
      r.close();
    }
  }

  /** reads the whole body, refusing one of more than limit bytes */
  private static byte[] readBody(final ProtoReader r, final int limit) throws IOException {
    // The buffer holds one byte more than the limit. Filling it proves the body is too large
    // without reading the rest of it.
    final byte[] buf = new byte[limit + 1];
    int length = 0;
    int n;
    // The loop stops at end of stream or when the buffer is full, whichever comes first.
    while (length < buf.length && (n = r.readBody(buf, length, buf.length - length)) != -1)
      length += n;
    // For example, with limit 65536, receiving 65537 bytes makes length exceed the limit, and the
    // body is refused.
    if (length > limit) throw new IOException("body larger than " + limit + " bytes");
    // The result is trimmed to the bytes actually read, so a short body yields a short array.
    return Arrays.copyOf(buf, length);
  }

  private HttpProtocol() {
  }
}
