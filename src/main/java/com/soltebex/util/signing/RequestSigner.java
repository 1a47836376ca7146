package com.soltebex.util.signing;

import android.util.Base64;

import java.nio.ByteBuffer;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.concurrent.ThreadLocalRandom;

import javax.crypto.Mac;
import javax.crypto.SecretKey;
import javax.crypto.ShortBufferException;
import javax.inject.Inject;

/**
 * Creates a signed, XOR-masked payload blob from the raw ingested payload blob.
 */
public class RequestSigner {
  /*
   * Sizes, in bytes, used by the blob layout.
   */
  private static final int MAC_SIZE = 20;  // HmacSHA1 output length.
  private static final int KEY_SIZE = MAC_SIZE;
  private static final int INT_SIZE = 4;
  private static final int LONG_SIZE = 8;
  private static final int BLOCK_SIZE = 16;  // IV length.

  private final SecretKeyPair keys;  // Key used for HMACing and encryption.

  /**
   * Creates a {@link RequestSigner} with the given secret key.
   */
  public RequestSigner(SecretKeyPair keys) {
    this.keys = keys;
  }

  /**
   * Pair of HmacSHA1 keys used for masking and signing.
   */
  public static class SecretKeyPair {
    private final SecretKey encKey;  // Key used to derive the XOR key stream.
    private final SecretKey macKey;  // Key used for HMACing.

    /**
     * Creates a {@link SecretKeyPair} with the given encryption and mac key.
     *
     * @param encKey Key used for the XOR key stream.
     * @param macKey Key used for HMAC.
     * @throws InvalidKeyException Indicates a problem with the input keys.
     */
    public SecretKeyPair(SecretKey encKey, SecretKey macKey)
        throws InvalidKeyException {
      this.encKey = encKey;
      this.macKey = macKey;

      // Sanity check to make sure the keys are valid for HmacSHA1.
      Mac mac = createHmac();
      mac.init(encKey);
      mac.reset();
      mac.init(macKey);
      mac.reset();
    }

    public SecretKey getEncKey() {
      return encKey;
    }

    public SecretKey getMacKey() {
      return macKey;
    }

    @Override
    public boolean equals(Object o) {
      if (o == this) {
        return true;
      }
      if (!(o instanceof SecretKeyPair)) {
        return false;
      }
      SecretKeyPair other = (SecretKeyPair) o;
      return encKey.equals(other.encKey) && macKey.equals(other.macKey);
    }

    @Override
    public int hashCode() {
      return encKey.hashCode() ^ macKey.hashCode();
    }
  }

  /**
   * Given the input, returns its Base64 encoded string.
   */
  protected String encodeBase64(byte[] input) {
    return (input == null) ? null : Base64.encodeToString(input, Base64.DEFAULT);
  }

  /**
   * Packs a millisecond timestamp into seconds in the high 32 bits and
   * microseconds in the low 32 bits.
   */
  private static long packTimestamp(long timestamp) {
    // The microseconds part is always < 1 000 000.
    return (timestamp / 1000L << 32) | ((timestamp % 1000L) * 1000L);
  }

  /**
   * Creates an HmacSHA1 instance to be used by this internal class.
   */
  private static Mac createHmac() {
    try {
      return Mac.getInstance("HmacSHA1");
    } catch (NoSuchAlgorithmException e) {
      throw new IllegalStateException(e);
    }
  }

  /**
   * Helper function to compute and truncate a MAC appropriate for
   * encoded objects.  This function assumes that the input contains the IV and
   * payload computed by the encoder.  The MAC is computed on that content.
   * @param signedData A representation of the object to be signed.
   * @return The truncated MAC.
   */
  private int computeTruncatedMac(byte[] signedData) {
    try {
      Mac mac = createHmac();
      mac.init(keys.getMacKey());
      mac.update(signedData,
          BLOCK_SIZE,  // Skip the IV.
          signedData.length - BLOCK_SIZE  // Up to the end of the buffer
          - INT_SIZE);  // Exclude the MAC length.
      // Now update the MAC with the IV.
      mac.update(signedData, 0, BLOCK_SIZE);
      return MacTruncator.truncate(mac.doFinal());
    } catch (InvalidKeyException e) {
      throw new IllegalStateException(e);
    }
  }

  /**
   * Helper function to create a new byte array for a message of the given length.
   *
   * @param length Length of the input.
   * @param seed optional seed to use rather than the current timestamp.  Up to 16 bytes are used
   * as the seed.  If the seed is not long enough, the remaining bytes are set to 0.
   * @return A new, zero-padded array for the computation.
   */
  protected byte[] newPaddedBlock(int length, byte[] seed) {
    byte[] signedData = new byte[length + BLOCK_SIZE + INT_SIZE];   // length of payload + IV + MAC

    // Generate some random bytes for the IV.  An appropriate IV contains
    // a timestamp. (sec | uSec | random).
    if (seed == null) {
      long timestamp = packTimestamp(System.currentTimeMillis());

      ByteBuffer iv = ByteBuffer.wrap(signedData);

      // Add timestamp and one long of pseudo-random bytes.
      iv.putLong(0, timestamp);
      iv.putLong(LONG_SIZE, ThreadLocalRandom.current().nextLong());
    } else {
      System.arraycopy(seed, 0, signedData, 0, Math.min(BLOCK_SIZE, seed.length));
    }

    return signedData;
  }

