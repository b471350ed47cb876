/*
 * A backup name with version and report strings; Lombok generates accessors, equals and both
 * constructors.
 */
package io.arenadata.adbm.common.model.response;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@AllArgsConstructor
@NoArgsConstructor
public class GpbackupInfo {
    private String backupName;
    private String version;
    private String report;
}
