/*
 * Wraps one file that is picked when the object is built and creates it empty if it is not there
 * yet. It hands out raw read and write streams over that file. It copies a caller's stream into
 * the file either as plain bytes or through CryptoAdapter encryption, and it can decrypt another
 * file's contents into this one. If creating the file fails, the error is only logged, so the
 * object can exist while its file does not. The static readFromFile reads a whole file by path and
 * uses no instance state.
 */
package com.fenranex.aconyx.mcf.storage.file;

import com.fenranex.aconyx.mcf.crypto.CryptoAdapter;
import com.fenranex.aconyx.mcf.logger.LogAdapter;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FileAdapter {

    /**
     * Set by both constructors and cleared by deleteFile; every instance stream method opens this
     * File, so none of them may be called after deletion.
     */
    private File mFile = null;

    public FileAdapter(String filePath) {
        try {
            mFile = new File(filePath);
            if (!mFile.exists()) {
                mFile.createNewFile();
            }
        } catch (IOException ioe) {
            LogAdapter.trace("FileAdapter", ioe);
        }
    }

    /**
     * Resolves fileName inside the filePath directory, so ("/data/x", "a.txt") gives
     * /data/x/a.txt; the directory itself is not created here.
     */
    public FileAdapter(String filePath, String fileName) {
        try {
            mFile = new File(filePath, fileName);
            if (!mFile.exists()) {
                mFile.createNewFile();
            }
        } catch (IOException ioe) {
            LogAdapter.trace("FileAdapter", ioe);
        }
    }

    public File getFile () {
        return mFile;
    }

    /**
     * Does nothing when the file is already gone; afterwards the reference is null, and that ends
     * this adapter's use.
     */
    public void deleteFile () {
        if (mFile != null && mFile.exists()) {
            mFile.delete();
            mFile = null;
        }
    }

    public InputStream readFromFile () throws FileNotFoundException {
        return new FileInputStream(mFile);
    }

    /**
     * A FileOutputStream opened this way truncates the file, so writeToFile and both secure
     * methods replace the old contents rather than append to them.
     */
    public OutputStream getOutputStream() throws FileNotFoundException {
        return new FileOutputStream(mFile);
    }

    /**
     * Copies in 16 KiB chunks until read returns -1, so a 40 KiB stream is written as 16 + 16 + 8
     * KiB; the input stream is left open for the caller to close.
     */
    public void writeToFile(InputStream is) throws IOException {
        byte[] buffer = new byte[16 * 1024];
        int len = 0;
        OutputStream fos = null;
        try {
            fos = getOutputStream();
            while((len = is.read(buffer)) >= 0) {
                fos.write(buffer, 0, len);
            }
            fos.flush();
        } finally {
            // Closing in finally releases the file handle even when a read or write throws.
            if (fos != null) {
                fos.close();
            }
        }
    }

    public void renameTo (String path) {
        // java.io.File is immutable, so mFile still names the old path after this call.
        mFile.renameTo(new File(path));
    }

    public void writeToSecureFile (InputStream is) throws IOException {
        CryptoAdapter.encrypt(is, getOutputStream());
    }

    /**
     * Decrypts the file at filePath, not this adapter's file, and writes the plaintext into this
     * adapter's file.
     */
    public void readFromSecureFile (String filePath) throws IOException {
        CryptoAdapter.decrypt(new FileInputStream(filePath), getOutputStream());
    }

    public static byte[] readFromFile(String filePath) throws IOException {
        File file = new File(filePath);
        FileInputStream fis = new FileInputStream(file);
        try {
            // The array is sized from the file's current length, so a 1200-byte file gives a
            // 1200-byte buffer filled by one read call.
            int fileLen = (int) file.length();
            byte[] data = new byte[fileLen];
            fis.read(data);

            return data;
        } finally {
            fis.close();
        }
    }
}
