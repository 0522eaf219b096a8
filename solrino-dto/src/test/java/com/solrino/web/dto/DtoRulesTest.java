/*
 * Pins the rules of the DTOs with JUnit 5: the derived paging values of a search result, when a
 * registration request is valid, which filters criteria equality looks at, and how a search result
 * reads and writes JSON with Jackson. Each test builds its own objects, so they share no state and
 * run in any order.
 */
package com.solrino.web.dto;

import com.fasterxml.jackson.databind.ObjectMapper;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class DtoRulesTest {

    @Test
    void pagedResultDerivesPageIndexAndTotalPages() {
        MediaSearchResult result = new MediaSearchResult();
        result.setPageSize(30);
        result.setTotalItems(61);
        // 61 items at 30 per page need three pages, the last holding one item; 60 fill exactly
        // two.
        assertEquals(3, result.getTotalPages());
        result.setTotalItems(60);
        assertEquals(2, result.getTotalPages());
        result.setPageSize(0);
        // A zero page size yields zero pages rather than a division by zero.
        assertEquals(0, result.getTotalPages());

        // Index 2 is the third page; a negative index is expected to clamp to page 1 and index 0.
        result.setPageIndex(2);
        assertEquals(3, result.getPageNumber());
        result.setPageIndex(-1);
        assertEquals(1, result.getPageNumber());
        assertEquals(0, result.getPageIndex());
    }

    @Test
    void registrationRequestValidityDependsOnType() {
        // Type 1 is a trial: with no email it is invalid, a string without @ still fails, and a
        // well-formed address alone suffices.
        RegisterProductApiRequest trial = new RegisterProductApiRequest(1);
        assertFalse(trial.isValid());
        trial.setEmail("not-an-email");
        assertFalse(trial.isValid());
        trial.setEmail("user@example.com");
        assertTrue(trial.isValid());

        // Types 2 and 100 also need a key; a key of spaces counts as missing even though the email
        // passes.
        for (int type : new int[]{2, 100}) {
            RegisterProductApiRequest keyed = new RegisterProductApiRequest(type);
            keyed.setEmail("user@example.com");
            keyed.setProdKey("  ");
            assertTrue(keyed.isEmailValid());
            assertFalse(keyed.isValid());
            keyed.setProdKey("ABCD-1234");
            assertTrue(keyed.isValid());
        }
    }

    @Test
    void criteriaEqualityComparesOnlyTheFiltersOfItsType() {
        // Both are ByLibrary on page 1 with library 7; b's category is expected to be ignored,
        // while a different library id breaks equality.
        MediaSearchCriteria a = new MediaSearchCriteria(MediaSearchCriteria.SearchTypes.ByLibrary, 1);
        MediaSearchCriteria b = new MediaSearchCriteria(MediaSearchCriteria.SearchTypes.ByLibrary, 1);
        a.setLibraryId(7);
        b.setLibraryId(7);
        b.setCategory("Weather");
        assertEquals(a, b);
        b.setLibraryId(8);
        assertNotEquals(a, b);

        // For ByCategory the library id is expected to be ignored and an empty category to equal
        // an unset one; the page number and the second constructor argument still count.
        MediaSearchCriteria c = new MediaSearchCriteria(MediaSearchCriteria.SearchTypes.ByCategory, 1);
        MediaSearchCriteria d = new MediaSearchCriteria(MediaSearchCriteria.SearchTypes.ByCategory, 1);
        c.setCategory("");
        d.setLibraryId(3);
        assertEquals(c, d);
        d.setPageNumber(2);
        assertNotEquals(c, d);
        assertNotEquals(c, new MediaSearchCriteria(MediaSearchCriteria.SearchTypes.ByCategory, 100));
    }

    @Test
    void searchResultJsonRoundTrip() throws Exception {
        // The "extra" and "unknown" properties check that unknown JSON is skipped at both levels.
        String json = "{\"pageNumber\":2,\"pageSize\":1,\"totalItems\":3,\"extra\":true,"
                + "\"items\":[{\"uid\":\"u1\",\"libraryId\":4,\"duration\":1500,\"channels\":2,"
                + "\"bitDepth\":24,\"sampleRate\":48000,\"filename\":\"rain.wav\",\"unknown\":1}]}";
        ObjectMapper mapper = new ObjectMapper();
        MediaSearchResult result = mapper.readValue(json, MediaSearchResult.class);
        // pageNumber 2 maps to index 1, and pageSize 1 with 3 items gives 3 pages; channels 2
        // binds to a Byte.
        assertEquals(1, result.getPageIndex());
        assertEquals(3, result.getTotalPages());
        AudioClip clip = result.getItems().get(0);
        assertEquals("u1", clip.getUid());
        assertEquals(Byte.valueOf((byte) 2), clip.getChannels());

        // The derived getters are marked @JsonIgnore, so neither name may appear in the output,
        // while the reread copy keeps the stored fields.
        String written = mapper.writeValueAsString(result);
        assertFalse(written.contains("pageIndex") || written.contains("totalPages"));
        MediaSearchResult again = mapper.readValue(written, MediaSearchResult.class);
        assertEquals(48000, again.getItems().get(0).getSampleRate());
        assertEquals(3, again.getTotalItems());

        // A payload without items yields an empty list, and the validity check of a request stays
        // out of its JSON.
        assertTrue(mapper.readValue("{\"totalItems\":0}", MediaSearchResult.class).getItems().isEmpty());
        assertFalse(mapper.writeValueAsString(new RegisterProductApiRequest(1)).contains("valid"));
    }
}
