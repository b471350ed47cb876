/*
 * Carries the full set of restore options as one immutable request object. The five common values
 * go to the LogicalBackupRequest constructor, and the remaining twenty-six are stored unchanged in
 * final fields and read back through Lombok-generated getters. Nothing here validates, defaults or
 * copies a value, so whatever the caller passes, including null for any object-typed option, is
 * exactly what a reader of the request sees.
 */
package io.arenadata.adbm.agent.gpbackup.dto.request;

import ADBM.agent.LogicalBackupRepoType;

import io.arenadata.adbm.agent.gpbackup.model.LogicalBackupCommandType;

import lombok.EqualsAndHashCode;
import lombok.Getter;

import java.util.List;

/**
 * Lombok names getters for boxed Boolean fields with a get prefix, so isCreateDb is read through
 * getIsCreateDb(), not isCreateDb(); only primitive boolean fields get the is prefix.
 */
@Getter
@EqualsAndHashCode(callSuper = true)
public class GprestoreRequest extends LogicalBackupRequest {
    private final String backupName;
    private final LogicalBackupRepoType repoType;
    private final String repoPath;
    /**
     * Integer and Boolean fields are boxed, so each can hold null as well as a value, and this
     * class neither checks ranges nor substitutes defaults.
     */
    private final Integer copyQueueSize;
    private final Boolean isCreateDb;
    /**
     * The four lists are kept as the very references passed in, so later changes the caller makes
     * to those lists show through the getters.
     */
    private final List<String> excludeSchema;
    private final List<String> excludeTable;
    private final String excludeSchemaFile;
    private final String excludeTableFile;
    private final List<String> includeSchema;
    private final List<String> includeTable;
    private final String includeSchemaFile;
    private final String includeTableFile;
    private final Boolean isTruncateTable;
    private final String redirectSchema;
    private final Boolean isResizeCluster;
    private final Boolean isDataOnly;
    private final Boolean isMetadataOnly;
    private final Boolean isIncremental;
    private final Integer jobs;
    private final Boolean isOnErrorContinue;
    private final String pluginConfig;
    private final String redirectDb;
    private final Boolean isWithGlobals;
    private final Boolean isWithStats;
    private final Boolean isRunAnalyze;

    /**
     * Arguments are positional and ten of them are Boolean, four in a row from isResizeCluster to
     * isIncremental, so swapping two of the same type still compiles but sets the wrong option;
     * callers must follow this exact order.
     */
    public GprestoreRequest(String operationId,
                            int segmentId,
                            String dataDir,
                            String operation,
                            LogicalBackupCommandType commandType,
                            String backupName,
                            LogicalBackupRepoType repoType,
                            String repoPath,
                            Integer copyQueueSize,
                            Boolean isCreateDb,
                            List<String> excludeSchema,
                            List<String> excludeTable,
                            String excludeSchemaFile,
                            String excludeTableFile,
                            List<String> includeSchema,
                            List<String> includeTable,
                            String includeSchemaFile,
                            String includeTableFile,
                            Boolean isTruncateTable,
                            String redirectSchema,
                            Boolean isResizeCluster,
                            Boolean isDataOnly,
                            Boolean isMetadataOnly,
                            Boolean isIncremental,
                            Integer jobs,
                            Boolean isOnErrorContinue,
                            String pluginConfig,
                            String redirectDb,
                            Boolean isWithGlobals,
                            Boolean isWithStats,
                            Boolean isRunAnalyze) {
        // Java requires the superclass constructor to run first, so the five common values are set
        // before any restore option is assigned.
        super(operationId, segmentId, dataDir, operation, commandType);
        this.backupName = backupName;
        this.repoType = repoType;
        this.repoPath = repoPath;
        this.copyQueueSize = copyQueueSize;
        this.isCreateDb = isCreateDb;
        this.excludeSchema = excludeSchema;
        this.excludeTable = excludeTable;
        this.excludeSchemaFile = excludeSchemaFile;
        this.excludeTableFile = excludeTableFile;
        this.includeSchema = includeSchema;
        this.includeTable = includeTable;
        this.includeSchemaFile = includeSchemaFile;
        this.includeTableFile = includeTableFile;
        this.isTruncateTable = isTruncateTable;
        this.redirectSchema = redirectSchema;
        this.isResizeCluster = isResizeCluster;
        this.isDataOnly = isDataOnly;
        this.isMetadataOnly = isMetadataOnly;
        this.isIncremental = isIncremental;
        this.jobs = jobs;
        this.isOnErrorContinue = isOnErrorContinue;
        this.pluginConfig = pluginConfig;
        this.redirectDb = redirectDb;
        this.isWithGlobals = isWithGlobals;
        this.isWithStats = isWithStats;
        this.isRunAnalyze = isRunAnalyze;
    }
}
