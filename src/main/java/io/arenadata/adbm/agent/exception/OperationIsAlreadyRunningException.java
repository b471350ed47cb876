/*
 * Unchecked exception whose message names the operation, its id and the stanza set.
 */
package io.arenadata.adbm.agent.exception;

import java.util.Set;

public class OperationIsAlreadyRunningException extends RuntimeException {
    public OperationIsAlreadyRunningException(String operationId, String operation, Set<String> stanzaNames) {
        // The operation comes first in the text, the reverse of the parameter order: ("42",
        // "BACKUP", [s1]) reads "Operation BACKUP with operationId 42 ...".
        super(String.format("Operation %s with operationId %s is already running for stanzas %s",
                operation, operationId, stanzaNames));
    }
}
