/*
 * Holds the parameters of a media search: the search mode, library source, library or category
 * filters with their comparison modes, keyword filters, and paging and ordering. The search mode
 * drives the other fields: setSearchType sets or clears the comparison modes and filters that do
 * not apply to it, copyFrom takes keywords only from an Advanced source, and equals compares
 * library and category fields only for the modes that use them. Setters for text filters turn an
 * empty string into null. Paging is stored as a 1-based page number, with a 0-based page index
 * view over the same value.
 */
package com.solrino.web.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;
import java.util.Objects;

/**
 * Search criteria DTO
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class MediaSearchCriteria
        implements Cloneable, Serializable {

    /**
     * Search modes; each one decides, through setSearchType and equals, which filter fields are
     * kept and compared.
     */
    public static enum SearchTypes {
        ByCategory,
        ByLibrary,
        Advanced
    }

    private SearchTypes searchType;
    /**
     * Defaults to 0 when the no-argument constructor is used; equals always compares it.
     */
    private int libSourceId = 0;

    private Integer libraryId; // used without categories / subcategories at all
    private Integer categoryId;
    private Integer subcategoryId;
    private String category;
    private String categoryCompare; // comparison mode for categories, e.g. exact or contains
    private String subcategory;
    private String subcategoryCompare; // comparison mode for subcategories, e.g. exact or contains

    private boolean nocategory;
    private String keyword;
    private String keywordNotContaining;

    private int pageNumber = 1;  // 1-based
    private int pageSize = 30; // pagination block size
    private String orderBy;
    private boolean descendingOrder;

    public MediaSearchCriteria() {
    }

    /**
     * Assigns the mode directly, so the comparison-mode defaults that setSearchType applies are
     * not set here.
     */
    public MediaSearchCriteria(SearchTypes searchType, int libSourceId) {
        this.searchType = searchType;
        this.libSourceId = libSourceId;
    }

    /**
     * Shallow copy via Object.clone; every field is a primitive, an enum constant, a boxed integer
     * or a string, none of which can be changed in place.
     */
    @Override
    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }

    /**
     * Clears every filter and returns to the first page with a page size of 50; searchType,
     * libSourceId and descendingOrder keep their values.
     */
    public void reset() {
        libraryId =
        categoryId = subcategoryId = null;
        category = categoryCompare = subcategory = subcategoryCompare = null;
        nocategory = false;
        keyword = keywordNotContaining = null;
        pageNumber = 1;
        pageSize = 50;
        orderBy = null;
    }

    /**
     * Same as reset except that keyword and keywordNotContaining are kept, so a keyword search can
     * be run again without its old filters.
     */
    public void resetExcludeKeyword() {
        libraryId =
        categoryId = subcategoryId = null;
        category = categoryCompare = subcategory = subcategoryCompare = null;
        nocategory = false;
        pageNumber = 1;
        pageSize = 50;
        orderBy = null;
    }

    /**
     * Copies the fields of sc into this object; descendingOrder is not copied, and sc must not be
     * null.
     */
    public void copyFrom(MediaSearchCriteria sc) {
        searchType = sc.searchType;
        libSourceId = sc.libSourceId;
        libraryId = sc.libraryId;
        categoryId = sc.categoryId;
        subcategoryId = sc.subcategoryId;
        category = sc.category;
        categoryCompare = sc.categoryCompare;
        subcategory = sc.subcategory;
        subcategoryCompare = sc.subcategoryCompare;
        nocategory = sc.nocategory;
        pageNumber = sc.pageNumber;
        pageSize = sc.pageSize;
        orderBy = sc.orderBy;

        // searchType already holds the source's mode here; for any other mode the current keyword
        // values stay as they were.
        if (searchType == SearchTypes.Advanced) {
            keyword = sc.keyword;
            keywordNotContaining = sc.keywordNotContaining;
        }
    }

    public SearchTypes getSearchType() {
        return searchType;
    }

    /**
     * Switching on a null mode throws NullPointerException. Advanced keeps all filter values and
     * sets both comparison modes to contains; ByCategory drops libraryId and uses exact
     * comparison; ByLibrary clears the category and subcategory names, ids and comparison modes.
     */
    public void setSearchType(SearchTypes searchType) {
        this.searchType = searchType;
        switch (this.searchType) {
            case Advanced:
                categoryCompare = "contains";
                subcategoryCompare = "contains";
                break;
            case ByCategory:
                libraryId = null;
                categoryCompare = "exact";
                subcategoryCompare = "exact";
                break;
            case ByLibrary:
                categoryCompare =
                category = null;
                categoryId = null;
                subcategoryCompare =
                subcategory = null;
                subcategoryId = null;
                break;
        }
    }

    public int getLibSourceId() {
        return libSourceId;
    }

    public void setLibSourceId(int libSourceId) {
        this.libSourceId = libSourceId;
    }

    /**
     * Converts the 1-based page number to a 0-based index, e.g. page 3 gives 2; page 1 or anything
     * lower gives 0.
     */
    public Integer getPageIndex() {
        return pageNumber > 1 ? pageNumber - 1 : 0;
    }

    /**
     * Inverse of getPageIndex: index 2 stores page 3, and 0 or a negative index stores page 1; a
     * null argument throws NullPointerException when unboxed.
     */
    public void setPageIndex(Integer pageIndex) {
        this.pageNumber = pageIndex <= 0 ? 1 : pageIndex + 1;
    }

    public Integer getLibraryId() {
        return libraryId;
    }

    public void setLibraryId(Integer libraryId) {
        this.libraryId = libraryId;
    }

    public Integer getCategoryId() {
        return categoryId;
    }

    public void setCategoryId(Integer categoryId) {
        this.categoryId = categoryId;
    }

    public Integer getSubcategoryId() {
        return subcategoryId;
    }

    public void setSubcategoryId(Integer subcategoryId) {
        this.subcategoryId = subcategoryId;
    }

    public String getCategory() {
        return category;
    }

    public void setCategory(String category) {
        // An empty string is stored as null, so a blank form field matches an unset one in equals.
        this.category = Objects.equals(category, "") ? null : category;
    }

    public String getCategoryCompare() {
        return categoryCompare;
    }

    public void setCategoryCompare(String categoryCompare) {
        this.categoryCompare = categoryCompare;
    }

    public String getSubcategory() {
        return subcategory;
    }

    public void setSubcategory(String subcategory) {
        this.subcategory = Objects.equals(subcategory, "") ? null : subcategory;
    }

    public String getSubcategoryCompare() {
        return subcategoryCompare;
    }

    public void setSubcategoryCompare(String subcategoryCompare) {
        this.subcategoryCompare = subcategoryCompare;
    }

    public boolean isNocategory() {
        return nocategory;
    }

    public void setNocategory(boolean nocategory) {
        this.nocategory = nocategory;
    }

    public String getKeyword() {
        return keyword;
    }

    public void setKeyword(String keyword) {
        // An empty keyword becomes null, as with the category names.
        this.keyword = Objects.equals(keyword, "") ? null : keyword;
    }

    public String getKeywordNotContaining() {
        return keywordNotContaining;
    }

    public void setKeywordNotContaining(String keywordNotContaining) {
        this.keywordNotContaining = Objects.equals(keywordNotContaining, "") ? null : keywordNotContaining;
    }

    public int getPageNumber() {
        return pageNumber;
    }

    public void setPageNumber(int pageNumber) {
        // Page numbers below 1, such as 0 or -5, are stored as 1.
        this.pageNumber = pageNumber < 1 ? 1 : pageNumber;
    }

    public int getPageSize() {
        return pageSize;
    }

    public void setPageSize(int pageSize) {
        // Unlike the page number, the size is stored without any bound check.
        this.pageSize = pageSize;
    }

    public String getOrderBy() {
        return orderBy;
    }

    public void setOrderBy(String orderBy) {
        this.orderBy = orderBy;
    }

    public boolean isDescendingOrder() {
        return descendingOrder;
    }

    public void setDescendingOrder(boolean descendingOrder) {
        this.descendingOrder = descendingOrder;
    }

    /**
     * Always compares source, mode, keywords, page number, page size and orderBy. libraryId is
     * compared only for ByLibrary and Advanced, and the category and subcategory names only for
     * ByCategory and Advanced, judged by this object's mode. The category ids, comparison modes,
     * nocategory and descendingOrder never take part.
     */
    @Override
    public boolean equals(Object o) {
        if (o == null || !(o instanceof MediaSearchCriteria))
            return false;
        MediaSearchCriteria other = (MediaSearchCriteria) o;
        boolean eq = libSourceId == other.libSourceId &&
                searchType == other.searchType &&
                Objects.equals(keyword, other.keyword) &&
                Objects.equals(keywordNotContaining, other.keywordNotContaining) &&
                this.pageNumber == other.pageNumber &&
                this.pageSize == other.pageSize &&
                Objects.equals(this.orderBy, other.orderBy);
        if (searchType == SearchTypes.ByLibrary || searchType == SearchTypes.Advanced)
            eq = eq && Objects.equals(libraryId, other.libraryId);
        if (searchType == SearchTypes.ByCategory || searchType == SearchTypes.Advanced)
            eq = eq && Objects.equals(category, other.category) && Objects.equals(subcategory, other.subcategory);
        return eq;
    }
}
