package org.ow2.jasmine.agent.server.discovery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.jms.Connection;
import javax.jms.JMSException;
import javax.jms.ObjectMessage;
import javax.naming.InitialContext;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.osgi.framework.ServiceReference;
import org.ow2.jasmine.agent.common.discovery.Application;
import org.ow2.jasmine.agent.server.Agent;
import org.ow2.jasmine.agent.server.AgentState;
import org.ow2.jasmine.agent.server.event.AgentEvent;
import org.ow2.jasmine.agent.server.event.AgentEventType;
import org.ow2.jasmine.agent.stubs.FolderDiscoveryService;
import org.ow2.jasmine.agent.stubs.Host;
import org.ow2.jasmine.agent.stubs.StubAgent;

/**
 * Registering, service tracking, discovery and publishing through the components as the stand-in
 * host joins them, reading the events from the topic, then the discovery rules.
 */
public class DiscoveryTest {

    /**
     * Static because the subscription is made once for the class, so events of earlier tests'
     * agents can still be queued when a test starts.
     */
    private static final BlockingQueue<AgentEvent> events = new LinkedBlockingQueue<AgentEvent>();
    private static Connection connection;

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final Host host = new Host();
    /**
     * A new random id per test keeps its agent and events apart from the other tests; it must
     * parse as a UUID because agent() passes it to UUID.fromString.
     */
    private final StubAgent stub = new StubAgent(UUID.randomUUID().toString());

    @BeforeClass
    public static void subscribe() throws Exception {
        // Runs on the JMS delivery thread; onMessage cannot throw a checked exception, so a
        // JMSException is rethrown unchecked.
        connection = Host.subscribe(message -> {
            try {
                events.add((AgentEvent) ((ObjectMessage) message).getObject());
            } catch (JMSException e) {
                throw new IllegalStateException(e);
            }
        });
    }

    @AfterClass
    public static void close() throws Exception {
        connection.close();
    }

    /** The next event published for the agent; those of other agents are skipped. */
    private static AgentEvent next(String id, AgentEventType type) throws InterruptedException {
        AgentEvent event;
        do {
            // Waits at most 10 seconds per event; a null result fails the test and names the
            // agent.
            event = events.poll(10, TimeUnit.SECONDS);
            assertNotNull("no event for agent " + id, event);
        } while (!id.equals(event.getAgent().getAgentId()));
        // The event's type is checked against the enum constant's ordinal.
        assertEquals(type.ordinal(), event.getType());
        return event;
    }

    private Agent agent() {
        return DiscoveryManagerImpl.getInstance().getAgentFromUUID(UUID.fromString(stub.getId()));
    }

    private ServiceReference bind() throws Exception {
        return host.bind(stub, new FolderDiscoveryService(stub.getId(), "folder", tmp.getRoot()));
    }

    /** Binds a new agent and takes the AGENT_ADD event, which shows it running. */
    private ServiceReference register() throws Exception {
        ServiceReference reference = bind();
        assertEquals(AgentState.RUNNING.ordinal(), next(stub.getId(), AgentEventType.AGENT_ADD).getAgent().getState());
        return reference;
    }

    /** Runs a discovery and waits for the event that ends it. */
    private List<String> discover(Runnable launch) throws Exception {
        launch.run();
        // Discovery gives two updates: the first with the running flag set, the second with it
        // cleared and carrying the application list.
        assertTrue(next(stub.getId(), AgentEventType.AGENT_UPDATE).getAgent().getIsDiscoveryRunning());
        AgentEvent end = next(stub.getId(), AgentEventType.AGENT_UPDATE);
        assertFalse(end.getAgent().getIsDiscoveryRunning());
        assertFalse(agent().getIsDiscoveryRunning());
        List<String> roots = new ArrayList<String>();
        for (Application app : end.getAgent().getApplicationList()) {
            // Each entry is the folder name and state, e.g. sub-folder a with state=started gives
            // "a=started".
            roots.add(new File(app.getRootLocation()).getName() + "=" + app.getState());
        }
        return roots;
    }

    private void app(String name, String state) throws Exception {
        File dir = new File(tmp.getRoot(), name);
        // mkdirs does nothing when the folder exists, so app can rewrite an existing application's
        // state.
        dir.mkdirs();
        Files.write(new File(dir, "application.properties").toPath(), ("state=" + state).getBytes());
    }

    private void delete(String name) {
        File dir = new File(tmp.getRoot(), name);
        new File(dir, "application.properties").delete();
        // The properties file is deleted first because File.delete only removes an empty folder.
        assertTrue(dir.delete());
    }

