package org.ow2.jasmine.agent.common.discovery;

import java.io.Serializable;

/**
 * OS informations of the machine an agent runs on.
 *
 */
public class SystemProperties implements Serializable {

    /**
     * Fixed so that serialized copies sent to the server stay readable.
     */
    private static final long serialVersionUID = -2755126438190547816L;

    private String osName;
    private String osVersion;
    private String osArch;
    private String javaVersion;
    private int availableProcessors;

    /**
     * Reads the informations of the machine this JVM runs on.
     */
    public SystemProperties() {
        // Read in the constructor, so a serialized copy keeps the values of the machine that built
        // it. A property the JVM lacks stays null and prints as "null".
        this.osName = System.getProperty("os.name");
        this.osVersion = System.getProperty("os.version");
        this.osArch = System.getProperty("os.arch");
        this.javaVersion = System.getProperty("java.version");
        this.availableProcessors = Runtime.getRuntime().availableProcessors();
    }

    /**
     * Prints the informations on the standard output.
     */
    public void printSystemConfiguration() {
        System.out.println("  OS name         : " + osName);
        System.out.println("  OS version      : " + osVersion);
        System.out.println("  OS architecture : " + osArch);
        System.out.println("  Java version    : " + javaVersion);
        System.out.println("  Processors      : " + availableProcessors);
    }
}
