/*
 * Writes a request's log lines through one SLF4J logger named after this class; lines given no
 * level go out at INFO.
 */
package com.lanvebex.restWebServicesBase;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.event.Level;
import org.slf4j.ext.XLogger;

/**
 * The log of one request. Lines are written through SLF4J.
 */
public class LogContext {

    private final Logger logger = LoggerFactory.getLogger(LogContext.class);

    public void println(String message, XLogger.Level level) {
        // Maps the level across by constant name.
        logger.atLevel(Level.valueOf(level.name())).log(message);
    }

    public void println(String message) {
        println(message, XLogger.Level.INFO);
    }
}
