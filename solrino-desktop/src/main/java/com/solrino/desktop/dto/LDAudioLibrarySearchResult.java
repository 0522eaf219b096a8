/*
 * Converts one page of library search results from the web API form into local library objects.
 * Page number, page size and total item count are copied unchanged, and each item is mapped
 * through LDAudioLibrary.mapFromApiDTOs, which sets only sid, name and clip count.
 */
package com.solrino.desktop.dto;

import com.solrino.desktop.jpa.LDAudioLibrary;
import com.solrino.web.dto.AudioLibrarySearchResult;
import com.solrino.web.dto.PagedSearchResult;

public class LDAudioLibrarySearchResult extends PagedSearchResult<LDAudioLibrary> {
	
	public static LDAudioLibrarySearchResult mapFromApiDTO(AudioLibrarySearchResult searchResult) {
		LDAudioLibrarySearchResult localSearchResult = new LDAudioLibrarySearchResult();
		localSearchResult.setPageNumber(searchResult.getPageNumber());
		localSearchResult.setPageSize(searchResult.getPageSize());
		localSearchResult.setTotalItems(searchResult.getTotalItems());
		localSearchResult.setItems(LDAudioLibrary.mapFromApiDTOs(searchResult.getItems()));
		return localSearchResult;
	}
}
