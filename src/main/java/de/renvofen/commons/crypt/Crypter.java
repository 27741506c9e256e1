/*
 * Turns bytes into a Base64 string and back using AES in GCM mode. encrypt draws a fresh random IV
 * for each call, encrypts, and writes the IV in front of the ciphertext and tag. decrypt splits
 * the decoded bytes again at IV_LENGTH. Both directions get their Cipher from cipher, so the key,
 * IV length and tag length always match.
 */
package de.renvofen.commons.crypt;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import java.nio.ByteBuffer;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;

/**
 * Encrypts values with a pre-shared key (AES-GCM, key = SHA-256 of the PSK). The text form is
 * Base64 of IV followed by ciphertext and tag, as stored in configurations.
 */
public final class Crypter {

    /**
     * GCM takes a 12-byte IV directly. decrypt uses the same constant to split off the IV, so
     * changing it makes stored values unreadable.
     */
    private static final int IV_LENGTH = 12;
    private static final SecureRandom RANDOM = new SecureRandom();

    private Crypter() {
    }

    public static String encrypt(byte[] data, byte[] psk) throws CrypterException {
        try {
            byte[] iv = new byte[IV_LENGTH];
            // Each encryption needs its own IV, because GCM must never reuse an IV with the same
            // key.
            RANDOM.nextBytes(iv);
            byte[] encrypted = cipher(Cipher.ENCRYPT_MODE, psk, iv).doFinal(data);
            return Base64.getEncoder().encodeToString(ByteBuffer.allocate(iv.length + encrypted.length).put(iv).put(encrypted).array());
        } catch (GeneralSecurityException e) {
            throw new CrypterException("Verschlüsselung fehlgeschlagen", e);
        }
    }

    public static byte[] decrypt(String value, byte[] psk) throws CrypterException {
        if (value == null || value.isEmpty()) {
            throw new CrypterException("Kein verschlüsselter Wert vorhanden");
        }
        try {
            byte[] raw = Base64.getDecoder().decode(value.trim());
            if (raw.length <= IV_LENGTH) {
                throw new CrypterException("Verschlüsselter Wert ist zu kurz");
            }
            byte[] iv = java.util.Arrays.copyOf(raw, IV_LENGTH);
            return cipher(Cipher.DECRYPT_MODE, psk, iv).doFinal(raw, IV_LENGTH, raw.length - IV_LENGTH);
        } catch (IllegalArgumentException | GeneralSecurityException e) {
            throw new CrypterException("Entschlüsselung fehlgeschlagen", e);
        }
    }

    private static Cipher cipher(int mode, byte[] psk, byte[] iv) throws GeneralSecurityException {
        // The SHA-256 digest is always 32 bytes, so AES-256 is used whatever the length of the
        // PSK.
        byte[] key = MessageDigest.getInstance("SHA-256").digest(psk);
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        // A tag length of 128 bits means the last 16 bytes of the encrypted data are the tag.
        cipher.init(mode, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, iv));
        return cipher;
    }
}
