package org.ow2.jasmine.agent.server.discovery;

import java.util.List;

import org.ow2.jasmine.agent.server.Agent;

/**
 * Remote interface for managing the agents and the discovery of applications on them.
 *
 */
public interface DiscoveryManager {
	
	/**
	 * Get the list of agent.
	 * @return the list of agent
	 */
	public List<Agent> getAgentList();
	
	/**
	 * Set the list of agent.
	 * @param list
	 */
	public void setAgentList( List<Agent> list);
	
	/**
	 * Launch the discovery on the agent identified by the ID
	 * @param agentId
	 */
	public void launchDiscoveryOnAgent(String agentId);

	/**
	 * Publish an update of the agent identified by the ID.
	 * @param agentId
	 */
	public void updateAgent(String agentId);

}
