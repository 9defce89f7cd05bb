package org.ow2.jasmine.agent.stubs;

import java.util.Hashtable;
import java.util.Map;

import org.apache.activemq.jndi.ActiveMQInitialContextFactory;
import org.apache.activemq.jndi.ReadOnlyContext;
import org.ow2.jasmine.agent.server.discovery.DiscoveryManagerSLSB;

/**
 * Stand-in for the application server's naming: ActiveMQ's own naming serves the JMS names of
 * jndi.properties, and this adds the stateless bean under its mapped name.
 */
public class HostContextFactory extends ActiveMQInitialContextFactory {

    @Override
    protected ReadOnlyContext createContext(Hashtable environment, Map<String, Object> data) {
        data.put("agent/discoverymanager", new DiscoveryManagerSLSB());
        return super.createContext(environment, data);
    }
}
