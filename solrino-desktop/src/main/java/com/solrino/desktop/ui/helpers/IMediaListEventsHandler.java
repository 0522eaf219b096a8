package com.solrino.desktop.ui.helpers;

import com.solrino.desktop.jpa.LDAudioclip;
import com.solrino.desktop.models.ILibSource;

import java.util.List;

/**
 * Callbacks for updates to audioclips of a library source, either many at once or one.
 */
public interface IMediaListEventsHandler {
	public void onAudioclipsUpdated(ILibSource libsource,
			List<LDAudioclip> audioclipsUpdated);

	public enum SortDirection {
		NONE, DESC, ASC
	};

	public void onAudioclipUpdated(ILibSource libsource,
			LDAudioclip audioclipFound, boolean _scroll_focused_item_to_top);
}
