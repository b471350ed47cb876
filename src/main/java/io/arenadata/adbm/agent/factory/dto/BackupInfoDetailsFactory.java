package io.arenadata.adbm.agent.factory.dto;

import io.arenadata.adbm.agent.pgbackrest.dto.response.GetBackupInfoResponse;
import io.arenadata.adbm.common.model.response.BackupInfoDetail;

import java.util.Collection;
import java.util.List;

/**
 * Turns pgBackRest info responses into one detail per backup.
 */
public interface BackupInfoDetailsFactory {
    List<BackupInfoDetail> create(Collection<GetBackupInfoResponse> getBackupInfoResponses);
}
