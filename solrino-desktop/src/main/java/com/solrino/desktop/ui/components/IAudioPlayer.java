/*
 * Empty interface that declares no methods or constants.
 */
package com.solrino.desktop.ui.components;

public interface IAudioPlayer {

}