    @Test
    public void registeringListsTheAgentOnceAndRebindingRunsItAgain() throws Exception {
        ServiceReference reference = register();
        host.unbind(stub, reference);
        // The unbind publishes an update; it is taken here so the rebind's event is the next one
        // read.
        next(stub.getId(), AgentEventType.AGENT_UPDATE);
        bind();
        // A rebind of a known agent gives AGENT_UPDATE, not a second AGENT_ADD, and the count
        // below checks the agent is listed once.
        assertEquals(AgentState.RUNNING.ordinal(), next(stub.getId(), AgentEventType.AGENT_UPDATE).getAgent().getState());
        int listed = 0;
        for (Agent a : host.manager.getAgentList()) {
            listed += stub.getId().equals(a.getAgentId()) ? 1 : 0;
        }
        assertEquals(1, listed);
        assertEquals(AgentState.RUNNING.ordinal(), agent().getState());
    }

    @Test
    public void unregisteringStopsTheAgentAndDropsItsServices() throws Exception {
        ServiceReference reference = register();
        host.unbind(stub, reference);
        assertEquals(AgentState.STOPPED.ordinal(), next(stub.getId(), AgentEventType.AGENT_UPDATE).getAgent().getState());
        assertEquals(AgentState.STOPPED.ordinal(), agent().getState());
        assertTrue(agent().getApplicationDiscoveryServiceList().isEmpty());
        assertNull(agent().getJkManagerService());
    }

    @Test
    public void trackerHandsEachServiceToItsAgent() throws Exception {
        StubAgent other = new StubAgent(UUID.randomUUID().toString());
        FolderDiscoveryService mine = new FolderDiscoveryService(stub.getId(), "folder", tmp.getRoot());
        FolderDiscoveryService theirs = new FolderDiscoveryService(other.getId(), "folder", tmp.getRoot());
        host.bind(stub, mine);
        host.bind(other, theirs);
        // Equality with a one-element list shows the other agent's service was not added to this
        // agent.
        assertEquals(Arrays.asList(mine), agent().getApplicationDiscoveryServiceList());
        // The stub itself is bound as the JK manager service, so the same object comes back.
        assertSame(stub, agent().getJkManagerService());
        Agent otherAgent = DiscoveryManagerImpl.getInstance().getAgentFromUUID(UUID.fromString(other.getId()));
        assertEquals(Arrays.asList(theirs), otherAgent.getApplicationDiscoveryServiceList());
        assertSame(other, otherAgent.getJkManagerService());
    }

    @Test
    public void discoveryFromTheNamedBeanPublishesTheApplications() throws Exception {
        app("a", "started");
        app("b", "stopped");
        register();
        // This bean is the one the naming stub binds under agent/discoverymanager, not
        // host.manager.
        DiscoveryManager bean = (DiscoveryManager) new InitialContext().lookup("agent/discoverymanager");
        assertEquals(Arrays.asList("a=started", "b=stopped"), discover(() -> bean.launchDiscoveryOnAgent(stub.getId())));
    }

    @Test
    public void updateAgentPublishesTheAgent() throws Exception {
        register();
        host.manager.updateAgent(stub.getId());
        assertEquals(stub.getId(), next(stub.getId(), AgentEventType.AGENT_UPDATE).getAgent().getAgentId());
    }

    @Test
    public void discoveryUpdatesInPlaceAppendsAndPrunes() throws Exception {
        app("a", "started");
        app("b", "started");
        register();
        assertEquals(Arrays.asList("a=started", "b=started"), discover(agent()::discoverApplications));
        // Kept to check that the next discovery updates this same object rather than replacing it.
        Application a = agent().getApplicationList().get(0);

        app("a", "stopped");
        delete("b");
        app("c", "started");
        // a changes state, b is dropped and c is appended after a.
        assertEquals(Arrays.asList("a=stopped", "c=started"), discover(agent()::discoverApplications));
        assertSame(a, agent().getApplicationList().get(0));
        assertEquals("stopped", a.getApplicationProperties().get("state"));

        delete("a");
        delete("c");
        // With no sub-folders left the discovery gives an empty list.
        assertEquals(Arrays.asList(), discover(agent()::discoverApplications));
    }

    @Test
    public void aFailingServiceDoesNotStopTheDiscovery() throws Exception {
        app("a", "started");
        // The folder given here does not exist, so this service throws when discovery runs.
        host.bind(stub, new FolderDiscoveryService(stub.getId(), "missing", new File(tmp.getRoot(), "none")));
        // Bound on the tracker alone, so the agent is not registered a second time.
        host.tracker.bindApplicationDiscoveryService(new FolderDiscoveryService(stub.getId(), "folder", tmp.getRoot()));
        next(stub.getId(), AgentEventType.AGENT_ADD);
        // Only the working service's application is listed; the failing one is logged and skipped.
        assertEquals(Arrays.asList("a=started"), discover(agent()::discoverApplications));
    }
}
