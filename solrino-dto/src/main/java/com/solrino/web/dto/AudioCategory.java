/*
 * Describes one node of the online source's category tree, linked to its parent by parentId. The
 * shared NO_CATEGORY instance stands for clips without a category.
 */
package com.solrino.web.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;

/**
 * Category of the online source; subcategoryCount 0 marks a leaf, null one still to be expanded.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class AudioCategory
        implements Serializable {

    /**
     * Clips with no category; id 0 as LDAudioCategory.NO_CATEGORY.
     */
    public static final AudioCategory NO_CATEGORY;

    static {
        // Built in a static block because a constructor call needs setters afterwards; its
        // parentId and subcategoryCount stay null.
        NO_CATEGORY = new AudioCategory();
        NO_CATEGORY.setId(0);
        NO_CATEGORY.setName("NOT CATEGORIZED");
    }

    /**
     * Boxed Integer fields keep a missing JSON value as null, and the null subcategoryCount rule
     * relies on that.
     */
    private Integer id;
    private String name;
    /**
     * Id of the parent category; null when the JSON gives none.
     */
    private Integer parentId;
    private Integer subcategoryCount;

    public AudioCategory() {
    }

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Integer getParentId() {
        return parentId;
    }

    public void setParentId(Integer parentId) {
        this.parentId = parentId;
    }

    public Integer getSubcategoryCount() {
        return subcategoryCount;
    }

    public void setSubcategoryCount(Integer subcategoryCount) {
        this.subcategoryCount = subcategoryCount;
    }
}
