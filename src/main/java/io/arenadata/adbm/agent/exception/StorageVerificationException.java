/*
 * Unchecked exception for a failed storage check, tied either to a storage id or to an underlying
 * cause.
 */
package io.arenadata.adbm.agent.exception;

public class StorageVerificationException extends RuntimeException {
    private final int storageId;

    public StorageVerificationException(String message, int storageId) {
        super(message);
        this.storageId = storageId;
    }

    public StorageVerificationException(String message, Throwable cause) {
        super(message, cause);
        // -1 marks that no storage id is known when the exception is built from a cause.
        this.storageId = -1;
    }

    public int getStorageId() {
        return storageId;
    }
}
