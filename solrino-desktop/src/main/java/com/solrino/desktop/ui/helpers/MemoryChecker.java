/*
 * Declares a public class with no fields or methods.
 */
package com.solrino.desktop.ui.helpers;

public class MemoryChecker {
}
