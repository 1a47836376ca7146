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
    byte[] iv = Arrays.copyOfRange(block, 0, 16);
    byte[] masked = Arrays.copyOfRange(block, 16, 16 + payload.length);
    assertFalse(Arrays.equals(payload, masked));

    // The key stream depends on the IV alone, so masking again gives the payload back.
    byte[] unmasked = newSigner().signPayload(block);
    assertArrayEquals(payload, Arrays.copyOfRange(unmasked, 16, 16 + payload.length));

    int stored = ByteBuffer.wrap(block).getInt(block.length - 4);
    assertEquals(truncatedMac(mMacKey, payload, iv), stored);
  }

  @Test
  public void encodeStringSignsAndMasksOverSeveralKeyStreamBlocks() throws Exception {
    // 43 bytes: two whole 20-byte key stream blocks and a partial one.
    String message = "pseudo=alice&session=42&ts=1500000000&end=1";
    byte[] block = Base64.decode(newSigner().encodeString(message), Base64.DEFAULT);
    checkBlock(block, message.getBytes(StandardCharsets.UTF_8));

    // The same message again goes under another IV, so neither the IV nor the mask repeats.
    byte[] again = Base64.decode(newSigner().encodeString(message), Base64.DEFAULT);
    assertFalse(Arrays.equals(Arrays.copyOfRange(block, 0, 16), Arrays.copyOfRange(again, 0, 16)));
    assertFalse(Arrays.equals(Arrays.copyOfRange(block, 16, 59), Arrays.copyOfRange(again, 16, 59)));

    // 16 000 bytes take 800 key stream blocks, so the counter grows past three bytes.
    char[] longMessage = new char[16000];
    Arrays.fill(longMessage, 'x');
    String big = new String(longMessage);
    checkBlock(Base64.decode(newSigner().encodeString(big), Base64.DEFAULT), big.getBytes(StandardCharsets.UTF_8));
  }

  @Test
  public void encodeSecondsStoresMicroseconds() throws Exception {
    byte[] block = Base64.decode(newSigner().encodeSeconds(1.5), Base64.DEFAULT);
    checkBlock(block, ByteBuffer.allocate(8).putLong(1500000L).array());
  }
}
