/*
 * Attaches remote services to the agent they belong to. Each bound ApplicationDiscoveryService or
 * JkManagerService carries an id that is parsed as a UUID and used to fetch an agent from the
 * DiscoveryManagerImpl singleton; the service is then stored on that agent and logged. The public
 * bind methods run the private handler directly, or wrap it in onEntry/onExit/onError
 * notifications when the instance manager has registered that method. Flags set once in
 * _setInstanceManager choose the path.
 */
package org.ow2.jasmine.agent.server.discovery;

import java.util.Set;
import java.util.UUID;

import org.apache.felix.ipojo.ComponentInstance;
import org.apache.felix.ipojo.InstanceManager;
import org.apache.felix.ipojo.Pojo;
import org.apache.felix.ipojo.annotations.Bind;
import org.apache.felix.ipojo.annotations.Component;
import org.ow2.jasmine.agent.common.discovery.ApplicationDiscoveryService;
import org.ow2.jasmine.agent.common.jk.JkManagerService;
import org.ow2.util.log.Log;
import org.ow2.util.log.LogFactory;

@Component(name = "JASMINe Remote Service Tracker")
public class RemoteServiceTracker implements Pojo {
	private static Log logger = LogFactory.getLog(DiscoveryManagerImpl.class);

	/**
	 * Optional and aggregate, so every matching service is bound one by one, and the component
	 * stays valid with none.
	 */
	@Bind(optional = true, aggregate = true)
	private void __bindApplicationDiscoveryService(ApplicationDiscoveryService autodiscovery) {
		// getId must hold a UUID string, or UUID.fromString throws IllegalArgumentException; the
		// looked-up agent is used without a null check.
		DiscoveryManagerImpl.getInstance().getAgentFromUUID(UUID.fromString(autodiscovery.getId()))
				.addApplicationDiscoveryService(autodiscovery);
		logger.info("New ApplicationDiscoveryService detected : Type={0}, Id={1}",
				new Object[] { autodiscovery.getType(), autodiscovery.getId() });
	}

	@Bind(optional = true, aggregate = true)
	private void __bindJkManagerService(JkManagerService jkManager) {
		DiscoveryManagerImpl.getInstance().getAgentFromUUID(UUID.fromString(jkManager.getId()))
				.setJkManagerService(jkManager);
		logger.info("New JkManagerService detected : Id={0}", new Object[] { jkManager.getId() });
	}

	/** ---------- Method used by iPOJO. Do not delete. ---------- */

	private InstanceManager __IM;
	/**
	 * True only when the instance manager lists this bind method; false with no manager, so calls
	 * skip the notifications.
	 */
	private boolean __MbindApplicationDiscoveryService$org_ow2_jasmine_agent_common_discovery_ApplicationDiscoveryService;
	private boolean __MbindJkManagerService$org_ow2_jasmine_agent_common_jk_JkManagerService;
	/**
	 * Key passed to the manager hooks and looked up in its registered method set.
	 */
	private static final String __bindApplicationDiscoveryService$org_ow2_jasmine_agent_common_discovery_ApplicationDiscoveryService = "bindApplicationDiscoveryService$org_ow2_jasmine_agent_common_discovery_ApplicationDiscoveryService";
	private static final String __bindJkManagerService$org_ow2_jasmine_agent_common_jk_JkManagerService = "bindJkManagerService$org_ow2_jasmine_agent_common_jk_JkManagerService";

	/**
	 * Passes null, so __IM stays unset and both flags stay false.
	 */
	public RemoteServiceTracker() {
		this(null);
	}

	private RemoteServiceTracker(InstanceManager _manager) {
		_setInstanceManager(_manager);
	}

	public void bindApplicationDiscoveryService(
			ApplicationDiscoveryService autodiscovery) {
		if (!__MbindApplicationDiscoveryService$org_ow2_jasmine_agent_common_discovery_ApplicationDiscoveryService) {
			__bindApplicationDiscoveryService(autodiscovery);
		} else {
			try {
				// onExit gets null because the bind method returns nothing.
				__IM.onEntry(
						this,
						__bindApplicationDiscoveryService$org_ow2_jasmine_agent_common_discovery_ApplicationDiscoveryService,
						new Object[] { autodiscovery });
				__bindApplicationDiscoveryService(autodiscovery);
				__IM.onExit(
						this,
						__bindApplicationDiscoveryService$org_ow2_jasmine_agent_common_discovery_ApplicationDiscoveryService,
						null);
			} catch (Throwable _t) {
				// Any throwable from the handler or from onEntry/onExit is reported and then
				// rethrown unchanged.
				__IM.onError(
						this,
						__bindApplicationDiscoveryService$org_ow2_jasmine_agent_common_discovery_ApplicationDiscoveryService,
						_t);
				throw _t;
			}
		}
	}

	public void bindJkManagerService(JkManagerService jkManager) {
		if (!__MbindJkManagerService$org_ow2_jasmine_agent_common_jk_JkManagerService) {
			__bindJkManagerService(jkManager);
		} else {
			try {
				__IM.onEntry(
						this,
						__bindJkManagerService$org_ow2_jasmine_agent_common_jk_JkManagerService,
						new Object[] { jkManager });
				__bindJkManagerService(jkManager);
				__IM.onExit(
						this,
						__bindJkManagerService$org_ow2_jasmine_agent_common_jk_JkManagerService,
						null);
			} catch (Throwable _t) {
				__IM.onError(
						this,
						__bindJkManagerService$org_ow2_jasmine_agent_common_jk_JkManagerService,
						_t);
				throw _t;
			}
		}
	}

	/**
	 * A null manager changes nothing; otherwise the flags are read once here, so methods
	 * registered later are not picked up.
	 */
	private void _setInstanceManager(InstanceManager manager) {
		if (manager == null) {
			return;
		}
		__IM = manager;
		Set methods = __IM.getRegistredMethods();
		if (methods != null) {
			if (methods
					.contains(__bindApplicationDiscoveryService$org_ow2_jasmine_agent_common_discovery_ApplicationDiscoveryService)) {
				__MbindApplicationDiscoveryService$org_ow2_jasmine_agent_common_discovery_ApplicationDiscoveryService = true;
			}
			if (methods
					.contains(__bindJkManagerService$org_ow2_jasmine_agent_common_jk_JkManagerService)) {
				__MbindJkManagerService$org_ow2_jasmine_agent_common_jk_JkManagerService = true;
			}
		}
	}

	/**
	 * Hands back the manager itself as the ComponentInstance; null after the no-arg constructor.
	 */
	public ComponentInstance getComponentInstance() {
		return __IM;
	}

}
