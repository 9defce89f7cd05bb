package org.ow2.jasmine.agent.common.discovery;

import java.util.List;

/**
 * Service published by an agent to discover the applications of one type on its machine.
 *
 */
public interface ApplicationDiscoveryService {

    /**
     * @return the UUID, as a string, of the agent the service runs on
     */
    String getId();

    /**
     * @return the type of the applications this service discovers
     */
    String getType();

    /**
     * Runs the discovery.
     * @return the applications found
     */
    List<Application> discoverApplications();
}
