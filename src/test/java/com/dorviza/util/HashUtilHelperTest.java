/*
 * Round-trips bytes and longs through HashUtilHelper's hex and byte conversions.
 */
package com.dorviza.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class HashUtilHelperTest {

  @Test
  public void hexAndLongRoundTrips() {
    byte[] bytes = {0x01, (byte) 0xAB, 0x7F};
    // Two uppercase digits per byte, with the leading zero of 0x01 kept.
    assertEquals("01AB7F", HashUtilHelper.bin2Hex(bytes));
    assertArrayEquals(bytes, HashUtilHelper.hex2Bin("01AB7F"));

    long value = 0x0102030405060708L;
    // Sixteen digits, most significant byte first.
    assertEquals("0102030405060708", HashUtilHelper.long2hex(value));
    assertEquals(value, HashUtilHelper.hex2long("0102030405060708"));
    // -2 has all its high bits set, so this round trip checks that the sign survives.
    assertEquals(-2L, HashUtilHelper.bytes2long(HashUtilHelper.long2bytes(-2L)));
  }

  @Test(expected = IllegalArgumentException.class)
  public void bytes2longRefusesMoreThan8Bytes() {
    // Nine bytes do not fit into a long's eight.
    HashUtilHelper.bytes2long(new byte[9]);
  }
}
