/*
 * Tests MediaSearchCache, which keeps the result pages of one search by page index and accepts a
 * page only when the call number passed with it is higher than the last one it accepted. With
 * PAGE_SIZE 2 and TOTAL 5 the search has pages 0 to 2, the last holding one item. cachePage
 * answers CACHED for a stored page, INVALID for a call not newer than the last accepted, and
 * EXISTING for a page already held; getPage returns null for an index not held, and clear empties
 * the cache.
 */
package com.solrino.desktop.models;

import static org.junit.jupiter.api.Assertions.*;

import com.solrino.desktop.dto.LDMediaSearchResult;
import com.solrino.desktop.jpa.LDAudioclip;
import com.solrino.desktop.models.MediaSearchCache.CachingResult;
import com.solrino.web.dto.MediaSearchCriteria;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

class MediaSearchCacheTest {

    /**
     * Five items at two per page give three pages: 2 + 2 + 1, indices 0, 1 and 2.
     */
    private static final int PAGE_SIZE = 2, TOTAL = 5;

    /**
     * Builds a result page for one index whose clips carry only the given uids; size and total
     * come from the class constants for every page.
     */
    private static LDMediaSearchResult page(int pageIndex, String... uids) {
        LDMediaSearchResult r = new LDMediaSearchResult();
        r.setPageIndex(pageIndex);
        r.setPageSize(PAGE_SIZE);
        r.setTotalItems(TOTAL);
        List<LDAudioclip> items = new ArrayList<>();
        for (String uid : uids) {
            LDAudioclip clip = new LDAudioclip();
            clip.setUid(uid);
            items.add(clip);
        }
        r.setItems(items);
        return r;
    }

    /**
     * Reduces a page to its uids so pages are compared by their items' ids.
     */
    private static List<String> uids(LDMediaSearchResult r) {
        return r.getItems().stream().map(LDAudioclip::getUid).collect(Collectors.toList());
    }

    @Test
    void cachesPagesInOrderAndDropsStaleResults() {
        MediaSearchCache cache = new MediaSearchCache();
        MediaSearchCriteria criteria = new MediaSearchCriteria();
        // The criteria's page size matches the pages' size; the same criteria object goes with
        // every call.
        criteria.setPageSize(PAGE_SIZE);

        assertNull(cache.getPage(0));
        assertEquals(CachingResult.CACHED, cache.cachePage(criteria, 1, page(0, "a", "b")));
        // Page 2 is stored before page 1, leaving a gap at index 1 that getPage reports as null.
        assertEquals(CachingResult.CACHED, cache.cachePage(criteria, 2, page(2, "e")));
        assertEquals(List.of("a", "b"), uids(cache.getPage(0)));
        assertEquals(List.of("e"), uids(cache.getPage(2)));
        assertNull(cache.getPage(1));
        assertEquals(TOTAL, cache.getPage(2).getTotalItems());

        // a result from a call not newer than the last accepted one is dropped
        assertEquals(CachingResult.INVALID, cache.cachePage(criteria, 2, page(1, "x", "y")));
        // Call 1 is older than the accepted call 2, so its page is dropped even though index 1 is
        // still missing.
        assertEquals(CachingResult.INVALID, cache.cachePage(criteria, 1, page(1, "x", "y")));
        assertNull(cache.getPage(1));

        // a page already held is not added twice
        assertEquals(CachingResult.EXISTING, cache.cachePage(criteria, 3, page(0, "a", "b")));

        // the missing middle page goes between the others; a page handed out before stays as it was
        LDMediaSearchResult handedOut = cache.getPage(2);
        // Call 4 is newer than the last accepted call 2, so page 1 fills the gap; page 2 and the
        // object fetched for it before both still hold only e, so inserting leaves existing pages
        // as they were.
        assertEquals(CachingResult.CACHED, cache.cachePage(criteria, 4, page(1, "c", "d")));
        assertEquals(List.of("c", "d"), uids(cache.getPage(1)));
        assertEquals(List.of("e"), uids(cache.getPage(2)));
        assertEquals(List.of("e"), uids(handedOut));

        // complete: nothing more is cached
        assertEquals(CachingResult.EXISTING, cache.cachePage(criteria, 5, page(2, "z")));

        // After clear every index, including 0, reads as null again.
        cache.clear();
        assertNull(cache.getPage(0));
    }
}
