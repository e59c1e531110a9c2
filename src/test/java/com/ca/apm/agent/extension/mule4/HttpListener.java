package com.ca.apm.agent.extension.mule4;

/** An extension operation class named as the HTTP connector's listener, whose operations are not traced. */
public class HttpListener {
    public void onRequest() {
    }
}
