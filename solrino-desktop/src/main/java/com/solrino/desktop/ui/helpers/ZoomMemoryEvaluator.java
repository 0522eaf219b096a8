/*
 * Implements the memberless IRequiredMemoryEvaluator and adds nothing of its own.
 */
package com.solrino.desktop.ui.helpers;

public class ZoomMemoryEvaluator implements IRequiredMemoryEvaluator {
}
