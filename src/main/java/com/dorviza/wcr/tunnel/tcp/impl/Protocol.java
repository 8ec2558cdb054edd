/*
 * Holds two fixed version numbers: the one this side reports and the oldest one it accepts. Both
 * are 1.
 */
package com.dorviza.wcr.tunnel.tcp.impl;

/**
 * Versions of the tunnel protocol that this side speaks.
 */
public final class Protocol {
  private static final long VERSION = 1L;
  private static final long MIN_SUPPORTED_VERSION = 1L;

  public static long myProtocolVersion() {
    return VERSION;
  }

  public static long minSupportedProtocolVersion() {
    return MIN_SUPPORTED_VERSION;
  }

  private Protocol() {
  }
}
