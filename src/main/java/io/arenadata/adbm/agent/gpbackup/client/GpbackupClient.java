/*
 * Both calls return their response object directly rather than a future, so the caller has the
 * outcome as soon as the method returns.
 */
package io.arenadata.adbm.agent.gpbackup.client;

import io.arenadata.adbm.agent.gpbackup.dto.request.GpbackupRequest;
import io.arenadata.adbm.agent.gpbackup.dto.request.GprestoreRequest;
import io.arenadata.adbm.agent.gpbackup.dto.response.GpbackupResponse;
import io.arenadata.adbm.agent.gpbackup.dto.response.GprestoreResponse;

/**
 * Runs gpbackup and gprestore and reports their result.
 */
public interface GpbackupClient {
    GpbackupResponse backup(GpbackupRequest request);

    GprestoreResponse restore(GprestoreRequest request);
}
