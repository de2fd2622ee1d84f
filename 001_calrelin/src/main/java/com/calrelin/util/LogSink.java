package com.calrelin.util;

/**
 * Takes the log lines of the network and parsing helpers; Midlet implements it.
 */
public interface LogSink {
    void logMessage(String message);

    void logError(String message, Throwable t);
}
