/*
 * Flattens pgBackRest backup info responses into a list with one BackupInfoDetail per backup: for
 * every response, for every backup info in it, for every backup in that info. Each detail combines
 * fields of the backup itself, the first archive entry of its backup info, and values that Utils
 * derives from the stanza prefix and the backup info name. Within a response, backup infos and
 * backups keep their order. A backup info with no archive entry stops the whole build with an
 * exception.
 */
package io.arenadata.adbm.agent.factory.dto.impl;

import io.arenadata.adbm.agent.factory.dto.BackupInfoDetailsFactory;
import io.arenadata.adbm.agent.pgbackrest.dto.backupconfig.Archive;
import io.arenadata.adbm.agent.pgbackrest.dto.backupconfig.Backup;
import io.arenadata.adbm.agent.pgbackrest.dto.backupconfig.DatabaseRef;
import io.arenadata.adbm.agent.pgbackrest.dto.response.GetBackupInfoResponse;
import io.arenadata.adbm.common.model.response.BackupInfoDetail;
import io.arenadata.adbm.common.utils.Utils;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import org.springframework.stereotype.Component;

@Component("backupInfoDetailsForCreateFactory")
public class BackupInfoDetailsForCreateFactory implements BackupInfoDetailsFactory {
    @Override
    public List<BackupInfoDetail> create(Collection<GetBackupInfoResponse> getBackupInfoResponses) {
        return getBackupInfoResponses.stream().flatMap(r ->
                r.getBackupInfo()
                        .stream()
                        .flatMap(backupInfo -> {
                            // Only the first archive entry is used, and its max and min go into
                            // every detail built from this backup info. An empty archive list
                            // throws IllegalStateException, so one incomplete backup info fails
                            // the whole call instead of being skipped.
                            Archive archive = backupInfo.getArchive().stream().findFirst().orElseThrow(() ->
                                    new IllegalStateException("Backup info doesn't have archive details"));
                            return backupInfo.getBackup().stream()
                                    .map(b -> new BackupInfoDetail(
                                            Utils.getSegmentIdFromStanza(r.getStanzaPrefix(), backupInfo.getName()),
                                            backupInfo.getName(), b.getLabel(), b.getType(), b.getInfo().getSize(),
                                            b.getInfo().getRepository().getDelta(),
                                            b.getTimestamp().getStart(), b.getTimestamp().getStop(),
                                            b.getArchive().getStart(), b.getArchive().getStop(),
                                            archive.getMax(), archive.getMin(),
                                            getDatabases(b),
                                            Utils.getTimelineIdFromStanza(backupInfo.getName()),
                                            backupInfo.getBackupConfigId(),
                                            backupInfo.getRepoHash()
                                    ))
                                    .collect(Collectors.toList())
                                    .stream();
                        })
                        .collect(Collectors.toList())
                        .stream())
                .collect(Collectors.toList());
    }

    /**
     * A null database reference list yields an empty list, so the constructor always receives a
     * non-null collection of database names.
     */
    private Collection<String> getDatabases(Backup backup) {
        return Optional.ofNullable(backup.getDatabaseRef())
                .map(databaseRefs -> databaseRefs.stream().map(DatabaseRef::getName).collect(Collectors.toList()))
                .orElse(Collections.emptyList());
    }
}
