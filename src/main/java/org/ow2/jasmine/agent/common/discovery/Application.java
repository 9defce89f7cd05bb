/*
 * Holds one discovered application: type and root location fixed at construction, properties and
 * state set afterwards; Serializable so it can be sent with the objects holding it.
 */
package org.ow2.jasmine.agent.common.discovery;

import java.io.Serializable;
import java.util.HashMap;

/**
 * An application found by a discovery service on an agent, known by its type and root location.
 *
 */
public class Application implements Serializable {

    private static final long serialVersionUID = 6431875265387394271L;

    private String applicationType;
    private String rootLocation;
    /**
     * Starts empty, so an application given no properties returns an empty map, not null.
     */
    private HashMap<String, String> applicationProperties = new HashMap<String, String>();
    private String state;

    public Application(String applicationType, String rootLocation) {
        this.applicationType = applicationType;
        this.rootLocation = rootLocation;
    }

    public String getApplicationType() {
        return applicationType;
    }
    public String getRootLocation() {
        return rootLocation;
    }
    /**
     * Returns the held map itself, so callers that change it change this application.
     */
    public HashMap<String, String> getApplicationProperties() {
        return applicationProperties;
    }
    public void setApplicationProperties(HashMap<String, String> applicationProperties) {
        this.applicationProperties = applicationProperties;
    }
    public String getState() {
        return state;
    }
    public void setState(String state) {
        this.state = state;
    }
}
