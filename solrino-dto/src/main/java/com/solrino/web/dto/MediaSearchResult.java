/*
 * Binds the generic paged search result to AudioClip items, ignoring unknown JSON properties when
 * read.
 */
package com.solrino.web.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;

@JsonIgnoreProperties(ignoreUnknown = true)
public class MediaSearchResult
        extends PagedSearchResult<AudioClip>
        implements Serializable {
}
