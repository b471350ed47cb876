/*
 * Top-level Jackson DTO of this package that collects lists of archive, backup, db and repo
 * objects plus a status, and adds two keys of its own, backupConfigId and repoHash, that sit
 * outside the declared property order. Its with-methods change this instance and return it for
 * chaining.
 */
package io.arenadata.adbm.agent.pgbackrest.dto.backupconfig;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;
import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.io.Serializable;
import java.util.List;

@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonPropertyOrder({
        "archive",
        "backup",
        "cipher",
        "db",
        "name",
        "repo",
        "status"
})
@JsonIgnoreProperties(ignoreUnknown = true)
@Data
@AllArgsConstructor
@NoArgsConstructor
public class BackupInfo implements Serializable {
    @JsonProperty("archive")
    private List<Archive> archive = null;

    // Holds Backup entries whose nested fields are bound the same way, so reading this class fills
    // the whole nested tree in one pass.
    @JsonProperty("backup")
    private List<Backup> backup = null;
    @JsonProperty("cipher")
    private String cipher;
    @JsonProperty("db")
    private List<Db> db = null;
    @JsonProperty("name")
    private String name;
    @JsonProperty("repo")
    private List<Repo> repo = null;
    @JsonProperty("status")
    private StatusDetail status;

    // A primitive int, so NON_NULL never omits it: it is always written, and it reads as 0 when
    // the key is missing from the input.
    @JsonProperty("backupConfigId")
    private int backupConfigId;

    // Written after the listed keys, like backupConfigId, and dropped on writing when null.
    @JsonProperty("repoHash")
    private String repoHash;
    private final static long serialVersionUID = -3561803688899820142L;

    public BackupInfo withArchive(List<Archive> archive) {
        this.archive = archive;
        return this;
    }

    public BackupInfo withBackup(List<Backup> backup) {
        this.backup = backup;
        return this;
    }

    public BackupInfo withCipher(String cipher) {
        this.cipher = cipher;
        return this;
    }

    public BackupInfo withDb(List<Db> db) {
        this.db = db;
        return this;
    }

    public BackupInfo withName(String name) {
        this.name = name;
        return this;
    }

    public BackupInfo withRepo(List<Repo> repo) {
        this.repo = repo;
        return this;
    }

    public BackupInfo withStatus(StatusDetail status) {
        this.status = status;
        return this;
    }

    public BackupInfo withBackupConfigId(int backupConfigId) {
        this.backupConfigId = backupConfigId;
        return this;
    }

    public BackupInfo withRepoHash(String repoHash) {
        this.repoHash = repoHash;
        return this;
    }

}
