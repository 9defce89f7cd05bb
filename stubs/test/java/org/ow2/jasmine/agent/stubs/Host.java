/*
 * Makes the bind and unbind calls itself, in one fixed order (agent service, then discovery
 * service, then JK manager), where a real container calls them as each service appears; unbind
 * withdraws only the agent service and leaves the tracker untouched.
 */
package org.ow2.jasmine.agent.stubs;

import java.io.File;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import javax.jms.Connection;
import javax.jms.JMSException;
import javax.jms.MessageListener;
import javax.jms.ObjectMessage;
import javax.jms.Session;
import javax.jms.Topic;
import javax.naming.Context;
import javax.naming.InitialContext;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.osgi.framework.ServiceReference;
import org.ow2.jasmine.agent.common.discovery.Application;
import org.ow2.jasmine.agent.common.discovery.ApplicationDiscoveryService;
import org.ow2.jasmine.agent.server.Agent;
import org.ow2.jasmine.agent.server.AgentState;
import org.ow2.jasmine.agent.server.discovery.DiscoveryManager;
import org.ow2.jasmine.agent.server.discovery.DiscoveryManagerSLSB;
import org.ow2.jasmine.agent.server.discovery.RemoteServiceTracker;
import org.ow2.jasmine.agent.server.event.AgentEvent;
import org.ow2.jasmine.agent.server.event.AgentEventType;

/**
 * Stand-in for the application server that loads the components: it creates them and makes the
 * calls that iPOJO makes when an agent's services come and go. Naming and the embedded broker come
 * from jndi.properties. main runs one agent per folder given, its sub-folders being its
 * applications, and prints the events published on the agents' topic.
 */
public class Host {

    private static final AtomicLong serviceIds = new AtomicLong();

    public final DiscoveryManagerSLSB manager = new DiscoveryManagerSLSB();
    public final RemoteServiceTracker tracker = new RemoteServiceTracker();

    /**
     * Binds the agent's services; returns the reference its agent service is registered under.
     */
    public ServiceReference bind(StubAgent agent, ApplicationDiscoveryService service) {
        Long serviceId = serviceIds.incrementAndGet();
        // The reference answers a lookup of the service.id key with a counter value unique in this
        // JVM and other keys with null, whereas an OSGi framework reference carries every property
        // the service was registered with.
        ServiceReference reference = (ServiceReference) Proxy.newProxyInstance(Host.class.getClassLoader(),
                new Class<?>[] { ServiceReference.class },
                (proxy, method, args) -> "service.id".equals(args[0]) ? serviceId : null);
        manager.bindAgentDiscoveryService(agent, reference);
        tracker.bindApplicationDiscoveryService(service);
        tracker.bindJkManagerService(agent);
        return reference;
    }

    public void unbind(StubAgent agent, ServiceReference reference) {
        manager.unbindAgentDiscoveryService(agent, reference);
    }

    /**
     * Subscribes to the agents' topic, trusting the events' packages; closing the connection ends
     * the subscription.
     */
    public static Connection subscribe(MessageListener listener) throws Exception {
        Context ctx = new InitialContext();
        ActiveMQConnectionFactory factory = (ActiveMQConnectionFactory) ctx.lookup("JTCF");
        factory.setTrustedPackages(Arrays.asList("org.ow2.jasmine.agent", "java.util", "java.lang"));
        Connection connection = factory.createConnection();
        Session session = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
        session.createConsumer((Topic) ctx.lookup("jasmineAgent")).setMessageListener(listener);
        connection.start();
        ctx.close();
        return connection;
    }

    public static void main(String[] args) throws Exception {
        CountDownLatch stopped = new CountDownLatch(args.length);
        Connection connection = subscribe(message -> {
            try {
                AgentEvent event = (AgentEvent) ((ObjectMessage) message).getObject();
                Agent agent = event.getAgent();
                System.out.println(AgentEventType.values()[event.getType()] + " agent " + agent.getAgentId()
                        + " state " + AgentState.values()[agent.getState()]
                        + " discovery running " + agent.getIsDiscoveryRunning());
                for (Application app : agent.getApplicationList()) {
                    System.out.println("    " + app.getApplicationType() + " " + app.getRootLocation()
                            + " state " + app.getState() + " " + app.getApplicationProperties());
                }
                if (agent.getState() == AgentState.STOPPED.ordinal()) {
                    stopped.countDown();
                }
            } catch (JMSException e) {
                e.printStackTrace(System.err);
            }
        });
        Host host = new Host();
        List<StubAgent> agents = new ArrayList<StubAgent>();
        List<ServiceReference> references = new ArrayList<ServiceReference>();
        for (String folder : args) {
            StubAgent agent = new StubAgent(UUID.randomUUID().toString());
            references.add(host.bind(agent, new FolderDiscoveryService(agent.getId(), "folder", new File(folder))));
            agents.add(agent);
        }
        DiscoveryManager discovery = (DiscoveryManager) new InitialContext().lookup("agent/discoverymanager");
        for (StubAgent agent : agents) {
            discovery.launchDiscoveryOnAgent(agent.getId());
        }
        for (Agent agent : discovery.getAgentList()) {
            while (agent.getIsDiscoveryRunning()) {
                Thread.sleep(50);
            }
        }
        for (int i = 0; i < agents.size(); i++) {
            host.unbind(agents.get(i), references.get(i));
        }
        stopped.await(10, TimeUnit.SECONDS);
        connection.close();
    }
}
