/*
 * Converts between byte arrays, hex strings and longs. A long maps to 8 big-endian bytes, the
 * ByteBuffer default, so long2hex(1L) gives 0000000000000001. hex2long accepts only strings that
 * decode to exactly 8 bytes, which means 16 hex digits.
 */
package com.dorviza.util;

import java.nio.ByteBuffer;

import javax.xml.bind.annotation.adapters.HexBinaryAdapter;

public class HashUtilHelper {

  private static final HexBinaryAdapter hexBin = new HexBinaryAdapter();

  public static String bin2Hex(final byte[] in) {
    return hexBin.marshal(in);
  }

  public static byte[] hex2Bin(final String in) {
    return hexBin.unmarshal(in);
  }

  public static byte[] long2bytes(long in) {
    final ByteBuffer buf = ByteBuffer.allocate(Long.BYTES);
    buf.putLong(in);
    return buf.array();
  }

  public static String long2hex(long in) {
    return bin2Hex(long2bytes(in));
  }

  public static long hex2long(String hex) {
    return bytes2long(hex2Bin(hex));
  }

  public static long bytes2long(final byte[] bytes) {
    if (bytes.length != Long.BYTES) {
      throw new IllegalArgumentException("Needs to be exactly " + Long.BYTES + " bytes.");
    }
    return ByteBuffer.wrap(bytes).getLong();
  }

}
