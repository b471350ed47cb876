package io.arenadata.adbm.agent.handlers;

/**
 * Event-bus headers that travel with an operation's request.
 */
public enum MessageMetadata {
    HEADERS("headers"),
    IS_FROM_CACHE("isFromCache");

    private final String header;

    MessageMetadata(String header) {
        this.header = header;
    }

    public String getHeader() {
        return header;
    }
}
