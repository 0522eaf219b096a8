/*
 * Binds the generic paged search result to AudioLibrary items, ignoring unknown JSON properties
 * when read.
 */
package com.solrino.web.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;

@JsonIgnoreProperties(ignoreUnknown = true)
public class AudioLibrarySearchResult
        extends PagedSearchResult<AudioLibrary>
        implements Serializable {
}
