package com.calrelin.vtones;

/**
 * All four label constants here are null.
 */
public class StringConstants {
    static final String textBack = null;
    static final String textOk = null;
    static final String textOptions = null;
    static final String textSelect = null;
}
