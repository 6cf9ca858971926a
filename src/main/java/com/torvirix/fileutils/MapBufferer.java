/*
 * Declares an empty public class with no fields or methods.
 */
package com.torvirix.fileutils;

public class MapBufferer {
}