  /**
   * Computes an HMAC over the input, stores the truncated MAC at its end and
   * masks the payload.
   *
   * @param message A representation of the message to be signed.
   * @return An equivalent representation of the message signed.
   */
  public byte[] signMessage(byte[] message) {
    byte[] signedMessage = message.clone();  // Make a copy, so as not to affect the input.
    ByteBuffer buffer = ByteBuffer.wrap(signedMessage);

    // Generate the MAC.
    int truncatedMac = computeTruncatedMac(signedMessage);

    // Now append the truncated MAC to the end of the buffer.
    buffer.putInt(signedMessage.length - INT_SIZE, truncatedMac);

    // XOR the payload with the key stream.
    xorKeystream(signedMessage);

    return signedMessage;
  }

  /**
   * Computes an HMAC over the IV and payload, stores the truncated MAC at
   * its end and masks the payload.
   *
   * @param input The plaintext.
   * @return An equivalent representation of the message, signed and encrypted.
   */
  public byte[] signPayload(byte[] input) {
    byte[] clip = input.clone();  // Make a copy, so as not to affect the input.
    ByteBuffer buffer = ByteBuffer.wrap(clip);

    // Generate the MAC.
    int truncatedMac = computeTruncatedMac(clip);

    // Now append the truncated MAC to the end of the buffer.
    buffer.putInt(clip.length - INT_SIZE, truncatedMac);

    // XOR the payload with the key stream.
    xorKeystream(clip);

    return clip;
  }

  /**
   * Modifies the contents of the byte array with an encrypted stream.
   *
   * The array is expected to be in the form of
   * [16-byte IV][payload][4-byte truncated MAC]; only the payload is XOR'd.
   *
   * @param input A byte array.  On exit, the array will be modified to reflect the encrypted
   * content.
   */
  private void xorKeystream(byte[] input) {
    int totalBytesEncrypted = 0;
    int totalBytesToEncrypt = input.length - KEY_SIZE;  // Space for IV + MAC
    int encryptionBlocks = (totalBytesToEncrypt + KEY_SIZE - 1) / KEY_SIZE;

    Mac mac = createHmac();

    // Key stream block followed by the counter, which grows by one byte every 256 blocks.
    byte[] encKey = new byte[KEY_SIZE + 3 + encryptionBlocks / 256];
    int encKeyLen = 0;

    for (int index = 0; index < encryptionBlocks; index++) {
      int bytesForThisBlock = ((index * KEY_SIZE) + KEY_SIZE) > totalBytesToEncrypt
          ? totalBytesToEncrypt % KEY_SIZE  // Last, partial block.
          : KEY_SIZE;

      // Next key stream block: HMAC over the IV and the counter.
      try {
        mac.reset();
        mac.init(keys.getEncKey());
        mac.update(input, 0, BLOCK_SIZE);

        if (encKeyLen != 0) {
          // Mix in the counter.
          mac.update(encKey, KEY_SIZE, encKeyLen);
        }
        // Compute the resulting MAC.
        mac.doFinal(encKey, 0);
      } catch (ShortBufferException | InvalidKeyException e) {
        throw new IllegalStateException(e);
      }

      for (int count = 0; count < bytesForThisBlock; count++) {
        input[BLOCK_SIZE + totalBytesEncrypted] ^= encKey[count];
        totalBytesEncrypted++;
      }

      // Clear the key stream block.
      Arrays.fill(encKey, 0, KEY_SIZE, (byte) 0);

      if (encKeyLen != 0) {
        // Increment the last counter byte; when it wraps, the counter grows by one byte.
        if (++encKey[encKeyLen + KEY_SIZE - 1] == 0) {
          encKeyLen++;
        }
      } else {
        encKeyLen++;
      }
    }
  }

  /**
   * A signer that takes input of a seconds or a String.
   */
  public static class TimestampedSigner extends RequestSigner {
    /**
     * Creates a {@link TimestampedSigner} with the given secret key.
     */
    @Inject
    public TimestampedSigner(SecretKeyPair keys) {
      super(keys);
    }

    /**
     * Given a timestamp and encryption IV, generates and returns the Base64 encoded string.
     * The timestamp is placed right after the IV.
     */
    private String encodeTimestamp(long timestamp, byte[] encryptionIv) {
      return encodeBase64(buildTimestampBlock(timestamp, encryptionIv));
    }

    /**
     * Given the string and encryption IV, generates and returns a signed, encrypted payload.
     */
    private byte[] buildSignedBlock(String input, byte[] encryptionIv) {
      byte[] clip = newPaddedBlock(input.getBytes().length, encryptionIv);

      // copy the message into the block.
      System.arraycopy(input.getBytes(), 0, clip, BLOCK_SIZE, input.getBytes().length);
      // Sign and mask the block.
      return signPayload(clip);
    }

    /**
     * Given a timestamp, generate a zero-padded message of the appropriate length and sign it.
     */
    private byte[] buildTimestampBlock(long timestamp, byte[] encryptionIv) {
      byte[] clip = newPaddedBlock(LONG_SIZE, encryptionIv);

      ByteBuffer buffer = ByteBuffer.wrap(clip);
      buffer.putLong(BLOCK_SIZE, timestamp);

      // A message is signed and packed in the same way as a payload.
      return signMessage(clip);
    }

    /**
     * Encodes a quantity of seconds as microseconds, under a new IV from the current time.
     *
     * @param seconds quantity of seconds.
     * @return a base-64 encoded block.
     */
    public String encodeSeconds(double seconds) {
      // Convert the time to a number of microseconds
      long microseconds = (long) (seconds * 1E06);

      return encodeTimestamp(
    		  microseconds,                                // Quantity of microseconds.
    		  null);                                       // New IV for each block.
    }

    /**
     * Signs and masks the given string under a new IV from the current time.
     *
     * @param input The message.
     * @return a base-64 encoded block.
     */
    public String encodeString(String input) {
      return encodeBase64(buildSignedBlock(input, null));  // New IV for each block.
    }

  }
}
