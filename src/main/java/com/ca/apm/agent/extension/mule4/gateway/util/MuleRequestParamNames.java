package com.ca.apm.agent.extension.mule4.gateway.util;

/**
 * Keys of the request parameters the tracers keep, and the request header names they read. Mule
 * gives header names in lower case, so the header names are lower case too.
 */
public enum MuleRequestParamNames {

    /**
     * These three are storage keys, not header names, so their case and spaces are kept.
     */
    REQUEST_PARAMETERS("MuleRequestParameters"),
    REQUEST_PATH("Request Path"),
    REQUEST_URL("Request URL"),
    CLIENT_ID("client_id"),
    COR_ID("corid");

    private final String value;

    MuleRequestParamNames(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
