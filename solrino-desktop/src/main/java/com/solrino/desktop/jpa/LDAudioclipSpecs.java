/*
 * Builds Querydsl filters and orderings for audio clips from a MediaSearchCriteria, in two forms.
 * isMatching and sortBy give a Predicate and a Spring Data Sort, and their keywords are tested
 * against the description alone with a substring check. getNativeQuery and getOrderSpecifier work
 * on a JPASQLQuery instead: they project a fixed column list into LDAudioclip beans and match
 * keywords as regular expressions against description and filename. Both forms read the same
 * criteria fields, so the ordering names are kept in two parallel switch lists.
 */
package com.solrino.desktop.jpa;

import com.querydsl.core.types.OrderSpecifier;
import com.querydsl.core.types.Predicate;
import com.querydsl.core.types.Projections;
import com.querydsl.core.types.dsl.BooleanExpression;
import com.querydsl.core.types.dsl.Expressions;
import com.querydsl.jpa.sql.JPASQLQuery;
import com.solrino.common.SearchUtils;
import com.solrino.web.dto.MediaSearchCriteria;

import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.springframework.data.domain.Sort;

public class LDAudioclipSpecs {

    /**
     * Shared path used by every expression in this class, so all of them refer to the same entity
     * alias.
     */
    private static final QLDAudioclip qldAudioclip = QLDAudioclip.lDAudioclip;

    public static Predicate isMatching(MediaSearchCriteria mediaSearchCriteria) {
        // Starts from a constant true so each optional filter can be chained with and(); with no
        // library and blank keywords the predicate matches every clip.
        BooleanExpression expression = Expressions.asBoolean(true);

        if (mediaSearchCriteria.getLibraryId() != null) {
            expression = expression.and(qldAudioclip.libraryId.eq(mediaSearchCriteria.getLibraryId()));
        }
        if (StringUtils.isNotBlank(mediaSearchCriteria.getKeyword())) {
            expression = expression.and(isMatchingKeyword(mediaSearchCriteria.getKeyword()));
        }
        if (StringUtils.isNotBlank(mediaSearchCriteria.getKeywordNotContaining())) {
            // The negation wraps the whole keyword conjunction, so a clip is dropped only when it
            // matches every item: if parsing yields items for dog and bark, a description
            // containing just dog still passes.
            expression = expression.and(isMatchingKeyword(mediaSearchCriteria.getKeywordNotContaining()).not());
        }
        return expression;
    }

    /**
     * Returns null for a null or unlisted orderBy, so only these property names ever reach the
     * Sort; the list mirrors the cases in getOrderSpecifier.
     */
    public static Sort sortBy(MediaSearchCriteria mediaSearchCriteria) {
        if (null == mediaSearchCriteria.getOrderBy())
            return null;

        switch (mediaSearchCriteria.getOrderBy()) {
            case "category":
            case "subcategory":
            case "channels":
            case "description":
            case "duration":
            case "bitDepth":
            case "sampleRate":
            case "uid":
            case "filename":
                return new Sort(mediaSearchCriteria.isDescendingOrder() ? Sort.Direction.DESC : Sort.Direction.ASC,
                        mediaSearchCriteria.getOrderBy());
        }

        return null;
    }

    /**
     * ANDs one description test per parsed item: exact items use a case-sensitive contains, the
     * others containsIgnoreCase, and a negative item flips only its own test. The first test is
     * taken as is, so the result is null when parsing yields no items.
     */
    private static BooleanExpression isMatchingKeyword(String keyword) {
        BooleanExpression expression = null;
        List<SearchUtils.SearchItem> searchItems = SearchUtils.parseKeywords(keyword);
        for (SearchUtils.SearchItem searchItem : searchItems) {
            BooleanExpression exp;
            if (searchItem.isExact()) {
                exp = qldAudioclip.description.contains(searchItem.getKeyword());
            } else {
                exp = qldAudioclip.description.containsIgnoreCase(searchItem.getKeyword());
            }
            if (searchItem.isNegative())
                exp = exp.not();

            expression = (expression == null) ? exp
                    : expression.and(exp);
        }

        return expression;
    }

