package com.fenranex.aconyx.mcf.network;

import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.io.IOException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

/**
 * Keeps the certificates the user accepted in a key store of the process and the chain of the
 * last server seen.
 */
public class TrustManagerFactory {

    private static X509Certificate[] sLastCertChain;
    private static KeyStore sKeyStore;

    public static synchronized X509Certificate[] getLastCertChain() {
        return sLastCertChain;
    }

    /**
     * Adds each certificate of the chain to the local key store under alias + index.
     */
    public static synchronized void addCertificateChain(String alias, X509Certificate[] chain)
            throws CertificateException {
        try {
            if (sKeyStore == null) {
                sKeyStore = KeyStore.getInstance(KeyStore.getDefaultType());
                sKeyStore.load(null, null);
            }
            for (int i = 0; i < chain.length; i++) {
                sKeyStore.setCertificateEntry(alias + i, chain[i]);
            }
        } catch (KeyStoreException | NoSuchAlgorithmException | IOException e) {
            throw new CertificateException("Unable to add certificate chain", e);
        }
    }
}
