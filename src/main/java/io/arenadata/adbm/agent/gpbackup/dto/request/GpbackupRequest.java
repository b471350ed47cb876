/*
 * Carries the options for one gpbackup run as immutable fields, on top of the common
 * logical-backup fields held by the superclass. The single constructor forwards the first five
 * arguments to the superclass, then stores the rest exactly as given, with no checks or defaults.
 * Lombok adds a getter per field and equality that also calls the superclass comparison, so two
 * requests are equal only if both levels agree.
 */
package io.arenadata.adbm.agent.gpbackup.dto.request;

import ADBM.agent.LogicalBackupRepoType;

import io.arenadata.adbm.agent.gpbackup.model.LogicalBackupCommandType;
import lombok.EqualsAndHashCode;
import lombok.Getter;

import java.util.List;

/**
 * Only getters are generated, and every field is final, so no field can be reassigned after
 * construction.
 */
@Getter
@EqualsAndHashCode(callSuper = true)
public class GpbackupRequest extends LogicalBackupRequest {
    private final String dbName;
    private final LogicalBackupRepoType repoType;
    private final String repoPath;
    /**
     * Options use wrapper types, so each may be null, which stays distinct from false or zero;
     * callers must guard against unboxing a null.
     */
    private final Boolean isDataOnly;
    private final Boolean isDebug;
    /**
     * The constructor keeps the caller's own list, so later changes to that list show through the
     * getter and in equality.
     */
    private final List<String> excludeSchema;
    private final List<String> excludeTable;
    /**
     * Each schema or table filter exists both as an inline list and as a file path string, and
     * both forms are stored independently.
     */
    private final String excludeSchemaFile;
    private final String excludeTableFile;
    private final List<String> includeSchema;
    private final List<String> includeTable;
    private final String includeSchemaFile;
    private final String includeTableFile;
    private final Boolean isIncremental;
    private final Boolean isWithoutGlobals;
    private final Integer compressionLevel;
    private final String compressionType;
    private final Integer copyQueueSize;
    private final Integer jobs;
    private final Boolean isLeafPartitionData;
    private final Boolean isMetadataOnly;
    private final Boolean isNoCompression;
    private final Boolean isNoInherits;
    private final Boolean isNoHistory;
    private final String pluginConfig;
    private final Boolean isSingleDataFile;
    private final Boolean isWithStats;

    /**
     * Argument order must match the field order exactly, because many neighbouring parameters
     * share a type, such as runs of Boolean flags, and a swapped pair would still compile.
     */
    public GpbackupRequest(String operationId,
                           int segmentId,
                           String dataDir,
                           String operation,
                           LogicalBackupCommandType commandType,
                           String dbName,
                           LogicalBackupRepoType repoType,
                           String repoPath,
                           Boolean isDataOnly,
                           Boolean isDebug,
                           List<String> excludeSchema,
                           List<String> excludeTable,
                           String excludeSchemaFile,
                           String excludeTableFile,
                           List<String> includeSchema,
                           List<String> includeTable,
                           String includeSchemaFile,
                           String includeTableFile,
                           Boolean isIncremental,
                           Boolean isWithoutGlobals,
                           Integer compressionLevel,
                           String compressionType,
                           Integer copyQueueSize,
                           Integer jobs,
                           Boolean isLeafPartitionData,
                           Boolean isMetadataOnly,
                           Boolean isNoCompression,
                           Boolean isNoInherits,
                           Boolean isNoHistory,
                           String pluginConfig,
                           Boolean isSingleDataFile,
                           Boolean isWithStats) {
        // Java requires the superclass to be initialised first, and operationId, segmentId,
        // dataDir, operation and commandType are stored there rather than here.
        super(operationId, segmentId, dataDir, operation, commandType);
        this.dbName = dbName;
        this.repoType = repoType;
        this.repoPath = repoPath;
        this.isDataOnly = isDataOnly;
        this.isDebug = isDebug;
        this.excludeSchema = excludeSchema;
        this.excludeTable = excludeTable;
        this.excludeSchemaFile = excludeSchemaFile;
        this.excludeTableFile = excludeTableFile;
        this.includeSchema = includeSchema;
        this.includeTable = includeTable;
        this.includeSchemaFile = includeSchemaFile;
        this.includeTableFile = includeTableFile;
        this.isIncremental = isIncremental;
        this.isWithoutGlobals = isWithoutGlobals;
        this.compressionLevel = compressionLevel;
        this.compressionType = compressionType;
        this.copyQueueSize = copyQueueSize;
        this.jobs = jobs;
        this.isLeafPartitionData = isLeafPartitionData;
        this.isMetadataOnly = isMetadataOnly;
        this.isNoCompression = isNoCompression;
        this.isNoInherits = isNoInherits;
        this.isNoHistory = isNoHistory;
        this.pluginConfig = pluginConfig;
        this.isSingleDataFile = isSingleDataFile;
        this.isWithStats = isWithStats;
    }
}
