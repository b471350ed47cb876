/*
 * Builds a flat list of BackupInfoDetail, one per backup of every backup info of every response,
 * but tolerates backup infos that lack archive details. Such an info adds nothing to the result
 * instead of raising an error, so its backups are left out without notice. Building each detail is
 * moved into a helper that copies the backup fields, the first archive's max and min, and values
 * that Utils derives from the stanza prefix and the backup info name.
 */
package io.arenadata.adbm.agent.factory.dto.impl;

import io.arenadata.adbm.agent.factory.dto.BackupInfoDetailsFactory;
import io.arenadata.adbm.agent.pgbackrest.dto.backupconfig.Archive;
import io.arenadata.adbm.agent.pgbackrest.dto.backupconfig.Backup;
import io.arenadata.adbm.agent.pgbackrest.dto.backupconfig.BackupInfo;
import io.arenadata.adbm.agent.pgbackrest.dto.backupconfig.DatabaseRef;
import io.arenadata.adbm.agent.pgbackrest.dto.response.GetBackupInfoResponse;
import io.arenadata.adbm.common.model.response.BackupInfoDetail;
import io.arenadata.adbm.common.utils.Utils;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.springframework.stereotype.Component;

@Component("backupInfoDetailsForGetFactory")
public class BackupInfoDetailsForGetFactory implements BackupInfoDetailsFactory {
    @Override
    public List<BackupInfoDetail> create(Collection<GetBackupInfoResponse> getBackupInfoResponses) {
        return getBackupInfoResponses.stream().flatMap(r ->
                r.getBackupInfo()
                        .stream()
                        // backup infos without archive details are skipped
                        .flatMap(backupInfo ->
                                backupInfo.getArchive()
                                        .stream()
                                        .findFirst()
                                        .map(archive ->
                                                backupInfo.getBackup().stream()
                                                        .map(b -> getBackupInfoDetail(r, backupInfo, archive, b))
                                                        .collect(Collectors.toList())
                                                        .stream())
                                        .orElse(Stream.empty()))
                        .collect(Collectors.toList()).stream())
                .collect(Collectors.toList());
    }

    /**
     * Argument order in the constructor call matters: the timestamp and backup archive pairs are
     * passed start first, while the info archive is passed max before min.
     */
    private BackupInfoDetail getBackupInfoDetail(GetBackupInfoResponse response, BackupInfo backupInfo,
                                                 Archive archive, Backup backup) {
        return new BackupInfoDetail(
                Utils.getSegmentIdFromStanza(response.getStanzaPrefix(), backupInfo.getName()),
                backupInfo.getName(), backup.getLabel(), backup.getType(), backup.getInfo().getSize(),
                backup.getInfo().getRepository().getDelta(), backup.getTimestamp().getStart(), backup.getTimestamp().getStop(),
                backup.getArchive().getStart(), backup.getArchive().getStop(), archive.getMax(), archive.getMin(),
                getDatabases(backup),
                Utils.getTimelineIdFromStanza(backupInfo.getName()),
                backupInfo.getBackupConfigId(),
                backupInfo.getRepoHash());
        }

    /**
     * A missing database reference list becomes an empty list, never null.
     */
    private List<String> getDatabases(Backup backup) {
        return Optional.ofNullable(backup.getDatabaseRef())
                .map(databaseRefs -> databaseRefs.stream().map(DatabaseRef::getName).collect(Collectors.toList()))
                .orElse(Collections.emptyList());
    }
}
