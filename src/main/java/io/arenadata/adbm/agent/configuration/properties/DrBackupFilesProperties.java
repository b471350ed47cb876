/*
 * Jackson-mapped holder of three name sets, read from hyphenated keys; it is not a Spring bean,
 * absent keys leave a set null, and duplicate names collapse.
 */
package io.arenadata.adbm.agent.configuration.properties;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Set;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@AllArgsConstructor
@NoArgsConstructor
public class DrBackupFilesProperties {
    @JsonProperty("on-master")
    private Set<String> onMaster;
    @JsonProperty("on-primary-segments")
    private Set<String> onPrimarySegments;
    @JsonProperty("on-mirror-segments")
    private Set<String> onMirrorSegments;
}
