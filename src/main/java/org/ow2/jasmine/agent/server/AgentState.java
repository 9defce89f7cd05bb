package org.ow2.jasmine.agent.server;

/**
 * Possible states of the agent
 *
 */
public enum AgentState {
    /**
     * Order is part of the data: Agent exchanges the state as its ordinal, so reordering or
     * inserting constants changes the meaning of stored or transmitted ints.
     */
    STOPPED,RUNNING,UNKNOWN
}
