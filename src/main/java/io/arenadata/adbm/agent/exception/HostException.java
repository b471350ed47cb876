/*
 * Unchecked exception that carries only a message, with no cause or extra state.
 */
package io.arenadata.adbm.agent.exception;

public class HostException extends RuntimeException {
    public HostException(String message) {
        super(message);
    }
}
