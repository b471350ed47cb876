/*
 * Two-valued outcome of a logical backup or restore command.
 */
package io.arenadata.adbm.agent.gpbackup.model;

public enum LogicalBackupCommandStatus {
    OK,
    ERROR
}
