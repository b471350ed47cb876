package io.arenadata.adbm.agent.service.cache.impl;

import io.arenadata.adbm.agent.dao.rocksDb.RocksDbRepository;
import io.arenadata.adbm.agent.dao.rocksDb.model.MessageContext;

import org.springframework.stereotype.Service;

/**
 * Caches the requests of running operations by operationId.
 */
@Service
public class RocksDbOperationCacheMessageService extends RocksDbCacheMessageService<String, MessageContext<String>> {

    public RocksDbOperationCacheMessageService(RocksDbRepository<String, MessageContext<String>> rocksDbRepository) {
        super(rocksDbRepository);
    }

    /**
     * Drops the request from its operation's context, and the context once no request is left.
     */
    @Override
    public void removeByRequestId(String operationId, String requestId) {
        rocksDbRepository.deleteByFunction(operationId, context -> {
            context.getRequests().removeIf(request -> requestId.equals(request.getRequestId()));
            if (context.getRequests().isEmpty()) {
                rocksDbRepository.delete(operationId);
            } else {
                rocksDbRepository.save(operationId, context);
            }
        });
    }
}
