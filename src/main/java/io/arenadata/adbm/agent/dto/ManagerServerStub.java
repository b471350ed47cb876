/*
 * Pairs a gRPC manager-service stub with the target string it was built for, so holders can tell
 * which server the stub reaches.
 */
package io.arenadata.adbm.agent.dto;

import ADBM.VertxAdbmManagerServiceGrpc;

public class ManagerServerStub {
    private final String target;
    private final VertxAdbmManagerServiceGrpc.AdbmManagerServiceVertxStub stub;

    public String getTarget() {
        return target;
    }

    public VertxAdbmManagerServiceGrpc.AdbmManagerServiceVertxStub getStub() {
        return stub;
    }

    /**
     * Both fields are final and set only here.
     */
    public ManagerServerStub(String target, VertxAdbmManagerServiceGrpc.AdbmManagerServiceVertxStub stub) {
        this.target = target;
        this.stub = stub;
    }
}
