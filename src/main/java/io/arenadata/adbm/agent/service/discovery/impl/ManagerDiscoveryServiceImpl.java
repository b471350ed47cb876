/*
 * Keeps a live registry of gRPC stubs for the manager servers that Eureka reports, keyed by
 * "host:port". update() asks Eureka for the manager application's UP instances that publish a
 * numeric gRPC port. It then shuts down and drops stubs whose target is gone and creates stubs for
 * new targets, while remove() drops a single target. Both writers hold the map's monitor, so a
 * refresh and a removal never interleave. Readers (get, getAll) use the concurrent map without the
 * lock and may see the state before or after a refresh.
 */
package io.arenadata.adbm.agent.service.discovery.impl;

import com.netflix.appinfo.InstanceInfo;
import com.netflix.discovery.EurekaClient;

import io.arenadata.adbm.agent.dto.ManagerServerStub;
import io.arenadata.adbm.agent.factory.GrpcStubFactory;
import io.arenadata.adbm.agent.service.discovery.ManagerDiscoveryService;
import io.arenadata.adbm.common.model.instance.InstanceMetadataType;
import io.grpc.ManagedChannel;

import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import org.apache.commons.lang3.math.NumberUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

@Service
public class ManagerDiscoveryServiceImpl implements ManagerDiscoveryService {
    private static final Logger log = LoggerFactory.getLogger(ManagerDiscoveryServiceImpl.class);

    private final GrpcStubFactory grpcStubFactory;
    private final EurekaClient eurekaClient;
    /**
     * Concurrent so readers can iterate it without the lock while the synchronized writers change
     * it.
     */
    private final Map<String, ManagerServerStub> servers = new ConcurrentHashMap<>();
    private final String managerApplicationName;

    public ManagerDiscoveryServiceImpl(GrpcStubFactory grpcStubFactory,
                                       EurekaClient eurekaClient,
                                       @Value("${manager.app-name:ADBM MANAGER}")
                                               String managerApplicationName) {
        this.grpcStubFactory = grpcStubFactory;
        this.eurekaClient = eurekaClient;
        this.managerApplicationName = managerApplicationName;
    }

    @Override
    public Optional<ManagerServerStub> get() {
        // The concurrent map has no defined order, so this yields any registered server, or empty
        // when none is registered.
        return servers.values()
                .stream()
                .findFirst();
    }

    @Override
    public Optional<ManagerServerStub> get(String target) {
        return Optional.ofNullable(servers.get(target));
    }

    @Override
    public Collection<ManagerServerStub> getAll() {
        // A live view of the map, not a snapshot: later updates show through it.
        return servers.values();
    }

    @Override
    public void remove(String target) {
        // Java monitors are reentrant, so update() can call this while it already holds the same
        // lock.
        synchronized (servers) {
            try {
                // Only a target that is in the map has its channel shut down; an unknown target
                // does nothing. A failure during shutdown is only logged by message, and the entry
                // stays removed.
                Optional.ofNullable(servers.remove(target))
                        .ifPresent(server -> {
                            ((ManagedChannel) server.getStub().getChannel()).shutdown();
                            log.info("Remove server: {}", target);
                        });
            }
            catch (Exception ex) {
                log.error(ex.getMessage());
            }
        }
    }

    @Override
    public void update() {
        synchronized (servers) {
            Collection<String> targets = getTargets();

            try {
                // Stale targets go first: e.g. stored {a:1, b:2} with Eureka reporting {b:2, c:3}
                // removes a:1 and shuts its channel, keeps b:2 untouched, and leaves c:3 to be
                // built below.
                servers.keySet()
                        .stream()
                        .filter(t -> !targets.contains(t))
                        .forEach(this::remove);

                // New stubs collect in a side map and are published together. A target whose stub
                // creation throws is logged and left out, so it stays absent and the next update()
                // tries it again.
                Map<String, ManagerServerStub> addedServers = new HashMap<>();

                targets.stream()
                        .distinct()
                        .filter(t -> !servers.containsKey(t))
                        .forEach(t -> {
                            try {
                                addedServers.put(t, new ManagerServerStub(t,
                                        grpcStubFactory.getManagerStub(t)));
                            }
                            catch (Exception ex) {
                                log.error(ex.getMessage());
                            }
                        });

                servers.putAll(addedServers);
            }
            catch (Exception ex) {
                log.error(ex.getMessage());
            }
        }
    }

    /**
     * Only instances with status UP and a numeric gRPC port count. The result is a set, so
     * duplicate host:port pairs collapse into one.
     */
    private Collection<String> getTargets() {
        // When Eureka returns no application under the configured name there are no targets, so
        // update() then removes every stub.
        return Optional.ofNullable(eurekaClient.getApplication(managerApplicationName))
                .map(app -> app.getInstances()
                        .stream()
                        .filter(instanceInfo -> InstanceInfo.InstanceStatus.UP.equals(instanceInfo.getStatus()))
                        .filter(instanceInfo -> NumberUtils.isDigits(instanceInfo.getMetadata().get(InstanceMetadataType.GRPC_PORT.getValue())))
                        .sorted(Comparator.comparingLong(i -> i.getLeaseInfo().getServiceUpTimestamp()))
                        .map(this::getTargetServer)
                        .collect(Collectors.toSet()))
                .orElse(Collections.emptySet());
    }

    /**
     * Builds "host:port", e.g. host "mgr1" with GRPC_PORT "9090" gives "mgr1:9090". getTargets()
     * passes only instances whose port is numeric.
     */
    private String getTargetServer(InstanceInfo instanceInfo) {
        // The port is reparsed as an int, so leading zeros drop: "09090" becomes 9090.
        return String.format("%s:%s",
                instanceInfo.getHostName(),
                Integer.parseInt(instanceInfo.getMetadata().get(InstanceMetadataType.GRPC_PORT.getValue())));
    }
}
