package com.ca.apm.agent.extension.mule4.gateway.util;

import com.wily.util.feedback.IModuleFeedbackChannel;

/**
 * Process-wide holder of the agent's feedback channel, for the static helpers that have no agent
 * of their own. The first channel given is kept.
 */
public class ModuleFeedbackHolder {

    private static final ModuleFeedbackHolder INSTANCE = new ModuleFeedbackHolder();

    private volatile IModuleFeedbackChannel moduleFeedback;

    private ModuleFeedbackHolder() {
    }

    public static ModuleFeedbackHolder getInstance() {
        return INSTANCE;
    }

    /**
     * Synchronized, so only one first caller sets the channel. A null channel leaves it unset, so
     * a later call can still set it.
     */
    public synchronized void ensureModuleFeedbackObject(IModuleFeedbackChannel channel) {
        if (moduleFeedback == null) {
            moduleFeedback = channel;
        }
    }

    public IModuleFeedbackChannel getModuleFeedback() {
        // Null until a non-null channel is given.
        return moduleFeedback;
    }
}
