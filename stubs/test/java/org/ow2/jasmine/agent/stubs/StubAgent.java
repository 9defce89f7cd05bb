package org.ow2.jasmine.agent.stubs;

import org.ow2.jasmine.agent.common.discovery.AgentDiscoveryService;
import org.ow2.jasmine.agent.common.discovery.SystemProperties;
import org.ow2.jasmine.agent.common.jk.JkManagerService;

/**
 * Stand-in for an agent on a managed machine: its agent service, which gives the agent's id and
 * the OS informations of this machine, and its JK manager service, which gives the same id.
 */
public class StubAgent implements AgentDiscoveryService, JkManagerService {

    private final String id;

    public StubAgent(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    public SystemProperties getSystemProperties() {
        return new SystemProperties();
    }
}
