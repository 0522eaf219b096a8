package com.solrino.desktop.ui.helpers;

import com.solrino.desktop.jpa.LDAudioclip;
import com.solrino.desktop.models.ILibSource;

import java.util.List;

/**
 * Callbacks for deleting audioclips of a library source and for opening one of them.
 */
public interface IMediaListEventsHandler {
	public void onDeleteAudioclips(ILibSource libSource,
			List<LDAudioclip> audioclips);

	public enum SortDirection {
		NONE, DESC, ASC
	};

	public void onOpenAudioclip(ILibSource libSource,
			LDAudioclip audioclip, boolean play);
}
