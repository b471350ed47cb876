/*
 * Lists the operations the agent's handlers serve, each carrying a camelCase name returned by
 * getName. The 30 constants are split into MAIN_OPERATIONS (16) and ADDITIONAL_OPERATIONS (14);
 * each constant is in exactly one of the two sets.
 */
package io.arenadata.adbm.agent.handlers;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public enum AgentOperation {
    GET_ADB_SEGMENT_CONFIGURATIONS("getAdbSegmentConfigurations"),
    GET_ADB_VERSION("getAdbVersion"),
    EXECUTE_COMMAND("executeCommand"),
    APPLY_CONFIG("applyConfig"),
    VERIFY_RESTORE_POINT("verifyRestorePoint"),
    START_BINARY_BACKUP("startBinaryBackup"),
    TERMINATE("terminate"),
    GET_BACKUP_INFO("getBackupInfo"),
    START_BINARY_RESTORE("startBinaryRestore"),
    SAVE_S3_SSL_CERTIFICATE("saveS3SslCertificate"),
    GET_S3_SSL_CERTIFICATES_DETAILS("getS3SslCertificatesDetails"),
    CLEANUP_BACKUP("cleanupBackup"),

    CHECK_CLUSTER_STOPPED("checkClusterStopped"),
    RECOVER_CLUSTER("recoverCluster"),
    CREATE_PGBACKREST_CONFIG_FILES("createPgBackRestConfigFiles"),
    CREATE_STREAM_PGBACKREST_CONFIG_FILE("createStreamPgBackRestConfigFile"),
    PREPARE_SEGMENTS_DATA_DIRS("prepareSegmentsDataDirs"),
    BACKUP_ADB_CONFIG_FILES("backupAdbConfigFiles"),
    RESTORE_ADB_CONFIG_FILES("restoreAdbConfigFiles"),
    GET_ADB_FILES_FOR_BACKUP("getAdbFilesForBackup"),
    VERIFY_STORAGE_ACCESS("verifyStorageAccess"),
    ACTUALIZE_ROLES("actualizeRoles"),
    AWAIT_SEGMENT_READY("awaitSegmentReady"),
    RECOVER_SEGMENT("recoverSegment"),
    COPY_S3_CERTIFICATE("copyS3Certificate"),
    LOGICAL_BACKUP("logicalBackup"),
    LOGICAL_RESTORE("logicalRestore"),
    DELETE_LOGICAL_BACKUP("deleteLogicalBackup"),
    SAVE_DDBOOST_CONFIG("saveDDboostPluginConfig"),
    SAVE_S3_PLUGIN_CONFIG("saveS3PluginConfig");

    /**
     * Holds the backup, restore, cluster recovery, config-file and logical backup operations, plus
     * TERMINATE and GET_BACKUP_INFO; it shares no member with ADDITIONAL_OPERATIONS.
     */
    public static final Set<AgentOperation> MAIN_OPERATIONS = new HashSet<>(Arrays.asList(
            VERIFY_RESTORE_POINT,
            START_BINARY_BACKUP,
            TERMINATE,
            GET_BACKUP_INFO,
            START_BINARY_RESTORE,
            CLEANUP_BACKUP,
            CHECK_CLUSTER_STOPPED,
            RECOVER_CLUSTER,
            CREATE_PGBACKREST_CONFIG_FILES,
            CREATE_STREAM_PGBACKREST_CONFIG_FILE,
            PREPARE_SEGMENTS_DATA_DIRS,
            BACKUP_ADB_CONFIG_FILES,
            RESTORE_ADB_CONFIG_FILES,
            LOGICAL_BACKUP,
            LOGICAL_RESTORE,
            DELETE_LOGICAL_BACKUP
    ));

    /**
     * Holds every constant not in MAIN_OPERATIONS, so the two sets together cover the whole enum.
     */
    public static final Set<AgentOperation> ADDITIONAL_OPERATIONS = new HashSet<>(Arrays.asList(
            GET_ADB_SEGMENT_CONFIGURATIONS,
            GET_ADB_VERSION,
            EXECUTE_COMMAND,
            APPLY_CONFIG,
            SAVE_S3_SSL_CERTIFICATE,
            GET_S3_SSL_CERTIFICATES_DETAILS,
            GET_ADB_FILES_FOR_BACKUP,
            VERIFY_STORAGE_ACCESS,
            ACTUALIZE_ROLES,
            AWAIT_SEGMENT_READY,
            RECOVER_SEGMENT,
            COPY_S3_CERTIFICATE,
            SAVE_DDBOOST_CONFIG,
            SAVE_S3_PLUGIN_CONFIG
    ));

    /**
     * Returns the camelCase string given to the constructor, not the constant's Enum.name().
     * AbstractServiceHandler stores this string as the operation of a new cached MessageContext.
     */
    public String getName() {
        return name;
    }

    private final String name;

    AgentOperation(String name) {
        this.name = name;
    }
}
