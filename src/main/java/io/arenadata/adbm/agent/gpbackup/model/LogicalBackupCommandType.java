/*
 * Names the two logical backup tools and their command strings. fromValue matches a string against
 * those case-insensitively, so "GPRestore" gives GPRESTORE; anything else, null included, throws
 * IllegalArgumentException.
 */
package io.arenadata.adbm.agent.gpbackup.model;

public enum LogicalBackupCommandType {
    GPBACKUP("gpbackup"),
    GPRESTORE("gprestore");

    private final String command;

    public static LogicalBackupCommandType fromValue(String value) {
        for (LogicalBackupCommandType type : values()) {
            if (type.getCommand().equalsIgnoreCase(value)) {
                return type;
            }
        }
        throw new IllegalArgumentException("Cannot find corresponding logical backup command type for value: " + value);
    }

    public String getCommand() {
        return command;
    }

    LogicalBackupCommandType(String command) {
        this.command = command;
    }
}
