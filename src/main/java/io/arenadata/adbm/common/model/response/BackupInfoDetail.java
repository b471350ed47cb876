/*
 * A plain data holder with Lombok-generated accessors, equals, hashCode and an all-arguments
 * constructor in field order.
 */
package io.arenadata.adbm.common.model.response;

import java.util.Collection;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * One pgBackRest backup of one stanza; sizes in bytes, timestamps in epoch seconds.
 */
@Data
@AllArgsConstructor
@NoArgsConstructor
public class BackupInfoDetail {
    private int segmentId;
    private String stanza;
    private String label;
    private String type;
    /**
     * Size, delta and the timestamps are boxed and may be null, while the int ids default to 0
     * when the object is built empty.
     */
    private Long size;
    private Long delta;
    private Long timestampStart;
    private Long timestampStop;
    private String archiveStart;
    private String archiveStop;
    private String archiveMax;
    private String archiveMin;
    private Collection<String> databases;
    private int timelineId;
    private int backupConfigId;
    private String repoHash;
}
