/*
 * Encrypts strings to Base64 and decrypts them back, choosing the cipher from the key's algorithm.
 * AES keys use AES/GCM with a random 12-byte IV placed before the sealed bytes; any other key goes
 * through DES/ECB with PKCS5 padding. desKey builds keys from the text's first 8 UTF-8 bytes, and
 * aesKey from its SHA-256 digest. Null or empty input becomes an empty string in both directions,
 * and crypto or runtime failures are rethrown as CryptographicException. disturb and hash are
 * standalone helpers.
 */
package org.xx.armory.commons;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * 加密解密工具（DES、AES）。
 */
public final class CryptographicUtils {
    /**
     * DES密钥使用的加密算法。
     */
    private static final String DES_TRANSFORMATION = "DES/ECB/PKCS5Padding";

    /**
     * AES密钥使用的加密算法，密文前12个字节是随机的IV。
     */
    private static final String AES_TRANSFORMATION = "AES/GCM/NoPadding";

    /**
     * AES/GCM的IV长度（字节）。
     */
    private static final int GCM_IV_LENGTH = 12;

    /**
     * 生成IV的随机数。
     */
    private static final SecureRandom RANDOM = new SecureRandom();

    private CryptographicUtils() {
    }

    /**
     * 使用UTF-8编码加密文本，返回Base64编码的密文。
     *
     * @param text 明文。
     * @param key  密钥。
     * @return Base64编码的密文，明文为空时返回空字符串。
     * @throws CryptographicException 加密失败时抛出。
     */
    public static String encryptWithBase64(String text, SecretKey key) {
        return encryptWithBase64(text, StandardCharsets.UTF_8, key);
    }

    /**
     * 使用指定编码加密文本，返回Base64编码的密文。
     *
     * @param text    明文。
     * @param charset 明文的编码。
     * @param key     密钥。
     * @return Base64编码的密文，明文为空时返回空字符串。
     * @throws CryptographicException 加密失败时抛出。
     */
    public static String encryptWithBase64(String text, Charset charset, SecretKey key) {
        if (text == null || text.isEmpty()) {
            return "";
        }
        try {
            // Text is encoded with the charset, encrypted, then Base64-encoded.
            return Base64.getEncoder().encodeToString(doFinal(Cipher.ENCRYPT_MODE, key, text.getBytes(charset)));
        } catch (GeneralSecurityException | RuntimeException ex) {
            throw new CryptographicException("cannot encrypt text", ex);
        }
    }

    /**
     * 解密Base64编码的密文，使用UTF-8编码返回明文。
     *
     * @param cipherText Base64编码的密文。
     * @param key        密钥。
     * @return 明文，密文为空时返回空字符串。
     * @throws CryptographicException 解密失败时抛出。
     */
    public static String decryptWithBase64(String cipherText, SecretKey key) {
        return decryptWithBase64(cipherText, StandardCharsets.UTF_8, key);
    }

    /**
     * 解密Base64编码的密文，使用指定编码返回明文。
     *
     * @param cipherText Base64编码的密文。
     * @param charset    明文的编码。
     * @param key        密钥。
     * @return 明文，密文为空时返回空字符串。
     * @throws CryptographicException 解密失败时抛出。
     */
    public static String decryptWithBase64(String cipherText, Charset charset, SecretKey key) {
        if (cipherText == null || cipherText.isEmpty()) {
            return "";
        }
        try {
            // Malformed Base64 throws IllegalArgumentException, which is caught below and wrapped
            // like a cipher failure.
            return new String(doFinal(Cipher.DECRYPT_MODE, key, Base64.getDecoder().decode(cipherText)), charset);
        } catch (GeneralSecurityException | RuntimeException ex) {
            throw new CryptographicException("cannot decrypt text", ex);
        }
    }

