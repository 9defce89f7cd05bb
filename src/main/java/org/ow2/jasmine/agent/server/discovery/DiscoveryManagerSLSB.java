package org.ow2.jasmine.agent.server.discovery;

import java.util.List;
import java.util.UUID;

import javax.ejb.Remote;
import javax.ejb.Stateless;
import javax.jms.Connection;
import javax.jms.ConnectionFactory;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageProducer;
import javax.jms.Session;
import javax.jms.Topic;
import javax.naming.Context;
import javax.naming.InitialContext;

import org.apache.felix.ipojo.annotations.Bind;
import org.apache.felix.ipojo.annotations.Component;
import org.apache.felix.ipojo.annotations.Unbind;
import org.osgi.framework.ServiceReference;
import org.ow2.jasmine.agent.common.discovery.AgentDiscoveryService;
import org.ow2.jasmine.agent.common.discovery.SystemProperties;
import org.ow2.jasmine.agent.server.Agent;
import org.ow2.jasmine.agent.server.AgentState;
import org.ow2.jasmine.agent.server.event.AgentEvent;
import org.ow2.jasmine.agent.server.event.AgentEventType;
import org.ow2.util.log.Log;
import org.ow2.util.log.LogFactory;

/**
 * iPOJO component and stateless bean implementing DiscoveryManager. It tracks the
 * agent discovery services and publishes agent changes.
 *
 */
@Stateless(mappedName = "agent/discoverymanager")
@Remote(DiscoveryManager.class)
@Component(name = "JASMINe Discovery Manager")
public class DiscoveryManagerSLSB implements DiscoveryManager {
    private static Log logger = LogFactory.getLog(DiscoveryManagerSLSB.class);

    /**
     * Get the list of agent
     */
	public List<Agent> getAgentList() {
		return this.getAgentListImpl();
	}
	
	private List<Agent> getAgentListImpl() {
		return DiscoveryManagerImpl.getInstance().getAgentList();
	}
	
	/**
	 * Set the list of agent.
	 */
	public void setAgentList(List<Agent> list) {
		this.setAgentListImpl(list);
	}
	private void setAgentListImpl(List<Agent> list) {
		DiscoveryManagerImpl.getInstance().setAgentList(list);
	}
	
	/**
	 * Launch the discovery on the agent identified by the ID
	 */
	public void launchDiscoveryOnAgent(String agentId) {
		this.launchDiscoveryOnAgentImpl(agentId);
	}
	private void launchDiscoveryOnAgentImpl(String idAgent) {
		DiscoveryManagerImpl.getInstance().launchDiscoveryOnAgent(idAgent);
	}
	

	/**
	 * Registers the agent providing the service, or updates it if already known,
	 * and publishes the change on the topic.
	 */
	@Bind(optional = true, aggregate = true)
	public void bindAgentDiscoveryService(AgentDiscoveryService service,
			ServiceReference reference) {
		this.bindAgentDiscoveryServiceImpl(service, reference);
	}
	
	/**
	 * An agent re-binding with a known id keeps its application list but takes the new system
	 * properties and is reset to running with no discovery in progress. In both branches the
	 * framework's "service.id" is mapped to the agent id so unbind can find the agent.
	 */
	private void bindAgentDiscoveryServiceImpl(AgentDiscoveryService service,
			ServiceReference reference) {
		
		Agent a = DiscoveryManagerImpl.getInstance().getAgentFromUUID(UUID.fromString(service.getId()));
		if ( a != null){
			a.setSystemProperties(service.getSystemProperties());
			a.setState(AgentState.RUNNING);
			a.setIsDiscoveryRunning(false);
			logger.info("Agent {0} re-registered with the following OS properties", new Object[]{a.getAgentId()});
			UUID id = UUID.fromString(service.getId());
			// The framework's "service.id" property is a Long, so the cast holds and the key type
			// matches the map.
			DiscoveryManagerImpl.getInstance().getServiceIdagentIdMatch().put((Long)reference.getProperty("service.id"), id);
			a.getSystemProperties().printSystemConfiguration();
			this.updateAgentListOnTopic(agentToEvent(a,AgentEventType.AGENT_UPDATE));
		} else {
			Agent agent = new Agent();
			UUID id = UUID.fromString( service.getId());
			SystemProperties props = service.getSystemProperties();
			agent.setId(id);
			agent.setSystemProperties(props);
			DiscoveryManagerImpl.getInstance().getServiceIdagentIdMatch().put((Long)reference.getProperty("service.id"), id);
			DiscoveryManagerImpl.getInstance().getAgentList().add(agent);
			System.out.println();
			logger.info("Agent {0} registered with the following OS properties", new Object[]{id});
			props.printSystemConfiguration();
			this.updateAgentListOnTopic(agentToEvent(agent,AgentEventType.AGENT_ADD));
		}
	}
	
