/*
 * Holds the shared feedback Module named "MuleESB".
 */
package com.ca.apm.agent.extension.mule4.esb.util;

import com.wily.util.feedback.Module;

public class MuleConstants {

    public static final Module MODULE = new Module("MuleESB");

    private MuleConstants() {
    }
}
