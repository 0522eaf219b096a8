/*
 * Unit tests for three static helpers from the common module: how SearchUtils.parseKeywords splits
 * a query into keyword items, how the regex from getRegexPatternForKeyword matches word starts,
 * and which text CommonConsts gives for licence type codes. Each test calls a helper and checks
 * the result directly, with no shared state.
 */
package com.solrino.common;

import org.junit.jupiter.api.Test;

import java.util.List;
import java.util.regex.Pattern;

import static org.junit.jupiter.api.Assertions.*;

class SearchUtilsTest {

    @Test
    void parsesExactNegativeAndPlainKeywords() {
        // The quoted negative phrase comes first, ahead of the plain word before it. The comma is
        // dropped, and the apostrophe splits "don't" into two keywords.
        List<SearchUtils.SearchItem> items = SearchUtils.parseKeywords("rain -\"big dog\" -thunder, don't");
        assertEquals(5, items.size());
        assertTrue(items.get(0).isExact() && items.get(0).isNegative());
        assertEquals("big dog", items.get(0).getKeyword());
        assertEquals("rain", items.get(1).getKeyword());
        assertFalse(items.get(1).isNegative());
        assertTrue(items.get(2).isNegative());
        assertEquals("thunder", items.get(2).getKeyword());
        assertEquals("don", items.get(3).getKeyword());
        assertEquals("t", items.get(4).getKeyword());
        // Blank and null input both give an empty list.
        assertTrue(SearchUtils.parseKeywords("  ").isEmpty());
        assertTrue(SearchUtils.parseKeywords(null).isEmpty());
    }

    @Test
    void keywordPatternMatchesWholeWordStarts() {
        Pattern p = Pattern.compile(SearchUtils.getRegexPatternForKeyword("Rain", false));
        assertTrue(p.matcher("heavy rain falls").find());
        assertTrue(p.matcher("rainfall").find());
        // A mid-word hit is rejected, while the capitalised keyword still matches lowercase text.
        assertFalse(p.matcher("terrain").find());
        // With the second argument true, even the bare word gives no match.
        assertFalse(Pattern.compile(SearchUtils.getRegexPatternForKeyword("Rain", true)).matcher("rain").find());
    }

    @Test
    void licenceTypeDescriptions() {
        assertEquals("Trial", CommonConsts.getLicenceTypeDescription(1));
        assertEquals("Extended Trial", CommonConsts.getLicenceTypeDescription(2));
        assertEquals("Standard License", CommonConsts.getLicenceTypeDescription(100));
        assertEquals("Invalid License Type", CommonConsts.getLicenceTypeDescription(null));
    }
}