	/**
	 * Marks the agent providing the service as stopped. The service id to agent id
	 * map tells which agent the departing service belonged to.
	 */
	@Unbind(optional = true, aggregate = true)
	public void unbindAgentDiscoveryService(AgentDiscoveryService service,
			ServiceReference reference) {
		this.unbindAgentDiscoveryServiceImpl(service, reference);
	}

	private void unbindAgentDiscoveryServiceImpl(AgentDiscoveryService service,
			ServiceReference reference) {
		
		// The key is the same "service.id" value recorded at bind time. If it was never recorded,
		// id is null, getAgentFromUUID returns null and the next call throws.
		UUID id = DiscoveryManagerImpl.getInstance().getServiceIdagentIdMatch().get(reference.getProperty("service.id"));
		
		Agent a = DiscoveryManagerImpl.getInstance().getAgentFromUUID(id);
		
		a.setState(AgentState.STOPPED);
		a.setIsDiscoveryRunning(false);
		
		// The mapping is removed so a later bind of the same agent creates a fresh entry; the
		// agent itself stays in the list as STOPPED.
		DiscoveryManagerImpl.getInstance().getServiceIdagentIdMatch().remove(reference.getProperty("service.id"));
		a.removeAllRegisteredServices();
		logger.info("Agent {0} unregistered", new Object[]{id});
		updateAgentListOnTopic(this.agentToEvent(a,AgentEventType.AGENT_UPDATE));
	
	}
	/**
	 * Transform an agent in an AgentEvent
	 * @param a
	 * @param type
	 * @return AgentEvent
	 */
	public AgentEvent agentToEvent(Agent a, AgentEventType type) {
		return agentToEventImpl(a, type);
	}
	
	/**
	 * The event carries a copy made by Agent's copy constructor, so the bound service references
	 * are left out of the message.
	 */
	private AgentEvent agentToEventImpl(Agent a, AgentEventType type) {
		AgentEvent event = new AgentEvent();
		event.setAgent(new Agent(a));
		event.setType(type.ordinal());
		return event;
	}
	

	/**
	 * Update an Agent on the server by its id.
	 * @param agentId
	 */
	public void updateAgent(String agentId) {
		this.updateAgentImpl(agentId);
	}
	
	private void updateAgentImpl(String id){
		Agent a = DiscoveryManagerImpl.getInstance().getAgentFromUUID(UUID.fromString(id));
		updateAgentListOnTopic(agentToEvent(a,AgentEventType.AGENT_UPDATE));
	}
	
	/**
	 * Publish an agentEvent on the jasmineAgent jms topic.
	 * @param evt
	 */
	public void updateAgentListOnTopic(AgentEvent evt) {
		this.updateAgentListOnTopicImpl(evt);
	}
	/**
	 * The context class loader is switched so JNDI and JMS can resolve the server classes, and
	 * restored in finally. Each event opens its own connection, closed in finally; the session is
	 * non-transacted, so send delivers at once. On failure nothing is published and the error is
	 * only logged.
	 */
	private void updateAgentListOnTopicImpl(AgentEvent evt) {
		 ClassLoader old = Thread.currentThread().getContextClassLoader();
		 Thread.currentThread().setContextClassLoader(DiscoveryManagerSLSB.class.getClassLoader());
		 Connection connection = null;
		 try {
			 Context ctx = new InitialContext();
			 ConnectionFactory factory = (ConnectionFactory) ctx.lookup("JTCF");
			 Topic topic = (Topic) ctx.lookup("jasmineAgent");
			 connection = factory.createConnection();
			 Session session =  connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
			 Message message = session.createObjectMessage(evt);
			 MessageProducer producer = session.createProducer(topic);
			 producer.send(message);
			 session.close();
			 ctx.close();
		 } catch (Exception e){
			logger.error("Error : {0}", new Object[]{e.getMessage()});
			e.printStackTrace(System.err);
		}
		finally {
			 try {
				 if (connection != null) {
					 connection.close();
				 }
			 } catch (JMSException e) {
				logger.error("Error : {0}", new Object[]{e.getMessage()});
			 }
			 Thread.currentThread().setContextClassLoader(old);
		}
	}
}
