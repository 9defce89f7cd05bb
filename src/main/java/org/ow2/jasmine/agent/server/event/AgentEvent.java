/*
 * Serializable event that pairs an Agent with an AgentEventType, where the type is read and
 * written as the enum ordinal.
 */
package org.ow2.jasmine.agent.server.event;

import java.io.Serializable;

import org.ow2.jasmine.agent.server.Agent;

public class AgentEvent implements Serializable {
	private static final long serialVersionUID = 1602925346884551471L;
	private AgentEventType type;
	private Agent agent;

	public int getType() {
		return type.ordinal();
	}

	public void setType(int type) {
		// An index outside the constants, e.g. 3, throws ArrayIndexOutOfBoundsException.
		this.type = AgentEventType.values()[type];
	}

	public Agent getAgent() {
		return agent;
	}

	public void setAgent(Agent agent) {
		this.agent = agent;
	}
}
