package mitetix.edu.sopic.activity;

import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/** Reversible encryption of the stored login, keyed by a seed; the result is hex text. */
public class SimpleCrypto {

    public static String encrypt(String seed, String cleartext) throws Exception {
        return toHex(cipher(Cipher.ENCRYPT_MODE, seed).doFinal(cleartext.getBytes("UTF-8")));
    }

    public static String decrypt(String seed, String encrypted) throws Exception {
        return new String(cipher(Cipher.DECRYPT_MODE, seed).doFinal(toByte(encrypted)), "UTF-8");
    }

    // the key is the first 16 bytes of the seed's SHA-256, the same on every JVM
    private static Cipher cipher(int mode, String seed) throws Exception {
        byte[] key = MessageDigest.getInstance("SHA-256").digest(seed.getBytes("UTF-8"));
        Cipher c = Cipher.getInstance("AES/ECB/PKCS5Padding");
        c.init(mode, new SecretKeySpec(key, 0, 16, "AES"));
        return c;
    }

    private static String toHex(byte[] buf) {
        StringBuilder result = new StringBuilder(2 * buf.length);
        for (byte b : buf) {
            result.append(String.format("%02x", b & 0xff));
        }
        return result.toString();
    }

    private static byte[] toByte(String hex) {
        byte[] result = new byte[hex.length() / 2];
        for (int i = 0; i < result.length; i++) {
            result[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return result;
    }
}
