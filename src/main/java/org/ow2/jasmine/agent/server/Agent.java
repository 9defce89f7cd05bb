/*
 * Keeps the server's view of one remote agent: its OS properties, bound discovery and jk services,
 * state, and the applications found on it. A discovery round starts with discoverApplications,
 * which resets the per-round list, stamps the time and hands the bound services and this agent to
 * a DiscoveryServiceRunner. addDiscoveredApplication merges result batches, and endDiscovery
 * closes the round by pruning applications not reported and publishing. Changes are announced
 * through sendUpdate, which calls the remote DiscoveryManager bean. The discovery-round methods
 * and the running-flag accessors synchronize on this agent.
 */
package org.ow2.jasmine.agent.server;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import javax.naming.Context;
import javax.naming.InitialContext;

import org.ow2.jasmine.agent.common.discovery.Application;
import org.ow2.jasmine.agent.common.discovery.ApplicationDiscoveryService;
import org.ow2.jasmine.agent.common.discovery.SystemProperties;
import org.ow2.jasmine.agent.common.jk.JkManagerService;
import org.ow2.jasmine.agent.server.discovery.DiscoveryManager;
import org.ow2.jasmine.agent.server.discovery.DiscoveryManagerImpl;
import org.ow2.jasmine.agent.server.discovery.DiscoveryServiceRunner;

/**
 * Server side representation of an agent.
 *
 */
public class Agent implements Serializable {

    private static final long serialVersionUID = 3670722052592266373L;

    /************ OS Informations **********/
    private SystemProperties systemProperties;

    /************ Services binded *********/
    private List<ApplicationDiscoveryService> applicationDiscoveryServiceList = new ArrayList<ApplicationDiscoveryService>();
    private JkManagerService jkManagerService;

    /*************** Agent Informations ***************************/
    private AgentState state = AgentState.RUNNING;
    private Date lastDiscovery = null;
    private List<Application> applicationList = new ArrayList<Application>();
    /**
     * Holds only what was reported since the last discoverApplications; checkAppList reads it to
     * decide which applications to drop.
     */
    private List<Application> temp_applicationList = new ArrayList<Application>();
    private Boolean isDiscoveryRunning = false;
    private String agentId;



    public Agent(){
        this.systemProperties = new SystemProperties();
    }

   public Agent(SystemProperties props){
       this.systemProperties = props;
   }
   /**
    * Copies the fields carried in events; discovery services start empty, the jk service and round
    * list are not carried, and applicationList and systemProperties are shared with the source
    * rather than copied.
    */
   public Agent( Agent clone){
       this.applicationDiscoveryServiceList = new ArrayList<ApplicationDiscoveryService>();
       this.applicationList = clone.applicationList;
       this.agentId = clone.agentId;
       this.isDiscoveryRunning = clone.isDiscoveryRunning;
       this.lastDiscovery = clone.lastDiscovery;
       this.state = clone.state;
       this.systemProperties = clone.systemProperties;
   }

    public SystemProperties getSystemProperties() {
        return systemProperties;
    }
    public void setSystemProperties(SystemProperties systemProperties) {
        this.systemProperties = systemProperties;
    }
    public JkManagerService getJkManagerService() {
        return jkManagerService;
    }
    public void setJkManagerService(JkManagerService jkManagerService) {
        this.jkManagerService = jkManagerService;
    }

    /**
     * Add a DiscoveryService to the list of binded service
     * @param service
     */
    public void addApplicationDiscoveryService(ApplicationDiscoveryService service){
        this.applicationDiscoveryServiceList.add(service);
    }
    public String getAgentId() {
        return agentId;
    }

	public void setAgentId(String id) {
        this.agentId = id;
    }
    public UUID getIdAsUUID(){
        // UUID.fromString throws on a null or malformed agentId.
        return UUID.fromString(agentId);
    }
    public void setId(UUID id){
        agentId = id.toString();
    }
    public List<ApplicationDiscoveryService> getApplicationDiscoveryServiceList() {
        return applicationDiscoveryServiceList;
    }
    public void setApplicationDiscoveryServiceList(
            List<ApplicationDiscoveryService> applicationDiscoveryServiceList) {
        this.applicationDiscoveryServiceList = applicationDiscoveryServiceList;
    }

