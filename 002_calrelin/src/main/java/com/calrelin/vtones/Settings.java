/*
 * Holds a global flag; while it is set, ListScreen keeps image bytes and decodes them at every
 * paint.
 */
package com.calrelin.vtones;

public class Settings {
    static boolean imagesDisabled = false;
}
