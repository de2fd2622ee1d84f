package com.calrelin.util;

/**
 * Out parameter: a cache read sets stale when the entry it returned has expired, and an input
 * dialog leaves the text entered in value.
 */
public class DialogResult {
    public boolean stale = false;
    public String value = null;
}
