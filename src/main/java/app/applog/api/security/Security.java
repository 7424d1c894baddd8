/*
 * Seals an upload body with AES in CBC mode. A fresh IV is drawn on every call, so equal bodies
 * give different outputs, and a reader splits the first 16 bytes off as the IV.
 */
package app.applog.api.security;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts an upload's body: AES/CBC/PKCS5Padding with the SHA-256 of the secret key, the random
 * 16-byte IV written before the ciphertext.
 */
public class Security {

    public byte[] encrypt(byte[] data, String secretKey) throws GeneralSecurityException {
        byte[] iv = new byte[16];
        new SecureRandom().nextBytes(iv);
        // Hashing the key string always yields 32 bytes, which makes AES-256 whatever the key's
        // length.
        byte[] key = MessageDigest.getInstance("SHA-256").digest(secretKey.getBytes(StandardCharsets.UTF_8));
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
        byte[] sealed = cipher.doFinal(data);
        // The output is 16 bytes plus the ciphertext; PKCS5 pads to the next multiple of 16, so a
        // 20-byte body becomes 16 + 32 = 48 bytes.
        byte[] out = new byte[iv.length + sealed.length];
        System.arraycopy(iv, 0, out, 0, iv.length);
        System.arraycopy(sealed, 0, out, iv.length, sealed.length);
        return out;
    }
}
