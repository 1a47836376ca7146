package com.soltebex.util.signing;

/**
 * Turns a constant given as hexadecimal characters, such as a fixed IV, into its bytes.
 */
public class ConstantDecoder {

  private ConstantDecoder() {
  }

  /**
   * Decodes two hexadecimal characters per byte.
   *
   * @param hex An even number of hexadecimal characters.
   * @return The bytes they stand for.
   */
  public static byte[] decode(String hex) {
    if (hex.length() % 2 != 0) {
      throw new IllegalArgumentException("Odd number of hex characters");
    }
    byte[] out = new byte[hex.length() / 2];
    for (int i = 0; i < out.length; i++) {
      int high = Character.digit(hex.charAt(2 * i), 16);
      int low = Character.digit(hex.charAt(2 * i + 1), 16);
      if (high < 0 || low < 0) {
        throw new IllegalArgumentException("Not a hex character at " + (2 * i));
      }
      out[i] = (byte) ((high << 4) | low);
    }
    return out;
  }
}
