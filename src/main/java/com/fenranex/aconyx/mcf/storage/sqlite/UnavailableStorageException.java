package com.fenranex.aconyx.mcf.storage.sqlite;

/**
 * Thrown when the local storage cannot be opened, read or written.
 */
public class UnavailableStorageException extends Exception {

    private static final long serialVersionUID = 1L;

    public UnavailableStorageException(String message) {
        super(message);
    }
}