    /**
     * 使用密钥按指定模式加密或解密数据，AES密钥使用AES/GCM，其它密钥使用DES。
     */
    private static byte[] doFinal(int mode, SecretKey key, byte[] input) throws GeneralSecurityException {
        // Any key whose algorithm is not exactly "AES" goes to the DES cipher, and init rejects
        // keys that DES cannot use.
        if (!"AES".equals(key.getAlgorithm())) {
            Cipher cipher = Cipher.getInstance(DES_TRANSFORMATION);
            cipher.init(mode, key);
            return cipher.doFinal(input);
        }
        Cipher cipher = Cipher.getInstance(AES_TRANSFORMATION);
        if (mode == Cipher.DECRYPT_MODE) {
            // Decryption takes the IV from the first 12 bytes, with a 128-bit tag. Input shorter
            // than 12 bytes makes GCMParameterSpec throw, which the callers wrap.
            cipher.init(mode, key, new GCMParameterSpec(128, input, 0, GCM_IV_LENGTH));
            // The bytes after the IV are the ciphertext followed by its 16-byte tag.
            return cipher.doFinal(input, GCM_IV_LENGTH, input.length - GCM_IV_LENGTH);
        }
        // A fresh random IV for each call makes the same plaintext encrypt differently each time;
        // GCM must not reuse an IV with the same key.
        byte[] iv = new byte[GCM_IV_LENGTH];
        RANDOM.nextBytes(iv);
        cipher.init(mode, key, new GCMParameterSpec(128, iv));
        byte[] sealed = cipher.doFinal(input);
        // Output layout is IV, then ciphertext and tag. A 5-byte plaintext seals to 21 bytes,
        // giving 33 bytes and 44 Base64 characters.
        byte[] output = Arrays.copyOf(iv, GCM_IV_LENGTH + sealed.length);
        System.arraycopy(sealed, 0, output, GCM_IV_LENGTH, sealed.length);
        return output;
    }

    /**
     * 使用文本的前8个UTF-8字节构造DES密钥。
     *
     * @param text 密钥文本。
     * @return DES密钥。
     * @throws CryptographicException 文本不足8个字节或构造失败时抛出。
     */
    public static SecretKey desKey(String text) {
        try {
            // DESKeySpec uses the first 8 bytes. A shorter text throws InvalidKeyException and a
            // null text throws NullPointerException, and both are wrapped.
            DESKeySpec spec = new DESKeySpec(text.getBytes(StandardCharsets.UTF_8));
            return SecretKeyFactory.getInstance("DES").generateSecret(spec);
        } catch (GeneralSecurityException | RuntimeException ex) {
            throw new CryptographicException("cannot create DES key", ex);
        }
    }

    /**
     * 使用文本全部UTF-8字节的SHA-256摘要构造AES密钥（256位）。
     *
     * @param text 密钥文本。
     * @return AES密钥。
     */
    public static SecretKey aesKey(String text) {
        // The 32-byte digest makes an AES-256 key, and the same text always gives the same key.
        return new SecretKeySpec(hash(text), "AES");
    }

    /**
     * 将文本和盐的字符交替混合。
     *
     * @param text 文本。
     * @param salt 盐。
     * @return 混合后的文本，文本是{@code null}时返回空字符串。
     */
    public static String disturb(String text, String salt) {
        // Only text may be null; a null salt throws NullPointerException at the length calls
        // below.
        if (text == null) {
            return "";
        }

        StringBuilder sb = new StringBuilder(text.length() + salt.length());
        int length = Math.max(text.length(), salt.length());
        // Characters alternate until both strings run out: "abc" with "12" gives "a1b2c".
        for (int i = 0; i < length; i++) {
            if (i < text.length()) {
                sb.append(text.charAt(i));
            }
            if (i < salt.length()) {
                sb.append(salt.charAt(i));
            }
        }
        return sb.toString();
    }

    /**
     * 计算文本UTF-8字节的SHA-256摘要。
     *
     * @param text 文本。
     * @return SHA-256摘要。
     */
    public static byte[] hash(String text) {
        try {
            return MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8));
        } catch (GeneralSecurityException ex) {
            throw new CryptographicException("cannot hash text", ex);
        }
    }
}
