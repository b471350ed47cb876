package io.arenadata.adbm.agent.pgbackrest.model;

/**
 * A process's standard output and error output files.
 */
public enum ProcessOutputFileType {
    OUT,
    ERR
}
