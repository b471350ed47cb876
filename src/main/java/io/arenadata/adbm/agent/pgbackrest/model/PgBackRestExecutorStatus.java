/*
 * The two outcomes of a pgBackRest run; errorMessage is set only on ERROR.
 */
package io.arenadata.adbm.agent.pgbackrest.model;

public enum PgBackRestExecutorStatus {
    OK,
    ERROR
}
