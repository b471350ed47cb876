/*
 * Vert.x Future-based contract for checking mirror and standby presence and running segment status
 * operations.
 */
package io.arenadata.adbm.agent.service.operation;

import ADBM.agent.EmptyRequest;

import io.vertx.core.Future;

public interface CheckSegmentStatusService {
    Future<Boolean> isMirrorPresent();

    Future<Void> startWait(EmptyRequest request);

    Future<Boolean> isStandbyPresent();

    Future<Void> checkStatus(EmptyRequest request);
}