    public int getState() {
        // Exposes the ordinal, e.g. RUNNING gives 1; setState(int) reverses it with values()[n],
        // so 0 gives STOPPED and 3 throws ArrayIndexOutOfBoundsException.
        return state.ordinal();
    }
    public void setState( int state) {
        this.state = AgentState.values()[state];
    }
    public void setState( AgentState state) {
        this.state = state;
    }
    public String getLastDiscovery() {
        // Null until the first discoverApplications, then the Date.toString form of that round's
        // start.
        if (this.lastDiscovery != null)
            return this.lastDiscovery.toString();
        return null;
    }


    public void setLastDiscovery(String lastDiscovery) {
    }


    public void removeAllRegisteredServices(){

        this.jkManagerService = null;
        // A fresh list is assigned instead of clearing, so a list obtained earlier from the getter
        // keeps its entries.
        this.applicationDiscoveryServiceList = new ArrayList<ApplicationDiscoveryService>();
    }
    public List<Application> getApplicationList() {
        return applicationList;
    }
    public void setApplicationList(List<Application> applicationList) {
        this.applicationList = applicationList;
    }
    public synchronized void addDiscoveredApplication(List<Application> appList) {
        // Every batch is recorded for checkAppList, including entries merged below.
        temp_applicationList.addAll(appList);
        // Applications are matched on type plus root location; a match is updated in place so its
        // object stays in the list, otherwise the new one is appended. Two entries in one batch
        // with the same key: the first is appended, the second merged into it.
        for ( Application discoveredApp : appList){
            Boolean found = false;
            for ( Application agentApp : this.applicationList){
                if ((agentApp.getApplicationType().equals(discoveredApp.getApplicationType()))
                    && (agentApp.getRootLocation().equals(discoveredApp.getRootLocation()))){
                    agentApp.setApplicationProperties(discoveredApp.getApplicationProperties());
                    agentApp.setState(discoveredApp.getState());
                    found = true;
                    break;
                }
            }
            if (!found)
                applicationList.add(discoveredApp);
        }

    }
    public synchronized void checkAppList(){

        // Removals are gathered first because removing inside the for-each would throw
        // ConcurrentModificationException. If nothing was reported this round, every application
        // is dropped.
        List<Application> toRemove = new ArrayList<Application>();
        for (Application agentApp : this.applicationList){
            Boolean found = false;
            for ( Application tempApp : this.temp_applicationList){
                if ((agentApp.getApplicationType().equals(tempApp.getApplicationType()))
                    && (agentApp.getRootLocation().equals(tempApp.getRootLocation()))){
                    found = true;
                    break;
                }
            }
            if (!found)
                toRemove.add(agentApp);
        }

        for ( Application agentAppR : toRemove){
            applicationList.remove(agentAppR);
        }

    }
    public synchronized void discoverApplications(){
        this.temp_applicationList = new ArrayList<Application>();
        // Marks when the round started, not when it ended.
        this.lastDiscovery = new Date();

        DiscoveryServiceRunner runner = new DiscoveryServiceRunner( applicationDiscoveryServiceList,this);
        // Set before start so the update sent just below already shows the round as running.
        this.isDiscoveryRunning = true;
        runner.start();

        this.sendUpdate();
    }
    public synchronized Boolean getIsDiscoveryRunning() {
        return isDiscoveryRunning;
    }
    public synchronized void setIsDiscoveryRunning(Boolean isDiscoveryRunning) {
        this.isDiscoveryRunning = isDiscoveryRunning;
    }
    
    public synchronized void sendUpdate() {
    	 // The loader is switched so the JNDI lookup can resolve DiscoveryManager, and restored in
    	 // finally even on failure. The name matches the mappedName of DiscoveryManagerSLSB, whose
    	 // updateAgent publishes a copy of this agent as AGENT_UPDATE on the jasmineAgent topic;
    	 // errors are only printed.
    	 ClassLoader old = Thread.currentThread().getContextClassLoader();
    	    Thread.currentThread().setContextClassLoader(DiscoveryManagerImpl.class.getClassLoader());
	    	try {
	            Context ctx = new InitialContext();
	
	            DiscoveryManager managerBean = (DiscoveryManager) ctx.lookup("agent/discoverymanager");
	            managerBean.updateAgent(this.agentId);
	            ctx.close();
        } catch (Exception e){
            e.printStackTrace(System.err);
        }
        finally {
            Thread.currentThread().setContextClassLoader(old);
        }
    }
    
    public synchronized void endDiscovery(){
    	// Flag cleared, list pruned, then published, so the update carries the final list and the
    	// stopped flag.
    	this.setIsDiscoveryRunning(false);
        this.checkAppList();
        this.sendUpdate();
    }
}
