/*
 * Reads and writes local libraries, categories and audioclips through Spring Data repositories,
 * scoped by source id and user id. findLibrariesWithCounts joins library rows with per-library
 * clip counts in memory. searchAudioclips builds a native H2 query from search criteria and pages
 * it by hand. The save and delete methods pass straight to the repositories, except deleteLibrary,
 * which also removes the library's clips in the same transaction.
 */
package com.solrino.desktop.services;

import com.querydsl.core.QueryResults;
import com.querydsl.core.types.OrderSpecifier;
import com.querydsl.jpa.sql.JPASQLQuery;
import com.querydsl.sql.H2Templates;
import com.solrino.desktop.dto.LDAudioLibrarySearchResult;
import com.solrino.desktop.jpa.LDAudioCategory;
import com.solrino.desktop.jpa.LDAudioCategoryRepository;
import com.solrino.desktop.jpa.LDAudioLibrary;
import com.solrino.desktop.jpa.LDAudioLibraryRepository;
import com.solrino.desktop.jpa.LDAudioclip;
import com.solrino.desktop.jpa.LDAudioclipRepository;
import com.solrino.desktop.jpa.LDAudioclipSpecs;
import com.solrino.dto.SimpleCountResult;
import com.solrino.web.dto.MediaSearchCriteria;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.persistence.EntityManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageImpl;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Sort;
import org.springframework.transaction.annotation.Transactional;

/**
 * Database access for local libraries, categories and audioclips.
 */
public class LocalDatastoreService {
	private static final Logger log = LoggerFactory.getLogger(LocalDatastoreService.class);

	@Autowired
	private LDAudioLibraryRepository libraryRepo;

	@Autowired
	private LDAudioCategoryRepository categoryRepo;

    @Autowired
    private LDAudioclipRepository audioclipRepo;

    @Autowired
    private EntityManager entityManager;

    // ----------------------------------------------------------------------------------------------------
    // Library
    // ----------------------------------------------------------------------------------------------------


    public LDAudioLibrarySearchResult findLibrariesWithCounts(final int sourceId, final long userId) {
        LDAudioLibrarySearchResult result = new LDAudioLibrarySearchResult();

        // get libraries
        List<LDAudioLibrary> libraries = libraryRepo.findAllBySourceIdAndUserId(sourceId, userId);

        // Libraries are indexed by lid, which the count rows are matched against; with duplicate
        // lids, only the last library stays in the map and receives a count.
        Map<Integer, LDAudioLibrary> libs = new HashMap<Integer, LDAudioLibrary>();
        for (LDAudioLibrary l : libraries)
            libs.put(l.getLid(), l);

        // get counts per library
        long totalItems = 0;
        List<SimpleCountResult> libraryCounts = audioclipRepo.countByLibraryIds(sourceId, userId);
        // Counts for ids with no matching library still add to the total, e.g. counts {5:3, 9:2}
        // with only library 5 give it 3 clips and a total of 5. Libraries without a count row keep
        // their existing count.
        for (SimpleCountResult libCount : libraryCounts) {
            if (libs.get(libCount.getId()) != null)
                libs.get(libCount.getId()).setAudioclipCount(libCount.getCount().intValue());

            totalItems += libCount.getCount();
        }

        result.setItems(libraries);
        result.setTotalItems((int) totalItems);
        return result;
    }


    // ----------------------------------------------------------------------------------------------------
    // Audio Category
    // ----------------------------------------------------------------------------------------------------

    public List<LDAudioCategory> findRootCategories(Integer sourceId, Long userId) {
        // A parent id of 0 selects the top-level categories.
        return categoryRepo.findAllBySourceIdAndUserIdAndParentId(sourceId, userId, 0);
    }

    public List<LDAudioCategory> findSubCategories(Integer sourceId, Long userId, LDAudioCategory parent) {
        return categoryRepo.findAllBySourceIdAndUserIdAndParentId(sourceId, userId, parent.getId());
    }

    public List<LDAudioclip> findAudioclipsInLibrary(int sourceId, Long userId, LDAudioLibrary library) {
        return audioclipRepo.findAllBySourceIdAndUserIdAndLibraryId(sourceId, userId, library.getId());
    }


    // ----------------------------------------------------------------------------------------------------
    // Audioclip
    // ----------------------------------------------------------------------------------------------------

    public Page<LDAudioclip> searchAudioclips(int sourceId, Long userId, MediaSearchCriteria params) {
        // This Sort only travels with the returned page's pageable; the query itself is ordered by
        // the order specifier below.
        Sort pageSort = LDAudioclipSpecs.sortBy(params);
        PageRequest pageable = new PageRequest(params.getPageIndex(), params.getPageSize(), pageSort);

        H2Templates templates = new H2Templates();
        JPASQLQuery<LDAudioclip> query = new JPASQLQuery<LDAudioclip>(entityManager, templates);
        LDAudioclipSpecs.getNativeQuery(params, query);

        OrderSpecifier<?> sort = LDAudioclipSpecs.getOrderSpecifier(params);
        // Without an order specifier, rows come back in whatever order the database yields.
        if (sort != null)
            query.orderBy(sort);

        // The offset is pageIndex times pageSize, e.g. page 2 of size 25 starts at row 50.
        query.offset(pageable.getOffset());
        query.limit(pageable.getPageSize());
        // fetchResults runs a count query as well as the row query, which supplies the page's
        // total.
        QueryResults<LDAudioclip> results = query.fetchResults();
        return new PageImpl<LDAudioclip>(results.getResults(), pageable, results.getTotal());
    }


    // ----------------------------------------------------------------------------------------------------
    // crud-by-content-structure
    // ----------------------------------------------------------------------------------------------------

    // --- Library

    public LDAudioLibrary saveLibrary(LDAudioLibrary library) {
        return libraryRepo.save(library);
    }

    /**
     * Both deletes share one transaction, so the library row and its clips are removed together or
     * not at all.
     */
    @Transactional
    public void deleteLibrary(LDAudioLibrary library) {
        libraryRepo.delete(library);
        audioclipRepo.deleteByLibraryId(library.getId());
    }

    // --- Category

    public LDAudioCategory saveCategory(LDAudioCategory category) {
        return categoryRepo.save(category);
    }

    public void deleteCategory(LDAudioCategory category) {
        // Only the category row is deleted here; subcategories and clips that refer to it are not
        // touched by this method.
        categoryRepo.delete(category);
    }


    // --- Audioclip

    public LDAudioclip saveAudioclip(LDAudioclip audioclip) {
        return audioclipRepo.save(audioclip);
    }

    public void deleteAudioclips(Iterable<LDAudioclip> audioclips) {
        // All given clips are deleted in a single repository call.
        audioclipRepo.delete(audioclips);
    }
}
