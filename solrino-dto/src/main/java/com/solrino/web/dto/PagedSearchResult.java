/*
 * Holds one page of a search result: the page number, the page size, the total count and that
 * page's items. The zero-based index and the page count are derived on request and marked
 * @JsonIgnore, so JSON carries only the four stored fields.
 */
package com.solrino.web.dto;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * One page of a search result; pageNumber is 1-based, as in MediaSearchCriteria.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class PagedSearchResult<T>
        implements Serializable {

    /**
     * A new result starts on the first page.
     */
    private int pageNumber = 1;
    private int pageSize;
    private long totalItems;
    /**
     * Starts as an empty list, so JSON without items reads as empty, not null; setItems can still
     * store null.
     */
    private List<T> items = new ArrayList<>();

    public int getPageNumber() {
        return pageNumber;
    }

    public void setPageNumber(int pageNumber) {
        this.pageNumber = pageNumber;
    }

    public int getPageSize() {
        return pageSize;
    }

    public void setPageSize(int pageSize) {
        this.pageSize = pageSize;
    }

    public long getTotalItems() {
        return totalItems;
    }

    public void setTotalItems(long totalItems) {
        this.totalItems = totalItems;
    }

    public List<T> getItems() {
        return items;
    }

    public void setItems(List<T> items) {
        this.items = items;
    }

    /**
     * Zero-based view of pageNumber; page 1 or lower gives 0.
     */
    @JsonIgnore
    public int getPageIndex() {
        // Example: pageNumber 3 gives index 2; 0 and negative numbers also give 0.
        return pageNumber > 1 ? pageNumber - 1 : 0;
    }

    @JsonIgnore
    public void setPageIndex(int pageIndex) {
        // Example: index 2 stores pageNumber 3; index -1 stores 1.
        this.pageNumber = pageIndex <= 0 ? 1 : pageIndex + 1;
    }

    /**
     * Number of pages of pageSize that hold totalItems; 0 when pageSize is 0.
     */
    @JsonIgnore
    public int getTotalPages() {
        // Ceiling division: 61 items at 30 per page give (61 + 29) / 30 = 3, while 60 give 89 / 30
        // = 2.
        return pageSize > 0 ? (int) ((totalItems + pageSize - 1) / pageSize) : 0;
    }
}
