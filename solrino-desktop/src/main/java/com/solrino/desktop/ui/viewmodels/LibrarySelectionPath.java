/*
 * Holds the current selection in the library browser and turns it into a MediaSearchCriteria. The
 * selection is a source, a library, a category and a subcategory, plus whether to search by
 * library or by category. Callers set the library and categories through setters and then call
 * buildCriteria. Any part left unset maps to a null id.
 */
package com.solrino.desktop.ui.viewmodels;

import com.google.common.base.Objects;
import com.solrino.desktop.jpa.LDAudioCategory;
import com.solrino.desktop.jpa.LDAudioLibrary;
import com.solrino.desktop.models.ILibSource;
import com.solrino.web.dto.MediaSearchCriteria;

public class LibrarySelectionPath {

    public static enum SelectionTypes {
        ByLibrary,
        ByCategory,
        ;
        /**
         * Returns a fresh copy on each call, so a caller may change the array without affecting
         * other callers.
         */
        public static SelectionTypes[] copyValues() {
            return values().clone();
        }
    }

    // Fields
    // ------
    private SelectionTypes selectionType;
    private ILibSource libSource;
    private LDAudioLibrary library;
    private LDAudioCategory category;
    private LDAudioCategory subcategory;


    // Constructors
    // ------------

    public LibrarySelectionPath(ILibSource libSource, SelectionTypes selectionType) {
        this.libSource = libSource;
        this.selectionType = selectionType;
    }

    // Methods
    // -------

    public LDAudioLibrary getLibrary() {
        return library;
    }

    public void setLibrary(LDAudioLibrary library) {
        this.library = library;
    }

    public LDAudioCategory getCategory() {
        return category;
    }

    public void setCategory(LDAudioCategory category) {
        this.category = category;
    }

    public void setSubcategory(LDAudioCategory subcategory) {
        this.subcategory = subcategory;
    }

    /** Build the selection criteria for the selected library, or category. */
    public MediaSearchCriteria buildCriteria() {
        MediaSearchCriteria criteria = new MediaSearchCriteria();
        // Only the search type depends on selectionType, and a null selectionType throws here.
        switch (selectionType) {
            case ByLibrary:
                criteria.setSearchType(MediaSearchCriteria.SearchTypes.ByLibrary);
                break;
            case ByCategory:
                criteria.setSearchType(MediaSearchCriteria.SearchTypes.ByCategory);
                break;
        }
        criteria.setLibSourceId(libSource != null ? libSource.getId() : null);
        criteria.setLibraryId(library != null ? library.getId() : null);
        // These are two sentinel categories: NO_CATEGORY sets the nocategory flag true and
        // NULL_CATEGORY sets it false. Both sentinels clear the category name and id. Guava's
        // Objects.equal tolerates a null category, so null falls through to the last branch.
        if (Objects.equal(LDAudioCategory.NO_CATEGORY, getCategory())) {
            criteria.setNocategory(true);
            criteria.setCategory(null);
            criteria.setCategoryId(null);
        } else if (Objects.equal(LDAudioCategory.NULL_CATEGORY, getCategory())) {
            criteria.setNocategory(false);
            criteria.setCategory(null);
            criteria.setCategoryId(null);
        } else {
            // A null category leaves both the id and the name null. The nocategory flag is not set
            // on this path.
            criteria.setCategoryId(category != null ? category.getId() : null);
            criteria.setCategory(category != null ? category.getName() : null);
        }
        // The subcategory is applied in every branch, even when the category is a sentinel.
        criteria.setSubcategoryId(subcategory != null ? subcategory.getId() : null);
        criteria.setSubcategory(subcategory != null ? subcategory.getName() : null);

        return criteria;
    }
}
