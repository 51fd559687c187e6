package com.cydero.goofii.HelperClasses;

import android.util.Base64;

import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts wifi passwords before they are stored or sent, and decrypts them again to connect.
 * The text form is Base64 of a random 16-byte IV followed by the AES/CBC cipher text.
 */
public class EncryptionHelper {

    private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";
    /**
     * Both directions use this one key, so changing it leaves every stored password unreadable.
     */
    private static final byte[] KEY = "g00f11-w1f1-k3y!".getBytes();

    public static String encrypt(String text) throws Exception {
        byte[] iv = new byte[16];
        // A fresh IV on each call makes two encryptions of one password differ, so cipher texts
        // can't be compared for equality.
        new SecureRandom().nextBytes(iv);
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(KEY, "AES"), new IvParameterSpec(iv));
        // For "mine", 4 bytes pad to one 16-byte block; with the IV that is 32 bytes, or 44 Base64
        // characters.
        byte[] encrypted = cipher.doFinal(text.getBytes("UTF-8"));
        byte[] result = new byte[iv.length + encrypted.length];
        System.arraycopy(iv, 0, result, 0, iv.length);
        System.arraycopy(encrypted, 0, result, iv.length, encrypted.length);
        return Base64.encodeToString(result, Base64.NO_WRAP);
    }

    public String decrypt(String text) throws Exception {
        byte[] data = Base64.decode(text, Base64.NO_WRAP);
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        // The first 16 decoded bytes are the IV; input shorter than that throws.
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(KEY, "AES"), new IvParameterSpec(data, 0, 16));
        return new String(cipher.doFinal(data, 16, data.length - 16), "UTF-8");
    }

}
