/*
 * Maps one backup entry of a JSON document onto Jackson-bound fields, nesting other DTOs of this
 * package for the archive, database, info, lsn and timestamp parts. Unknown JSON keys are skipped
 * on reading and null fields are left out on writing, so a partly filled object serializes to only
 * the keys that were set. The with-methods change this instance and return it, letting callers
 * chain setters while building one object.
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
import java.util.Collection;
import java.util.List;

@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonPropertyOrder({
        "archive",
        "backrest",
        "database",
        "error",
        "info",
        "label",
        "lsn",
        "prior",
        "reference",
        "timestamp",
        "type"
})
@JsonIgnoreProperties(ignoreUnknown = true)
@Data
@AllArgsConstructor
@NoArgsConstructor
public class Backup implements Serializable {

    @JsonProperty("archive")
    private ArchiveDetail archive;
    @JsonProperty("backrest")
    private Backrest backrest;
    @JsonProperty("database")
    private DatabaseDetail database;
    @JsonProperty("error")
    private Boolean error;
    @JsonProperty("info")
    private Info info;
    @JsonProperty("label")
    private String label;
    @JsonProperty("lsn")
    private Lsn lsn;
    @JsonProperty("prior")
    private String prior;
    @JsonProperty("reference")
    private List<String> reference = null;
    @JsonProperty("timestamp")
    private Timestamp timestamp;
    @JsonProperty("type")
    private String type;

    // The JSON key is hyphenated, so this annotation is what ties it to the field; it is not in
    // the property order list, so Jackson writes it after the listed keys, and it has no
    // with-method, leaving the setter or constructor to fill it.
    @JsonProperty("database-ref")
    private Collection<DatabaseRef> databaseRef;

    private final static long serialVersionUID = 4697995134919918969L;

    public Backup withArchive(ArchiveDetail archive) {
        this.archive = archive;
        return this;
    }

    public Backup withBackrest(Backrest backrest) {
        this.backrest = backrest;
        return this;
    }

    public Backup withDatabase(DatabaseDetail database) {
        this.database = database;
        return this;
    }

    public Backup withError(Boolean error) {
        this.error = error;
        return this;
    }

    public Backup withInfo(Info info) {
        this.info = info;
        return this;
    }

    public Backup withLabel(String label) {
        this.label = label;
        return this;
    }

    public Backup withLsn(Lsn lsn) {
        this.lsn = lsn;
        return this;
    }

    public Backup withPrior(String prior) {
        this.prior = prior;
        return this;
    }

    // Stores the given list reference itself, so later changes to the caller's list show through
    // this object.
    public Backup withReference(List<String> reference) {
        this.reference = reference;
        return this;
    }

    public Backup withTimestamp(Timestamp timestamp) {
        this.timestamp = timestamp;
        return this;
    }

    public Backup withType(String type) {
        this.type = type;
        return this;
    }

}
