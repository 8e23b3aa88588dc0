/*
 * Hashes, signs and encrypts strings: MD5 and HMAC-SHA256 digests come back as hex or Base64, a
 * URL parameter holding an IV and ciphertext is decrypted, and strings are encrypted to hex and
 * back under a key from deriveKey. encryptString and decryptString share the same key derivation
 * and the same AES transformation, so text round-trips only when both get the same seed and data.
 */
package mail.util;

import android.text.TextUtils;
import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SecureRandom;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.Mac;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import codec.Base64Decoder;

public class CryptoUtil {
    /**
     * Hex-encodes the 16-byte MD5 digest of input's default-charset bytes into 32 lowercase
     * characters and keeps the first 16, which are the first 8 digest bytes; a null input throws
     * NullPointerException.
     */
    public static String MD5(String input) throws NoSuchAlgorithmException {
        String result;
        MessageDigest md5 = MessageDigest.getInstance("MD5");
        byte[] bytes = md5.digest(input.getBytes());
        result = bytesToHex(bytes);
        return TextUtils.substring(result, 0, 16);
    }

    private static String encodeBase64(byte[] bytes) {
        byte[] encoded = Base64.encode(bytes, Base64.NO_WRAP);
        return new String(encoded);
    }

    /**
     * Expects a URL-encoded iv.ciphertext value with both parts in Base64, decrypted with
     * AES/CBC/PKCS5Padding and the key string's default-charset bytes as the raw key. Those bytes
     * must number 16, 24 or 32, or init throws InvalidKeyException, and the IV must be 16 bytes. A
     * value without a dot throws ArrayIndexOutOfBoundsException. The plaintext is read as
     * US-ASCII.
     */
    public static String decryptUrlParam(String key, String value) throws UnsupportedEncodingException, InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        SecretKeySpec aesKey = new SecretKeySpec(key.getBytes(), "AES");
        byte[] output;
        value = URLDecoder.decode(value);
        // Value format: <iv>.<ciphertext>
        String[] array = value.split("\\.");
        byte[] iv = Base64Decoder.decode(array[0]);
        byte[] data = Base64Decoder.decode(array[1]);
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, aesKey, new IvParameterSpec(iv));

        output = cipher.doFinal(data);
        return new String(output, "US-ASCII");
    }

    private static byte[] decryptAes(byte[] key, byte[] data) throws InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        SecretKeySpec aesKey = new SecretKeySpec(key, "AES");
        // Plain "AES" takes the provider's default mode and padding with no IV; encryptAes uses
        // the same string, so the two pair with each other.
        Cipher cipher = Cipher.getInstance("AES");
        cipher.init(Cipher.DECRYPT_MODE, aesKey);
        return cipher.doFinal(data);
    }

    private static byte[] encryptAes(byte[] key, byte[] data) throws InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        SecretKeySpec aesKey = new SecretKeySpec(key, "AES");
        Cipher cipher = Cipher.getInstance("AES");
        cipher.init(Cipher.ENCRYPT_MODE, aesKey);
        return cipher.doFinal(data);
    }

    // On newer platforms the key is unwrapped from data with a key built from the seed;
    // older ones derive it from a seeded SHA1PRNG.
    private static byte[] deriveKey(byte[] seed, byte[] data) throws InvalidKeyException, NoSuchAlgorithmException, NoSuchProviderException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        byte[] key;
        // The key is filled by index; for a 4-byte seed s, positions 0 to 7 take s[0], s[1], s[2],
        // s[1], s[0], s[1], s[1], s[3]. An empty seed would throw ArithmeticException on the
        // modulo, which callers rule out by checking its length.
        if (MessageUtil.isNougatOrLater()) {
            key = new byte[32];
            for (int i = 0; i < key.length; i++) {
                if (i % 3 == 0) {
                    key[i] = seed[(i % seed.length) / 2];
                } else {
                    key[i] = seed[i % seed.length];
                }
            }
            // data must therefore hold the encrypted key bytes; a seed that does not match it
            // usually fails here with BadPaddingException.
            return decryptAes(key, data);
        } else {
            KeyGenerator kgen;

            kgen = KeyGenerator.getInstance("AES");
            SecureRandom random;
            random = SecureRandom.getInstance("SHA1PRNG", "Crypto");
            // Seeding this SHA1PRNG before it produces output makes its stream depend only on the
            // seed, so the same seed gives the same 256-bit key for encrypting and decrypting;
            // data is ignored on this path.
            random.setSeed(seed);
            kgen.init(256, random);
            SecretKey skey = kgen.generateKey();
            key = skey.getEncoded();
        }
        return key;
    }

    public static String encryptString(byte[] seed, byte[] data, String cleartext) throws InvalidKeyException, NoSuchAlgorithmException, NoSuchProviderException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        String result = null;
        // Null comes back, with no key derived, for a null or empty seed or cleartext; otherwise
        // the ciphertext of the default-charset bytes is returned as lowercase hex, two characters
        // per byte.
        if (seed != null && seed.length > 0 && !TextUtils.isEmpty(cleartext)) {
            byte[] input = cleartext.getBytes();
            byte[] key = deriveKey(seed, data);
            byte[] encrypt = encryptAes(key, input);
            result = bytesToHex(encrypt);
        }
        return result;
    }

    public static String decryptString(byte[] seed, byte[] data, String enc) throws InvalidKeyException, NoSuchAlgorithmException, NoSuchProviderException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        String result = null;
        if (seed != null && seed.length > 0 && !TextUtils.isEmpty(enc)) {
            // Reverses encryptString: the hex is turned back into bytes and decrypted under the
            // same derived key, and the result is decoded with the default charset.
            byte[] encrypt = hexToBytes(enc);
            byte[] key = deriveKey(seed, data);
            byte[] decrypt = decryptAes(key, encrypt);
            result = new String(decrypt);
        }
        return result;
    }

    public static String hmacSha256(String key, String value) throws InvalidKeyException, NoSuchAlgorithmException {
        String result = null;
        // Null is returned if either string is null or empty; otherwise the 32-byte MAC over value
        // is Base64-encoded without line breaks, giving 44 characters.
        if (!TextUtils.isEmpty(key) && !TextUtils.isEmpty(value)) {
            byte[] keyBytes = key.getBytes();
            SecretKeySpec secretKey = new SecretKeySpec(keyBytes, "HmacSHA256");
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(secretKey);
            byte[] macBytes = mac.doFinal(value.getBytes());
            result = encodeBase64(macBytes);
        }
        return result;
    }

    private static byte[] hexToBytes(String enc) {
        // Two hex digits per byte; an odd trailing character is dropped, and a non-hex pair throws
        // NumberFormatException. "ff" parses to 255, which the cast wraps to byte -1.
        int length = enc.length() / 2;
        byte enc2[] = new byte[length];
        for (int i = 0; i < length; i++) {
            enc2[i] = (byte) Integer.parseInt(enc.substring(2 * i, 2 * i + 2), 16);
        }
        return enc2;
    }

    private static String bytesToHex(byte[] bytes) {
        if (bytes == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (int i = 0; i < bytes.length; i++) {
            // Formatter adds 256 to a negative byte under %x, so -1 prints as ff and each byte
            // gives exactly two digits.
            sb.append(String.format("%1$02x", bytes[i]));
        }
        return sb.toString();
    }
}
