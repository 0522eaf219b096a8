/*
 * Callback reporting that a media view was pinned or unpinned, with its new state.
 */
package com.solrino.desktop.ui.helpers;

import com.solrino.desktop.ui.controllers.MediaViewWrapper;

public interface IAudioContainerPinToggledEventHandler {
	public void onPinToggled(MediaViewWrapper mediaViewWrapper,
			boolean isPinned);
}