    public static JPASQLQuery<LDAudioclip> getNativeQuery(MediaSearchCriteria mediaSearchCriteria, JPASQLQuery<LDAudioclip> query) {

        // The bean projection fills LDAudioclip properties from these columns by name, and any
        // property not listed is left unset.
        query.select(Projections.bean(LDAudioclip.class, qldAudioclip.lid, qldAudioclip.sid, qldAudioclip.uid, qldAudioclip.libraryId,
                    qldAudioclip.categoryId, qldAudioclip.subcategoryId, qldAudioclip.category, qldAudioclip.subcategory,
                    qldAudioclip.description, qldAudioclip.duration, qldAudioclip.channels, qldAudioclip.bitDepth,
                    qldAudioclip.sampleRate, qldAudioclip.localFileUri, qldAudioclip.remoteFileUri, qldAudioclip.filename, qldAudioclip.sourceId, qldAudioclip.userId)
                ).from(qldAudioclip);

        // Each where() call adds its condition with AND to the earlier ones, so the library,
        // keyword and exclusion filters must all hold.
        if (mediaSearchCriteria.getLibraryId() != null) {
            query.where(qldAudioclip.libraryId.eq(mediaSearchCriteria.getLibraryId()));
        }
        if (StringUtils.isNotBlank(mediaSearchCriteria.getKeyword())) {
            isMatchingKeywordNativeQuery(mediaSearchCriteria.getKeyword(), false, query);
        }
        if (StringUtils.isNotBlank(mediaSearchCriteria.getKeywordNotContaining())) {
            // Passing negate as true makes the helper wrap its conjunction in not(), which
            // excludes in the same all-items way as isMatching.
            isMatchingKeywordNativeQuery(mediaSearchCriteria.getKeywordNotContaining(), true, query);
        }
        return query;
    }

    public static OrderSpecifier getOrderSpecifier(MediaSearchCriteria mediaSearchCriteria) {
        if (null == mediaSearchCriteria.getOrderBy())
            return null;

        switch (mediaSearchCriteria.getOrderBy()) {
            case "category":
                return mediaSearchCriteria.isDescendingOrder() ? qldAudioclip.category.desc() : qldAudioclip.category.asc();
            case "subcategory":
                return mediaSearchCriteria.isDescendingOrder() ? qldAudioclip.subcategory.desc() : qldAudioclip.subcategory.asc();
            case "channels":
                return mediaSearchCriteria.isDescendingOrder() ? qldAudioclip.channels.desc() : qldAudioclip.channels.asc();
            case "description":
                return mediaSearchCriteria.isDescendingOrder() ? qldAudioclip.description.desc() : qldAudioclip.description.asc();
            case "duration":
                return mediaSearchCriteria.isDescendingOrder() ? qldAudioclip.duration.desc() : qldAudioclip.duration.asc();
            case "bitDepth":
                return mediaSearchCriteria.isDescendingOrder() ? qldAudioclip.bitDepth.desc() : qldAudioclip.bitDepth.asc();
            case "sampleRate":
                return mediaSearchCriteria.isDescendingOrder() ? qldAudioclip.sampleRate.desc() : qldAudioclip.sampleRate.asc();
            case "uid":
                return mediaSearchCriteria.isDescendingOrder() ? qldAudioclip.uid.desc() : qldAudioclip.uid.asc();
            case "filename":
                return mediaSearchCriteria.isDescendingOrder() ? qldAudioclip.filename.desc() : qldAudioclip.filename.asc();
        }

        return null;
    }

    /**
     * Turns each parsed item into a regex from SearchUtils that must match description or
     * filename; non-exact items are compared against the lowercased columns. Items are ANDed onto
     * a constant true, so with no items the added condition is true, or false when negated. The
     * condition is added to the query that is passed in, and that query is returned.
     */
    private static JPASQLQuery isMatchingKeywordNativeQuery(String keyword, boolean negate, JPASQLQuery query) {
        BooleanExpression expression = Expressions.asBoolean(true);
        List<SearchUtils.SearchItem> searchItems = SearchUtils.parseKeywords(keyword);
        for (SearchUtils.SearchItem searchItem : searchItems) {
            String searchString = SearchUtils.getRegexPatternForKeyword(searchItem.getKeyword(), searchItem.isExact());
            BooleanExpression exp;
            if (searchItem.isExact()) {
                exp = qldAudioclip.description.matches(searchString)
                                .or(qldAudioclip.filename.matches(searchString));
            } else {
                exp = qldAudioclip.description.lower().matches(searchString)
                                .or(qldAudioclip.filename.lower().matches(searchString));
            }

            if (searchItem.isNegative())
                exp = exp.not();

            expression = expression.and(exp);

        }
        query.where(negate ? expression.not() : expression);
        return query;
    }

}
