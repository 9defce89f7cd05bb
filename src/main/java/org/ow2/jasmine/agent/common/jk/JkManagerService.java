package org.ow2.jasmine.agent.common.jk;

/**
 * Service published by an agent to manage the JK connector of its machine.
 *
 */
public interface JkManagerService {

    /**
     * @return the UUID, as a string, of the agent the service runs on
     */
    String getId();
}
