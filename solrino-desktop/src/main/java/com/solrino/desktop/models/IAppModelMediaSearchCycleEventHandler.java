/*
 * Receives the start, error and result events of each media search cycle that AppModel broadcasts.
 */
package com.solrino.desktop.models;

import com.solrino.desktop.dto.LDMediaSearchResult;
import com.solrino.web.dto.MediaSearchCriteria;

public interface IAppModelMediaSearchCycleEventHandler {
	boolean onSearchStarting(MediaSearchCriteria criteria); 
	
	void onSearchError(Throwable t);
	
	void onSearchResult(LDMediaSearchResult result);
}
