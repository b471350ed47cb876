/*
 * One constant, whose getValue gives the string form "adbm-agent".
 */
package io.arenadata.adbm.common.model.instance;

public enum InstanceType {
    ADBM_AGENT("adbm-agent");

    private final String value;

    InstanceType(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
