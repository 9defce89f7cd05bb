package org.ow2.jasmine.agent.server.discovery;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.ow2.jasmine.agent.server.Agent;

/**
 * This class keep all the informations on the agents and servers forth discovered. 
 *
 */
public class DiscoveryManagerImpl {  
	
	private static DiscoveryManagerImpl discImpl=null; 
	private List<Agent> agentList;
	private Map<Long,UUID> serviceIdagentIdMatch;
	/**
	 * Default constructor of DiscoveryManager
	 */
	private DiscoveryManagerImpl(){
		agentList = new CopyOnWriteArrayList<Agent>();
		serviceIdagentIdMatch = new ConcurrentHashMap<Long,UUID>();
	}
	/**
	 * Singleton pattern
	 * @return instance of DiscoveryManagerImpl
	 */
	public static synchronized DiscoveryManagerImpl getInstance(){
		if (discImpl==null){
			discImpl = new DiscoveryManagerImpl();
		}
		return discImpl;
	}
	/**
	 * From a UUID returns an Agent instance
	 * @param id
	 * @return Agent
	 */
	public Agent getAgentFromUUID(UUID id){
		for (Agent a : DiscoveryManagerImpl.getInstance().getAgentList()){
			if (a.getIdAsUUID().equals(id)){
				return a;
			}
		}
		return null;
	}
	/**
	 * Returns the list of agent
	 * @return List<Agent>
	 */
	public List<Agent> getAgentList() {
		return agentList;
	}
	/**
	 * Set the list of agent
	 * @param list
	 */
	public void setAgentList(List<Agent> list) {
		this.agentList = new CopyOnWriteArrayList<Agent>(list);
	}
	public Map<Long, UUID> getServiceIdagentIdMatch() {
		return serviceIdagentIdMatch;
	}
	public void setServiceIdagentIdMatch(Map<Long, UUID> serviceIdagentIdMatch) {
		this.serviceIdagentIdMatch = serviceIdagentIdMatch;
	}
	/**
	 * Launch discovery on an agent
	 * @param agentId
	 */
	public void launchDiscoveryOnAgent(String agentId) {
		// Throws NullPointerException if no agent has this id, and IllegalArgumentException if the
		// string is not a UUID.
		DiscoveryManagerImpl.getInstance().getAgentFromUUID(UUID.fromString(agentId)).discoverApplications();
	}

}
