package io.arenadata.adbm.agent.exception;

/**
 * A command that ended with a non-zero exit code; the message carries its error output.
 */
public class CommandExecutorException extends RuntimeException {
    private final int code;

    public CommandExecutorException(int code, String message) {
        super(message);
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
