package se.elnolia.security.utils;

import java.util.logging.Logger;

/**
 * Stand-in for the launcher's loggers, written to java.util.logging loggers. The launcher, the
 * host program that starts the tools, is not available here.
 */
public enum EmLogger {
    NODE_SERVICE("se.elnolia.security.nodeservice");

    private final Logger logger;

    EmLogger(String name) {
        logger = Logger.getLogger(name);
    }

    public void fine(String msg) {
        logger.fine(msg);
    }

    public void info(String msg) {
        logger.info(msg);
    }

    public void warning(String msg) {
        logger.warning(msg);
    }

    public void severe(String msg) {
        logger.severe(msg);
    }
}
