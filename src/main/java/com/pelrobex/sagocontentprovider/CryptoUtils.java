/*
 * Encrypts and decrypts strings with AES in CBC mode, producing and accepting Base64 text. The
 * constructor derives a key with PBKDF2 from the two string constants and builds the IV from those
 * same key bytes. Both are kept in final fields that encrypt and decrypt share. Because every
 * input to the derivation is a constant, each instance ends up with the same key and IV, so text
 * encrypted by one instance decrypts in another, for example after the process restarts.
 */
package com.pelrobex.sagocontentprovider;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

public class CryptoUtils {

    private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";
    private static final String SECRET_KEY_FACTORY_ALGORITHM = "PBKDF2WithHmacSHA1";
    private static final String SECRET_KEY_SPEC_ALGORITHM = "AES";

    private static final String HASH_KEY = "YOUR_HASH_KEY";
    private static final String SALT = "YOUR_SALT";

    private final SecretKeySpec secretKey;
    private final IvParameterSpec ivParameterSpec;

    public CryptoUtils() throws Exception {
        byte[] salt = SALT.getBytes(StandardCharsets.UTF_8);
        // 65536 iterations and a 128-bit length give 16 key bytes, which is the AES-128 key size.
        PBEKeySpec keySpec = new PBEKeySpec(HASH_KEY.toCharArray(), salt, 65536, 128);
        SecretKeyFactory factory = SecretKeyFactory.getInstance(SECRET_KEY_FACTORY_ALGORITHM);
        byte[] keyBytes = factory.generateSecret(keySpec).getEncoded();

        this.secretKey = new SecretKeySpec(keyBytes, SECRET_KEY_SPEC_ALGORITHM);

        // The IV is taken from the first 16 bytes of the derived key
        byte[] iv = new byte[16];
        System.arraycopy(keyBytes, 0, iv, 0, iv.length);
        this.ivParameterSpec = new IvParameterSpec(iv);
    }

    public String encrypt(String value) throws Exception {
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(Cipher.ENCRYPT_MODE, secretKey, ivParameterSpec);
        byte[] encryptedBytes = cipher.doFinal(value.getBytes(StandardCharsets.UTF_8));
        return Base64.encodeToString(encryptedBytes, Base64.DEFAULT);
    }

    public String decrypt(String encryptedValue) throws Exception {
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(Cipher.DECRYPT_MODE, secretKey, ivParameterSpec);
        byte[] decodedBytes = Base64.decode(encryptedValue, Base64.DEFAULT);
        byte[] decryptedBytes = cipher.doFinal(decodedBytes);
        // trim() also removes any leading or trailing whitespace the original plaintext had, so
        // such values do not come back exactly as saved.
        return new String(decryptedBytes, StandardCharsets.UTF_8).trim();
    }
}
