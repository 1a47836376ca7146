package com.soltebex.util.signing;

import java.nio.ByteBuffer;

/**
 * Cuts a full HmacSHA1 MAC down to the int that a signed block stores in its last four bytes.
 */
public class MacTruncator {
  private static final int INT_SIZE = 4;

  private MacTruncator() {
  }

  /**
   * Returns the first four bytes of the MAC, read as a big-endian int.
   *
   * @param mac The full MAC.
   * @return The truncated MAC.
   */
  public static int truncate(byte[] mac) {
    return ByteBuffer.wrap(mac, 0, INT_SIZE).getInt();
  }
}
