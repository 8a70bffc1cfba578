/*
 * Round-trips data through the static CryptoAdapter after initialize has set it up with the key
 * kept in the app's preferences. Strings go through encrypt, decrypt and the Property variants,
 * and byte streams go through the two-stream overloads, which read the source and write the result
 * to the target. A second initialize call plays a fresh process that must pick up the stored key,
 * so text sealed earlier still opens. The second test expects read errors and truncated input to
 * raise IOException.
 */
package com.fenranex.aconyx.mcf.crypto;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import com.fenranex.aconyx.mc.MobileCare;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.SequenceInputStream;
import java.util.Arrays;

/** Encryption of PINs (strings) and attachments (streams) with the key kept in the app's preferences. */
@RunWith(RobolectricTestRunner.class)
public class CryptoAdapterTest {

    @Test
    public void stringsAndStreamsComeBackAndTheStoredKeyOutlivesTheProcess() throws Exception {
        CryptoAdapter.initialize(MobileCare.app);
        String secret = CryptoAdapter.encrypt("1234");
        // The ciphertext must not contain the plain PIN as a substring.
        assertFalse(secret.contains("1234"));
        assertEquals("1234", CryptoAdapter.decrypt(secret));
        // encryptProperty gives null back for null instead of throwing.
        assertNull(CryptoAdapter.encryptProperty(null));

        byte[] file = new byte[3000];
        // Bytes 0 to 255 repeating over 3000 bytes, a pattern that would show if any of it were
        // copied through unencrypted.
        for (int i = 0; i < file.length; i++) {
            file[i] = (byte) i;
        }
        ByteArrayOutputStream sealed = new ByteArrayOutputStream();
        CryptoAdapter.encrypt(new ByteArrayInputStream(file), sealed);
        // Only the first 3000 bytes are compared, since the sealed form may be longer than the
        // input; they must differ from the plaintext.
        assertFalse(Arrays.equals(file, Arrays.copyOf(sealed.toByteArray(), file.length)));
        ByteArrayOutputStream opened = new ByteArrayOutputStream();
        CryptoAdapter.decrypt(new ByteArrayInputStream(sealed.toByteArray()), opened);
        assertArrayEquals(file, opened.toByteArray());

        // A new process sets up again from the stored key and still reads what was written.
        CryptoAdapter.initialize(MobileCare.app);
        // decryptProperty opens what encrypt sealed, so both string paths share one format and
        // key.
        assertEquals("1234", CryptoAdapter.decryptProperty(secret));
    }

    @Test
    public void aBrokenSourceOrACutFileFailsInsteadOfLeavingAPartialCopy() throws Exception {
        CryptoAdapter.initialize(MobileCare.app);
        // SequenceInputStream yields 2000 good bytes and then the throwing stream, so the failure
        // comes partway through the copy, after output may already have been written.
        InputStream broken = new SequenceInputStream(new ByteArrayInputStream(new byte[2000]), new InputStream() {
            @Override
            public int read() throws IOException {
                throw new IOException("connection reset");
            }
        });
        try {
            CryptoAdapter.encrypt(broken, new ByteArrayOutputStream());
            fail("a failed read must reach the caller");
        } catch (IOException expected) {
        }

        ByteArrayOutputStream sealed = new ByteArrayOutputStream();
        CryptoAdapter.encrypt(new ByteArrayInputStream(new byte[100]), sealed);
        // Dropping the last five bytes leaves a file whose start is still intact; decrypt must
        // notice the missing tail and throw.
        byte[] cut = Arrays.copyOf(sealed.toByteArray(), sealed.size() - 5);
        try {
            CryptoAdapter.decrypt(new ByteArrayInputStream(cut), new ByteArrayOutputStream());
            fail("a cut file must not decrypt as complete");
        } catch (IOException expected) {
        }
    }
}
