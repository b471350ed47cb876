/*
 * Immutable record of an operation's id, command type, stanza and the output and error files of
 * its process. Lombok generates getters, plus equals and hashCode over all five fields. Two
 * instances with equal ids and file paths therefore match as map keys or set members; no toString
 * is generated.
 */
package io.arenadata.adbm.agent.pgbackrest.model;

import java.io.File;

import lombok.EqualsAndHashCode;
import lombok.Getter;

/**
 * File info for the pgbackrest process execution
 */
@Getter
@EqualsAndHashCode
public class PgBackRestProcessFileInfo {
    private final String operationId;
    private final PgBackRestCommandType commandType;
    private final String stanza;
    private final File outputFile;
    private final File errorFile;

    public PgBackRestProcessFileInfo(String operationId, PgBackRestCommandType commandType, String stanza, File outputFile, File errorFile) {
        this.operationId = operationId;
        this.commandType = commandType;
        this.stanza = stanza;
        this.outputFile = outputFile;
        this.errorFile = errorFile;
    }
}
