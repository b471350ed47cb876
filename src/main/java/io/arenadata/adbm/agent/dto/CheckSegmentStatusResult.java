package io.arenadata.adbm.agent.dto;

import io.vertx.core.json.JsonObject;

import lombok.Value;

/**
 * A segment's configuration and the output of its readiness check.
 */
@Value
public class CheckSegmentStatusResult {
    int dbId;
    int segId;
    String role;
    String status;
    JsonObject result;
}
