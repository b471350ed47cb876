package io.arenadata.adbm.common.model.instance;

/**
 * Keys of the Eureka instance metadata that agents and managers publish.
 */
public enum InstanceMetadataType {
    TYPE("type"),
    STATUS("status"),
    ADB_CLUSTER_NAME("adbClusterName"),
    VERSION("version"),
    SERVER_ROLES("serverRoles"),
    HOST_NAME("hostName"),
    GRPC_PORT("grpcPort");

    private final String value;

    InstanceMetadataType(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
