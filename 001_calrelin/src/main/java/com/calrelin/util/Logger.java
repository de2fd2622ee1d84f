package com.calrelin.util;

/**
 * Writes a log line, with the error appended when there is one.
 */
public class Logger {
    public void log(String message, Throwable t) {
        System.err.println(t == null ? message : message + " " + t);
    }
}
