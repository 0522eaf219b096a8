/*
 * Seeds one library with four clips straight through LocalDatastoreService, then checks the local
 * search rules on them: which keywords match, which terms exclude, how every sortable column
 * orders results in each direction, and how libraries and categories are found and ordered. The
 * clips are created once before all tests, and the tests only search them.
 */
package com.solrino.desktop.local;

import static com.solrino.desktop.DesktopTestSupport.startProgram;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.solrino.desktop.SolriNoDesktop;
import com.solrino.desktop.jpa.LDAudioCategory;
import com.solrino.desktop.jpa.LDAudioLibrary;
import com.solrino.desktop.jpa.LDAudioLibraryRepository;
import com.solrino.desktop.jpa.LDAudioclip;
import com.solrino.desktop.services.LocalDatastoreService;
import com.solrino.web.dto.MediaSearchCriteria;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The rules the local search rests on (LDAudioclipSpecs through LocalDatastoreService): keywords and column order. */
class LocalSearchRulesTest {

    /**
     * Set once in clips() and used by every search below.
     */
    static LocalDatastoreService db;

    @BeforeAll
    static void clips() throws Exception {
        startProgram();
        db = SolriNoDesktop.getSpringContext().getBean(LocalDatastoreService.class);
        LDAudioLibrary lib = db.saveLibrary(new LDAudioLibrary("Rules"));
        // The four clips differ in every sortable column, and "Foley" and "Doors" are repeated to
        // test ties and shared words.
        clip(lib, "Creaky door", "door1.wav", "Foley", "Doors", 300, 1, 16, 44100);
        clip(lib, "creaky gate", "gate.wav", "Foley", "Gates", 100, 2, 24, 48000);
        clip(lib, "Heavy door slam", "slam.wav", "Impacts", "Doors", 200, 6, 8, 22050);
        clip(lib, "Rain on a window", "rain.wav", "Ambience", "Weather", 900, 4, 32, 96000);
    }

    @Test
    void keywordsMatchWordStartsAndExcludedTermsDropOnlyWhenAllMatch() {
        assertEquals(Set.of("door1.wav", "slam.wav"), files("door", null));
        assertEquals(Set.of(), files("oor", null));                               // not inside a word
        assertEquals(Set.of("door1.wav"), files("door1", null));                  // the filename counts too
        assertEquals(Set.of("door1.wav", "gate.wav"), files("CREAKY", null));     // any case
        assertEquals(Set.of("gate.wav"), files("\"creaky\"", null));              // exact: case kept
        assertEquals(Set.of("slam.wav"), files("door -creaky", null));            // a negative word
        // Excluding "door" drops both clips with that word, door1 and slam.
        assertEquals(Set.of("gate.wav", "rain.wav"), files(null, "door"));
        // Only a clip holding both "heavy" and "door" is dropped: slam.wav goes, door1.wav stays.
        assertEquals(Set.of("door1.wav", "gate.wav", "rain.wav"), files(null, "heavy door"));
    }

    @Test
    void eachSortableColumnIdOrdersItsColumnBothWays() {
        Map<String, Function<LDAudioclip, Comparable<?>>> columns = Map.of(
                "description", LDAudioclip::getDescription, "filename", LDAudioclip::getFilename,
                "category", LDAudioclip::getCategory, "subcategory", LDAudioclip::getSubcategory,
                "duration", LDAudioclip::getDuration, "channels", LDAudioclip::getChannels,
                "bitDepth", LDAudioclip::getBitDepth, "sampleRate", LDAudioclip::getSampleRate);
        columns.forEach((id, value) -> {
            for (boolean descending : new boolean[] { false, true }) {
                MediaSearchCriteria c = new MediaSearchCriteria();
                c.setOrderBy(id);
                c.setDescendingOrder(descending);
                // Raw Comparable, so that each getter's value type can be sorted.
                List<Comparable> got = search(c).stream().map(value).collect(Collectors.toList());
                List<Comparable> expected = new ArrayList<>(got);
                // Passes only if the search itself returned the rows already sorted; a null
                // comparator sorts in natural order.
                expected.sort(descending ? Collections.reverseOrder() : null);
                assertEquals(expected, got, id + (descending ? " descending" : ""));
            }
        });
        MediaSearchCriteria library = new MediaSearchCriteria();
        library.setOrderBy("library");   // not a sortable column: no order, all rows
        assertEquals(4, search(library).size());
    }

    @Test
    void aLibraryIsFoundByItsIdAndUnnamedCategoriesSortLast() {
        // Any result will do, since every clip lies in the one "Rules" library.
        Integer rules = search(new MediaSearchCriteria()).get(0).getLibraryId();
        assertEquals("Rules", SolriNoDesktop.getSpringContext().getBean(LDAudioLibraryRepository.class).findOne(rules).getName());
        // A category built without a name sorts after "Foley".
        List<LDAudioCategory> categories = new ArrayList<>(List.of(new LDAudioCategory(), new LDAudioCategory("Foley")));
        Collections.sort(categories);
        assertEquals("Foley", categories.get(0).getName());
    }

    static Set<String> files(String keyword, String notContaining) {
        MediaSearchCriteria c = new MediaSearchCriteria();
        // A null keyword or exclusion term means no filter of that kind.
        c.setKeyword(keyword);
        c.setKeywordNotContaining(notContaining);
        return search(c).stream().map(LDAudioclip::getFilename).collect(Collectors.toSet());
    }

    static List<LDAudioclip> search(MediaSearchCriteria c) {
        // Searches with the same 1 and 0L that clip() stores as source id and user id.
        return db.searchAudioclips(1, 0L, c).getContent();
    }

    static void clip(LDAudioLibrary lib, String description, String filename, String category, String subcategory,
            int duration, int channels, int bits, int rate) {
        LDAudioclip c = new LDAudioclip();
        c.setLibraryId(lib.getId());
        c.setSourceId(1);
        c.setUserId(0L);
        c.setDescription(description);
        c.setFilename(filename);
        // Only a path is stored; no file is written there.
        c.setLocalFileUri("/tmp/" + filename);
        c.setCategory(category);
        c.setSubcategory(subcategory);
        c.setDuration(duration);
        c.setChannels((byte) channels);
        c.setBitDepth(bits);
        c.setSampleRate(rate);
        db.saveAudioclip(c);
    }
}
