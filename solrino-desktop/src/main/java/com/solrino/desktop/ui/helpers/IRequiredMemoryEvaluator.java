/*
 * Package-private interface with no members; ZoomMemoryEvaluator implements it.
 */
package com.solrino.desktop.ui.helpers;

interface IRequiredMemoryEvaluator {
}
