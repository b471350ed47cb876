package io.arenadata.adbm.agent.service.discovery;

import io.arenadata.adbm.agent.dto.ManagerServerStub;

import java.util.Collection;
import java.util.Optional;

/**
 * Registry of gRPC stubs for manager servers, keyed by target. Lookups return empty when nothing
 * is registered for that target.
 */
public interface ManagerDiscoveryService {

    /**
     * Get any manager server stub
     * @return manager server stub
     */
    Optional<ManagerServerStub> get();

    /**
     * Get manager server stub by target host name
     * @return manager server stub
     */
    Optional<ManagerServerStub> get(String target);

    /**
     * Get all manager servers stubs
     * @return all manager server stubs
     */
    Collection<ManagerServerStub> getAll();

    /**
     * Remove manager server stub from registry
     * @param target - Manager host name
     */
    void remove(String target);

    /**
     * Update server stubs
     */
    void update();

}
