/*
 * Tests AppModel.applySearchCriteria with the active flag false, and AppModel.setOrdering, against
 * a temporary user.home so the settings and status singletons read and write there instead of the
 * real home. A dynamic proxy acts as the ILibSource: it answers getId with SRC_ID, gives a Single
 * that never emits for searchAudioclips, and throws for every other method, so an unexpected call
 * on the source fails the test. Both tests share the PersistedAppStatus singleton, where searches
 * are kept per source id and search type, and the real home is put back after all tests.
 */
package com.solrino.desktop.models;

import static org.junit.jupiter.api.Assertions.*;

import com.solrino.desktop.SolrinoAppSettings;
import com.solrino.web.dto.MediaSearchCriteria;
import com.solrino.web.dto.MediaSearchCriteria.SearchTypes;

import io.reactivex.Single;

import java.lang.reflect.Proxy;
import java.nio.file.Files;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** AppModel.applySearchCriteria with active=false (stores only; no refresh, no window). */
class AppModelApplySearchCriteriaTest {

    /**
     * Id the proxy reports; every criteria and every PersistedAppStatus lookup here uses it, so
     * they all refer to one source.
     */
    private static final int SRC_ID = 901;
    private static ILibSource src;
    /**
     * The JVM's user.home before the redirection, kept so restoreHome can undo it.
     */
    private static String realHome;

    @BeforeAll
    static void isolateHome() throws Exception {
        // SolrinoAppSettings and PersistedAppStatus read and create files under user.home.
        realHome = System.getProperty("user.home");
        System.setProperty("user.home", Files.createTempDirectory("solrino-test-home").toString());
        src = (ILibSource) Proxy.newProxyInstance(ILibSource.class.getClassLoader(), new Class<?>[] {ILibSource.class},
                (proxy, method, args) -> {
                    if (method.getName().equals("getId")) return SRC_ID;
                    // A Single that never emits means any search the model starts yields no result
                    // that could change the stored criteria during the test.
                    if (method.getName().equals("searchAudioclips")) return Single.never();
                    // Throwing with the method's name makes any other dependency of the model on
                    // its source show up as a failure.
                    throw new UnsupportedOperationException(method.getName());
                });
    }

    @AfterAll
    static void restoreHome() {
        System.setProperty("user.home", realHome);
    }

    /**
     * Builds ByLibrary criteria for the proxy source, so each step varies only library, page and
     * page size.
     */
    private static MediaSearchCriteria byLibrary(int libraryId, int pageNumber, int pageSize) {
        MediaSearchCriteria c = new MediaSearchCriteria(SearchTypes.ByLibrary, SRC_ID);
        c.setLibraryId(libraryId);
        c.setPageNumber(pageNumber);
        c.setPageSize(pageSize);
        return c;
    }

    @Test
    void newCriteriaStartAtPageOneWithConfiguredSizeAndKeepOrdering_unchangedCriteriaChangeNothing() {
        AppModel model = new AppModel();
        // The expected page size is read from the settings under the temporary home rather than
        // fixed, so it matches whatever those settings hold.
        int configuredSize = SolrinoAppSettings.getInstance().getMediaItemsPerPage();

        MediaSearchCriteria first = byLibrary(5, 1, configuredSize);
        first.setOrderBy("duration");
        first.setDescendingOrder(true);
        model.applySearchCriteria(src, first, false);

        // new criteria: page and size are reset, the stored ordering is carried over
        MediaSearchCriteria second = byLibrary(7, 4, 13);
        // second differs from the stored first in libraryId (7 against 5), so it counts as new:
        // page 4 becomes 1, size 13 becomes configuredSize, and the duration descending ordering
        // is copied from first onto the very object passed in.
        MediaSearchCriteria applied = model.applySearchCriteria(src, second, false);
        assertSame(second, applied);
        assertEquals(1, applied.getPageNumber());
        assertEquals(configuredSize, applied.getPageSize());
        assertEquals("duration", applied.getOrderBy());
        assertTrue(applied.isDescendingOrder());
        assertSame(second, PersistedAppStatus.getInstance().getSearchBySearchType(SRC_ID, SearchTypes.ByLibrary));

        // the user pages on; the same search applied again keeps its page and the stored instance
        second.setPageNumber(3);
        MediaSearchCriteria same = byLibrary(7, 3, configuredSize);
        same.setOrderBy("duration");
        // same matches the stored search in library, page, size and orderBy, so the call returns
        // it untouched: page 3 stays, and descending stays false because same never set it, while
        // second remains the stored instance.
        MediaSearchCriteria again = model.applySearchCriteria(src, same, false);
        assertSame(same, again);
        assertEquals(3, again.getPageNumber());
        assertFalse(again.isDescendingOrder());
        assertSame(second, PersistedAppStatus.getInstance().getSearchBySearchType(SRC_ID, SearchTypes.ByLibrary));
    }

    @Test
    void nullSortCriteriaClearTheOrderingOfTheAppliedSearch() {
        AppModel model = new AppModel();
        // setOrdering acts on the applied search of the selected source, so the source is selected
        // and its criteria and applied type are stored before the call.
        model.setSelectedLibSource(src);
        MediaSearchCriteria applied = new MediaSearchCriteria(SearchTypes.Advanced, SRC_ID);
        applied.setOrderBy("duration");
        applied.setDescendingOrder(true);
        applied.setPageNumber(3);
        PersistedAppStatus.getInstance().setSearchBySearchType(SRC_ID, applied);
        PersistedAppStatus.getInstance().setAppliedSearchType(SRC_ID, SearchTypes.Advanced);

        // A null ordering clears orderBy, sets descending to false and returns paging to page 1 on
        // the stored object itself, which is why applied is checked directly.
        model.setOrdering(null);
        assertNull(applied.getOrderBy());
        assertFalse(applied.isDescendingOrder());
        assertEquals(1, applied.getPageNumber());
    }
}
