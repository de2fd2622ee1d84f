/*
 * Declares an empty public class with no fields or methods.
 */
package com.calrelin.util;

public class Placeholder {
}
