package org.ow2.util.log;

import java.text.MessageFormat;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Stand-in for the logging library of the application server: formats a message with {0}-style
 * placeholders (java.text.MessageFormat) and hands it to java.util.logging.
 */
public class Log {

    private final Logger logger;

    Log(Logger logger) {
        this.logger = logger;
    }

    public void info(String message, Object[] args) {
        logger.info(MessageFormat.format(message, args));
    }

    public void error(String message, Object[] args) {
        logger.log(Level.SEVERE, MessageFormat.format(message, args));
    }
}
