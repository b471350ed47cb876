/*
 * Unchecked exception that keeps the per-segment error map and uses the map's string form as its
 * message.
 */
package io.arenadata.adbm.agent.exception;

import java.util.Map;

/**
 * Errors keyed by segment id.
 */
public class SegmentsException extends RuntimeException {
    private final Map<Integer, String> errors;

    public SegmentsException(Map<Integer, String> errors) {
        // String.valueOf tolerates a null map and then gives the message "null".
        super(String.valueOf(errors));
        this.errors = errors;
    }

    public Map<Integer, String> getErrors() {
        return errors;
    }
}
