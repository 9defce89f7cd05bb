package org.ow2.jasmine.agent.server.discovery;

import java.util.ArrayList;
import java.util.List;

import org.ow2.jasmine.agent.common.discovery.ApplicationDiscoveryService;
import org.ow2.jasmine.agent.server.Agent;
import org.ow2.util.log.Log;
import org.ow2.util.log.LogFactory;

/**
 * Runs the discovery services of an agent one after the other, hands their results to the agent
 * and ends the agent's discovery once all have run.
 *
 */
public class DiscoveryServiceRunner extends Thread {
	private static Log logger = LogFactory.getLog(DiscoveryServiceRunner.class);

	private List<ApplicationDiscoveryService> services;
	private Agent agent;

	/**
	 * The list is copied, so services bound while the discovery runs wait for the next one.
	 */
	public DiscoveryServiceRunner(List<ApplicationDiscoveryService> services, Agent agent) {
		this.services = new ArrayList<ApplicationDiscoveryService>(services);
		this.agent = agent;
	}

	/**
	 * A service that throws is logged and skipped, so the discovery always ends.
	 */
	public void run() {
		for (ApplicationDiscoveryService service : services) {
			try {
				// Each service's result goes to the agent as soon as it returns, in list order.
				agent.addDiscoveredApplication(service.discoverApplications());
			} catch (Exception e) {
				logger.error("Discovery of type {0} failed on agent {1} : {2}",
						new Object[] { service.getType(), service.getId(), e });
			}
		}
		// Reached after every service, even when all of them threw or the list was empty.
		agent.endDiscovery();
	}
}
