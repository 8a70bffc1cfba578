package com.fenranex.aconyx.mcf.crypto;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import com.fenranex.aconyx.mc.MobileCare;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Arrays;

/** Encryption of PINs (strings) and attachments (streams) with the key kept in the app's preferences. */
@RunWith(RobolectricTestRunner.class)
public class CryptoAdapterTest {

    @Test
    public void stringsAndStreamsComeBackAndTheStoredKeyOutlivesTheProcess() throws Exception {
        CryptoAdapter.initialize(MobileCare.app);
        String secret = CryptoAdapter.encrypt("1234");
        assertFalse(secret.contains("1234"));
        assertEquals("1234", CryptoAdapter.decrypt(secret));
        assertNull(CryptoAdapter.encryptProperty(null));

        byte[] file = new byte[3000];
        for (int i = 0; i < file.length; i++) {
            file[i] = (byte) i;
        }
        ByteArrayOutputStream sealed = new ByteArrayOutputStream();
        CryptoAdapter.encrypt(new ByteArrayInputStream(file), sealed);
        assertFalse(Arrays.equals(file, Arrays.copyOf(sealed.toByteArray(), file.length)));
        ByteArrayOutputStream opened = new ByteArrayOutputStream();
        CryptoAdapter.decrypt(new ByteArrayInputStream(sealed.toByteArray()), opened);
        assertArrayEquals(file, opened.toByteArray());

        // A new process sets up again from the stored key and still reads what was written.
        CryptoAdapter.initialize(MobileCare.app);
        assertEquals("1234", CryptoAdapter.decryptProperty(secret));
    }
}
