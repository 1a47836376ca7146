package com.soltebex.util.signing;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.util.Base64;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Test;

public class RequestSignerTest {
  private static final byte[] IV = ConstantDecoder.decode("386E3AC0000C0A080123456789ABCDEF");

  private final SecretKeySpec mEncKey = new SecretKeySpec("encryption-key-0123".getBytes(), "HmacSHA1");
  private final SecretKeySpec mMacKey = new SecretKeySpec("integrity-key-4567".getBytes(), "HmacSHA1");

  private RequestSigner.TimestampedSigner newSigner() throws Exception {
    return new RequestSigner.TimestampedSigner(new RequestSigner.SecretKeyPair(mEncKey, mMacKey));
  }

  private static int truncatedMac(SecretKeySpec key, byte[] payload, byte[] iv) throws Exception {
    Mac mac = Mac.getInstance("HmacSHA1");
    mac.init(key);
    mac.update(payload);
    mac.update(iv);
    return ByteBuffer.wrap(mac.doFinal()).getInt();
  }

  /** What a receiver checks: clear IV, masked payload that unmasks, and the stored MAC. */
  private void checkBlock(byte[] block, byte[] payload) throws Exception {
    assertEquals(16 + payload.length + 4, block.length);
    assertArrayEquals(IV, Arrays.copyOfRange(block, 0, 16));
    byte[] masked = Arrays.copyOfRange(block, 16, 16 + payload.length);
    assertFalse(Arrays.equals(payload, masked));

    // The key stream depends on the IV alone, so masking again gives the payload back.
    byte[] unmasked = newSigner().signPayload(block);
    assertArrayEquals(payload, Arrays.copyOfRange(unmasked, 16, 16 + payload.length));

    int stored = ByteBuffer.wrap(block).getInt(block.length - 4);
    assertEquals(truncatedMac(mMacKey, payload, IV), stored);
  }

  @Test
  public void encodeStringSignsAndMasksOverSeveralKeyStreamBlocks() throws Exception {
    // 43 bytes: two whole 20-byte key stream blocks and a partial one.
    String message = "pseudo=alice&session=42&ts=1500000000&end=1";
    byte[] block = Base64.decode(newSigner().encodeString(message), Base64.DEFAULT);
    checkBlock(block, message.getBytes(StandardCharsets.UTF_8));
  }

  @Test
  public void encodeSecondsStoresMicroseconds() throws Exception {
    byte[] block = Base64.decode(newSigner().encodeSeconds(1.5), Base64.DEFAULT);
    checkBlock(block, ByteBuffer.allocate(8).putLong(1500000L).array());
  }
}
