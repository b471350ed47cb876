/*
 * Lombok @Data over all-final fields gives one constructor taking every field in declaration
 * order, plus getters, equals, hashCode and toString, but no setters.
 */
package io.arenadata.adbm.agent.dao.sqlite.model;

import lombok.Data;

@Data
public class GpbackupHistoryEntity {

    private final String backupName;
    private final String backupDir;
    private final String backupVersion;
    /**
     * Flag-like columns such as compressed and incremental are Integer rather than boolean, so
     * null and numeric values pass through unchanged.
     */
    private final Integer compressed;
    private final String compressionType;
    private final String database;
    private final String databaseVersion;
    private final Integer segmentCount;
    private final Integer dataOnly;
    /**
     * Timestamps like dateDeleted and endTime are kept as raw strings, not parsed.
     */
    private final String dateDeleted;
    private final Integer excludeSchemaFiltered;
    private final Integer excludeTableFiltered;
    private final Integer includeSchemaFiltered;
    private final Integer includeTableFiltered;
    private final Integer incremental;
    private final Integer leafPartitionData;
    private final Integer metadataOnly;
    private final String plugin;
    private final String pluginVersion;
    private final Integer singleDataFile;
    private final String endTime;
    private final Integer withoutGlobals;
    private final Integer withStats;
    private final String status;

}
