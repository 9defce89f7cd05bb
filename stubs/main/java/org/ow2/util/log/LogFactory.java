package org.ow2.util.log;

/**
 * Stand-in for the logging library of the application server: gives a Log that formats its
 * messages and hands them to java.util.logging.
 */
public class LogFactory {

    public static Log getLog(Class<?> clazz) {
        return new Log(java.util.logging.Logger.getLogger(clazz.getName()));
    }
}
