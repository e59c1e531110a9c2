/*
 * Enum that pairs each constant with a string; METRIC_SEPARATOR carries ":".
 */
package com.ca.apm.agent.extension.mule4.gateway.util;

public enum Mule4Gateway {

    METRIC_SEPARATOR(":");

    private final String value;

    Mule4Gateway(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
