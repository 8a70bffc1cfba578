/*
 * Encrypts and decrypts strings and streams with AES in CBC mode, using one shared Cipher and a
 * key derived from a random UUID that is kept in private SharedPreferences. Every public method
 * starts the lazy initialize() if no cipher exists yet. Each method then re-inits the shared
 * cipher with the same key and fixed IV before use. All methods are static synchronized because
 * they share that single Cipher instance. String results are Base64 text, and failures in the
 * string methods come back as null rather than as exceptions.
 */
package com.fenranex.aconyx.mcf.crypto;

import android.content.Context;
import android.content.SharedPreferences;

import com.fenranex.aconyx.mc.MobileCare;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Crypto adapter to provide decryption / encryption utility
 *
 */
public class CryptoAdapter {

    private static final String UNICODE_FORMAT = "UTF8";
    /**
     * PKCS5 padding rounds ciphertext up to the next 16-byte block, so a 20-byte input becomes 32
     * bytes and a 16-byte input also becomes 32.
     */
    private static final String SCHEME = "AES/CBC/PKCS5PADDING";
    /**
     * Its 16 ASCII bytes are the CBC IV for every init call, so equal plaintexts always give equal
     * ciphertexts under the same key.
     */
    private static final String INIT_VECTOR = "AcmecoMobileCare";

    private static String keyMaterial;
    private static byte[] keyBytes;

    private static SecretKey secretKey;

    /**
     * Single Cipher shared by every method; each call re-inits it, which is why every public
     * method holds the class lock.
     */
    private static Cipher cipher;


    public static synchronized Cipher initialize(Context context) {

        SharedPreferences prefs = context.getSharedPreferences("AcmecoMC.Crypto", Context.MODE_PRIVATE);
        // generate a random key for this app and save
        keyMaterial = prefs.getString("alpha", UUID.randomUUID().toString());
        // Written back on every call; on the first run this persists the new UUID, so later runs
        // read and derive the same key.
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("alpha", keyMaterial);
        editor.commit();

        // Reorders a 36-character UUID string into 32 characters: 4+5+4+5+4+5+5 taken from ranges
        // that skip characters 32 to 35. A stored value shorter than 32 characters makes substring
        // throw here, outside the try.
        keyMaterial = keyMaterial.substring(20, 24) + keyMaterial.substring(5, 10)
                + keyMaterial.substring(24, 28) + keyMaterial.substring(15, 20)
                + keyMaterial.substring(28, 32) + keyMaterial.substring(0, 5)
                + keyMaterial.substring(10, 15);

        try {
            cipher = Cipher.getInstance(SCHEME);

            // The 32 ASCII characters become 32 bytes, which gives an AES-256 key.
            keyBytes = keyMaterial.getBytes(UNICODE_FORMAT);
            secretKey = new SecretKeySpec(keyBytes, SCHEME);

        } catch (Exception e) {
            e.printStackTrace();
        }
        // Returns null if getInstance failed; callers then hit an exception inside their own try
        // and return null.
        return cipher;
    }


    /**
     * encrypt the input and result the output encrypted string.
     */
    public static synchronized String encrypt(String input) {

        // Stays null when any step fails, since the exception is only printed.
        String results = null;

        if (cipher == null) {
            cipher = CryptoAdapter.initialize(MobileCare.app);
        }

        try {
            cipher.init(Cipher.ENCRYPT_MODE, secretKey, new IvParameterSpec(INIT_VECTOR.getBytes()));
            byte[] plainTextBytes = input.getBytes(UNICODE_FORMAT);
            byte[] buf = cipher.doFinal(plainTextBytes);
            // Base64.DEFAULT inserts line breaks, with a newline every 76 characters and one at
            // the end; decrypt uses the same flag, so it ignores them.
            results = new String(android.util.Base64.encode(buf, android.util.Base64.DEFAULT));

        } catch (Exception e) {
            e.printStackTrace();
        }

        return results;

    }

    /**
     * took encrypted input String and return clear text
     *
     * @param encrypted base-64 encoded input
     * @return clear text
     */
    public static synchronized String decrypt(String encrypted) {
        String output = null;
        if (cipher == null) {
            cipher = CryptoAdapter.initialize(MobileCare.app);
        }

        try {
            cipher.init(Cipher.DECRYPT_MODE, secretKey, new IvParameterSpec(INIT_VECTOR.getBytes()));
            byte[] encryptedBytes = android.util.Base64.decode(encrypted.getBytes(), android.util.Base64.DEFAULT);
            byte[] plainTextBytes = cipher.doFinal(encryptedBytes);
            // Decodes with the platform default charset, which on Android is UTF-8, matching the
            // UTF8 bytes used by encrypt.
            output = new String(plainTextBytes);

        } catch (Exception e) {
            e.printStackTrace();
        }

        return output;

    }

    /**
     * encryption helper
     */
    public static synchronized String encryptProperty(String input) {

        // A null input is returned unchanged instead of being encrypted.
        if (input == null) return input;

        return encrypt(input);
    }


    /**
     * decryption helper
     */
    public static synchronized String decryptProperty(String input) {

        // A null input passes through as null.
        if (input == null) return input;

        return decrypt(input);

    }


    /**
     * encrypt stream source and write to output stream
     */
    public static synchronized void encrypt(InputStream source, OutputStream dest) throws IOException {

        // Holds the class lock for the whole copy, so other crypto calls wait until the stream is
        // done.
        CipherOutputStream encryptedStream = null;

        if (cipher == null) {
            cipher = CryptoAdapter.initialize(MobileCare.app);
        }

        try {
            cipher.init(Cipher.ENCRYPT_MODE, secretKey, new IvParameterSpec(INIT_VECTOR.getBytes()));

            encryptedStream = new CipherOutputStream(dest, cipher);
            byte[] buf = new byte[1024];
            int n;

            while ((n = source.read(buf)) != -1) {
                encryptedStream.write(buf, 0, n);
            }

        } catch (Exception e) {
            throw new IOException(e);
        } finally {
            // close() runs the cipher's final step and writes the last padded block, so output is
            // truncated without it; it also closes dest, while source is left open.
            if (encryptedStream != null) {
                encryptedStream.flush();
                encryptedStream.close();
            }
        }

    }


    /**
     * decrypt stream source and write to output stream
     */
    public static synchronized void decrypt(InputStream source, OutputStream dest) throws IOException {

        CipherInputStream decryptedStream = null;

        if (cipher == null) {
            cipher = CryptoAdapter.initialize(MobileCare.app);
        }

        try {
            cipher.init(Cipher.DECRYPT_MODE, secretKey, new IvParameterSpec(INIT_VECTOR.getBytes()));
            decryptedStream = new CipherInputStream(source, cipher);
            byte[] buf = new byte[1024];
            int n;
            // CipherInputStream strips the padding at end of stream, so dest receives only the
            // plaintext.
            while ((n = decryptedStream.read(buf)) != -1) {
                dest.write(buf, 0, n);
            }

        } catch (Exception e) {
            throw new IOException(e);
        } finally {
            // Closing the cipher stream also closes source; dest is neither flushed nor closed
            // here.
            if (decryptedStream != null) decryptedStream.close();
        }

    }

    /**
     * Returns the IV constant used in every init call.
     */
    public static synchronized String getKey() {
        return CryptoAdapter.INIT_VECTOR;
    }

}
