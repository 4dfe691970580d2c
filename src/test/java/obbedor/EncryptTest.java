/*
 * Checks Server.encrypt against the decrypt written here. The output is expected to start with the
 * password's length as 8 hex digits of a little-endian int, followed by the hex of the AES cipher
 * text under the MD5 digest of the key. JobsTest reuses decrypt to check the pass that the client
 * sends.
 */
package obbedor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.security.MessageDigest;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Test;

public class EncryptTest {

    /** The server's side: AES/ECB under MD5 of the key, after the 8 hex digits of the length. */
    static byte[] decrypt(String pass, String key) throws Exception {
        // Each byte is two hex digits after the 8-digit length, so one 16-byte block gives a pass
        // of 40 characters.
        byte[] bytes = new byte[(pass.length() - 8) / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(pass.substring(8 + 2 * i, 10 + 2 * i), 16);
        }
        // NoPadding keeps the zero fill in the result, which the test compares with the
        // zero-extended password.
        Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE,
                new SecretKeySpec(MessageDigest.getInstance("MD5").digest(key.getBytes()), "AES"));
        return cipher.doFinal(bytes);
    }

    @Test
    public void padsWithZerosToSixteenBytesAfterTheLittleEndianLength() throws Exception {
        Server server = new Server("localhost", 0, true);
        byte[][] passwords = { "heslo".getBytes(), new byte[16], new byte[300] };
        Arrays.fill(passwords[1], (byte) 'x');
        Arrays.fill(passwords[2], (byte) 'y');
        // 5 as a little-endian int puts its low byte 05 first; 16 is 0x10, giving 10000000; 300 is
        // 0x012c, giving 2c 01 00 00.
        String[] lengths = { "05000000", "10000000", "2c010000" };
        // Lengths round up to the 16-byte AES block: 5 becomes 16, 16 stays 16, and 300 becomes
        // 304, which is 19 blocks.
        int[] padded = { 16, 16, 304 };
        for (int i = 0; i < passwords.length; i++) {
            String pass = server.encrypt(passwords[i], "novak@pc:7".getBytes());
            assertEquals(lengths[i], pass.substring(0, 8));
            assertArrayEquals(Arrays.copyOf(passwords[i], padded[i]), decrypt(pass, "novak@pc:7"));
        }
    }
}
