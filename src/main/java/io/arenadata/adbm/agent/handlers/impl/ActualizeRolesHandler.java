/*
 * Answers an ACTUALIZE_ROLES event-bus message by detecting this host's agent roles again, writing
 * them into the Eureka instance metadata, and replying with the role names as JSON. handle drives
 * the flow. actualizeAgentRoles does the detection and the metadata update through
 * FutureExecutor.tryExecuteBlocking. The outcome of its future decides whether the message gets a
 * reply or a 500 failure.
 */
package io.arenadata.adbm.agent.handlers.impl;

import ADBM.agent.ActualizeRolesResponse;

import com.netflix.appinfo.ApplicationInfoManager;

import io.arenadata.adbm.agent.handlers.AgentOperation;
import io.arenadata.adbm.agent.handlers.ServiceHandler;
import io.arenadata.adbm.agent.service.role.HostRoleDetectionService;
import io.arenadata.adbm.common.model.instance.InstanceMetadataType;
import io.arenadata.adbm.common.model.role.AgentRole;
import io.arenadata.adbm.common.utils.FutureExecutor;
import io.arenadata.adbm.common.utils.ProtoUtil;
import io.vertx.core.Future;
import io.vertx.core.eventbus.Message;

import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang.exception.ExceptionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service
public class ActualizeRolesHandler implements ServiceHandler<String> {
    private static final Logger log = LoggerFactory.getLogger(ActualizeRolesHandler.class);

    private final FutureExecutor futureExecutor;
    private final HostRoleDetectionService hostRoleDetectionService;
    private final ApplicationInfoManager applicationInfoManager;

    @Override
    public void handle(Message<String> emptyRequest) {
        actualizeAgentRoles()
            .onSuccess(agentRoles -> {
                // Roles are sent by enum name and collected into a set, so the reply lists each
                // role once.
                String message = ProtoUtil.protobufToJson(
                    ActualizeRolesResponse.newBuilder()
                        .addAllRoles(agentRoles.stream().map(Enum::name).collect(Collectors.toSet()))
                        .build()
                );
                emptyRequest.reply(message);
            })
            .onFailure(error -> {
                log.error(error.getMessage(), error);
                // Only the root cause's message goes back to the sender; the full stack trace
                // stays in the log.
                emptyRequest.fail(500,
                    ExceptionUtils.getRootCauseMessage(error));
            });
    }

    private Future<Set<AgentRole>> actualizeAgentRoles() {
        // The detection, the metadata write and the registration all run in the callable given to
        // futureExecutor.tryExecuteBlocking, which supplies the returned future.
        return futureExecutor.tryExecuteBlocking(() -> {
            Map<String, String> metadata = applicationInfoManager.getInfo().getMetadata();
            Set<AgentRole> agentRoles = hostRoleDetectionService.getRoles();

            // Roles are stored under the SERVER_ROLES key as one comma-space string, in the set's
            // iteration order. For example, roles A and B become "A, B", and an empty set stores
            // an empty string.
            metadata.put(InstanceMetadataType.SERVER_ROLES.getValue(),
                agentRoles.stream()
                    .map(Enum::name)
                    .collect(Collectors.joining(", "))
            );

            // Hands the updated map back to the ApplicationInfoManager so the registered instance
            // metadata carries the new role list.
            applicationInfoManager.registerAppMetadata(metadata);

            log.info("Actualized agent roles. Actual roles: {}", agentRoles);
            return agentRoles;
        });
    }

    @Override
    public AgentOperation getOperation() {
        return AgentOperation.ACTUALIZE_ROLES;
    }

    public ActualizeRolesHandler(FutureExecutor futureExecutor,
                                 HostRoleDetectionService hostRoleDetectionService,
                                 ApplicationInfoManager applicationInfoManager) {
        this.futureExecutor = futureExecutor;
        this.hostRoleDetectionService = hostRoleDetectionService;
        this.applicationInfoManager = applicationInfoManager;
    }
}
