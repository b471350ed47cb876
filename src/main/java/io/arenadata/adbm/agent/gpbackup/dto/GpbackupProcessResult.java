/*
 * Immutable exit code with output and error text; Lombok generates accessors and equality.
 */
package io.arenadata.adbm.agent.gpbackup.dto;

import lombok.Data;

@Data
public class GpbackupProcessResult {
    private final int exitCode;
    private final String outMessage;
    private final String errMessage;
}
