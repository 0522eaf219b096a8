/*
 * Converts one page of clip search results from the web API form into local clip objects. Page
 * number, page size and total are copied unchanged, and each item is mapped through
 * LDAudioclip.mapFromApiDTOs.
 */
package com.solrino.desktop.dto;

import com.solrino.desktop.jpa.LDAudioclip;
import com.solrino.web.dto.MediaSearchResult;
import com.solrino.web.dto.PagedSearchResult;

public class LDMediaSearchResult extends PagedSearchResult<LDAudioclip> {
	
	/**
	 * The fields keep whatever defaults PagedSearchResult gives a new instance.
	 */
	public static LDMediaSearchResult emptyResult() {
		return new LDMediaSearchResult();
	}
	
	public static LDMediaSearchResult mapFromApiDTO(MediaSearchResult searchResult) {
		LDMediaSearchResult localSearchResult = new LDMediaSearchResult();
		localSearchResult.setPageNumber(searchResult.getPageNumber());
		localSearchResult.setPageSize(searchResult.getPageSize());
		localSearchResult.setTotalItems(searchResult.getTotalItems());
		localSearchResult.setItems(LDAudioclip.mapFromApiDTOs(searchResult.getItems()));
		return localSearchResult;
	}
}
