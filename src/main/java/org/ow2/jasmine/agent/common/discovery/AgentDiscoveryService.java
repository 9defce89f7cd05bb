package org.ow2.jasmine.agent.common.discovery;

/**
 * Service published by each agent to make itself known to the server.
 *
 */
public interface AgentDiscoveryService {

    /**
     * @return the UUID of the agent, as a string
     */
    String getId();

    /**
     * @return the OS informations of the agent's machine
     */
    SystemProperties getSystemProperties();
}
