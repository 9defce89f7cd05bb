/*
 * Kinds of agent change; AgentEvent stores them by ordinal, so their order matters.
 */
package org.ow2.jasmine.agent.server.event;

public enum AgentEventType {
	AGENT_ADD, AGENT_REMOVE, AGENT_UPDATE
}
