/*
 * Immutable byte-array identifier. The array is copied on the way in and on every read, so no
 * caller can change the stored bytes, and it prints as hex.
 */
package com.dorviza.util.actors;

import com.dorviza.util.HashUtilHelper;

/**
 * An identifier, sent on the wire as its frame bytes.
 */
public final class ID {
  private final byte[] frame;

  public ID(final byte[] frame) {
    this.frame = frame.clone();
  }

  public byte[] toFrameBytes() {
    return frame.clone();
  }

  @Override
  public String toString() {
    return HashUtilHelper.bin2Hex(frame);
  }
}
