/*
 * Holds the application-wide media search state: the available library sources, the selected one,
 * and a page cache for the applied search. Criteria are kept in PersistedAppStatus per source and
 * search type, and each mutator here rewrites them there before calling refreshSearch.
 * refreshSearch serves a cached page, or runs the source's search on an IO thread and delivers the
 * result on the JavaFX thread. Registered cycle handlers hear when a search starts, fails or
 * returns. init fills the source list and selects the first source.
 */
package com.solrino.desktop.models;

import com.solrino.desktop.SolrinoAppLicenseHelper;
import com.solrino.desktop.SolrinoAppSettings;
import com.solrino.desktop.dto.LDMediaSearchResult;
import com.solrino.desktop.models.MediaSearchCache.CachingResult;
import com.solrino.web.dto.MediaSearchCriteria;
import com.solrino.web.dto.MediaSearchCriteria.SearchTypes;

import io.reactivex.rxjavafx.schedulers.JavaFxScheduler;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.List;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.ReadOnlyObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AppModel {
	private static final Logger logger = LoggerFactory.getLogger(AppModel.class);
	
	private static volatile AppModel instance;
	
	public static AppModel getInstance() {
		AppModel result = instance;
		if (result == null) {
			synchronized (AppModel.class) {
				result = instance;
				if (result == null) {
					instance = result = new AppModel();
				}
			}
		}
		return result;
	}

	/**
	 * These defaults of 0 and offline stay in effect until init replaces them.
	 */
	private Long userId = 0L;

	private boolean offline = true;

	private final ObservableList<ILibSource> libSources;

	private final ObjectProperty<ILibSource> selectedLibSource;

	/**
	 * Pages of the currently applied search; cleared when the source, criteria, keyword or
	 * ordering change, kept across page turns.
	 */
	private final MediaSearchCache searchCache;

	private final List<IAppModelMediaSearchCycleEventHandler> cycleEventHandlers;

	public AppModel() {
		userId = 0L;
		offline = true;

		libSources = FXCollections.observableArrayList();
		selectedLibSource = new SimpleObjectProperty<>(null);
		searchCache = new MediaSearchCache();
		cycleEventHandlers = new ArrayList<>();
	}

	public void init(Long userId, boolean offline) {
		this.offline = offline;
		this.userId = userId;

		libSources.setAll(LibSourceFactory.listAvailableSources());

		// The persisted source is used unless its id matches no source or a trial is active, in
		// which case the source with id 1 is chosen.
		ILibSource src = LibSourceFactory.findSourceById(PersistedAppStatus.getInstance().getCurLibSourceId());

		if (src == null || SolrinoAppLicenseHelper.getInstance().isTrialActive()) {
			src = LibSourceFactory.findSourceById(1);
		}

		setSelectedLibSource(src);
	}

	public Long getUserId() { return userId; }

	public boolean isOffline() { return offline; }

	public ReadOnlyObjectProperty<ILibSource> selectedLibSourceProperty() { return selectedLibSource; }

	public ILibSource getSelectedLibSource() { return selectedLibSource.get(); }

	public void setSelectedLibSource(ILibSource libSource) {
		// Reference comparison: selecting the source already selected neither persists nor reruns
		// the search. The argument must be non-null, since its id is persisted.
		if (selectedLibSource != libSource) {
			selectedLibSource.set(libSource);

			PersistedAppStatus.getInstance().setCurLibSourceId(libSource.getId());

			// Refresh search
			refreshSearch(true);
		}
	}

	/**
	 * Returns the criteria untouched when it equals the stored one for its search type, so
	 * repeating a search neither resets paging nor refreshes. Otherwise the same object is
	 * mutated: page size from settings, page 1, and ordering copied from the stored criteria, then
	 * stored. Only an active apply also clears the shown audioclips, marks this type as applied
	 * and reloads.
	 */
	public MediaSearchCriteria applySearchCriteria(ILibSource src, MediaSearchCriteria criteria, boolean active) {
		MediaSearchCriteria cachedCriteria = PersistedAppStatus.getInstance().getSearchBySearchType(src.getId(), criteria.getSearchType());

		// Check if the provided criteria is the same as the cached one
		if (criteria.equals(cachedCriteria)) { return criteria; }

		// Set default page size
		criteria.setPageSize(SolrinoAppSettings.getInstance().getMediaItemsPerPage());

		// Reset to the first page
		criteria.setPageNumber(1);

		// Apply the same ordering as the cached criteria, if set
		if (cachedCriteria != null) {
			criteria.setOrderBy(cachedCriteria.getOrderBy());
			criteria.setDescendingOrder(cachedCriteria.isDescendingOrder());
		}

		// Store updated criteria in cache
		PersistedAppStatus.getInstance().setSearchBySearchType(src.getId(), criteria);

		if (active) {
			// Clear the audioclips shown for this source before applying the new search
			VolatileAppStatus.getInstance().clearObservableAudioclips(src);

			PersistedAppStatus.getInstance().setAppliedSearchType(src.getId(), criteria.getSearchType());

			refreshSearch(true);
		}

		return criteria;
	}

	public MediaSearchCriteria getLibrarySearch(ILibSource selectedSource) {
		return PersistedAppStatus.getInstance().getLibrarySelectionSearch(selectedSource.getId());
	}

	public MediaSearchCriteria getAdvancedSearch(ILibSource selectedSource) {
		return PersistedAppStatus.getInstance().getAdvSearch(selectedSource.getId());
	}
	
	public SearchTypes getAppliedSearchType(ILibSource selectedSource) {
		return PersistedAppStatus.getInstance().getAppliedSearchType(selectedSource.getId());
	}
	
	/**
	 * ByCategory and ByLibrary share the library-selection criteria; a null or any other type
	 * yields null, which refreshSearch turns into an empty result.
	 */
	public MediaSearchCriteria getAppliedSearch(ILibSource selectedSource) {
		SearchTypes searchType = getAppliedSearchType(selectedSource);
		if (searchType != null) {
			switch (searchType) {
			case Advanced:
				return getAdvancedSearch(selectedSource);
			case ByCategory:
			case ByLibrary:
				return getLibrarySearch(selectedSource);
			default:
				break;
			}
		}
		return null;
	}

	/**
	 * Edits the criteria of the applied type in place and goes back to page 1; if no criteria is
	 * stored for that type, nothing happens.
	 */
	public void setKeyword(String keyword) {
		ILibSource selectedSource = getSelectedLibSource();
		SearchTypes searchType = getAppliedSearchType(selectedSource);
		MediaSearchCriteria criteria = PersistedAppStatus.getInstance().getSearchBySearchType(selectedSource.getId(), searchType);
		if (criteria != null) {
			criteria.setKeyword(keyword);
			criteria.setPageNumber(1);
			PersistedAppStatus.getInstance().setSearchBySearchType(selectedSource.getId(), criteria);
			refreshSearch(true);
		}
	}

	public void setOrdering(MediaSearchCriteria sortCriteria) {
		ILibSource selectedSource = getSelectedLibSource();
		SearchTypes searchType = getAppliedSearchType(selectedSource);
		MediaSearchCriteria criteria = PersistedAppStatus.getInstance().getSearchBySearchType(selectedSource.getId(), searchType);
		if (criteria != null) {
			criteria.setOrderBy(sortCriteria != null ? sortCriteria.getOrderBy() : null);
			// A null sortCriteria clears the ordering and falls back to ascending.
			criteria.setDescendingOrder(sortCriteria != null && sortCriteria.isDescendingOrder());
			criteria.setPageNumber(1);

			PersistedAppStatus.getInstance().setSearchBySearchType(selectedSource.getId(), criteria);

			refreshSearch(true);
		}
	}

	/**
	 * Turning a page keeps the cache, so a page already loaded comes back without a new search; a
	 * null page number forces a full refresh with the cache cleared.
	 */
	public void setPageNumber(Integer pageNumber) {
		if (pageNumber != null) {
			ILibSource selectedSource = getSelectedLibSource();
			SearchTypes searchType = getAppliedSearchType(selectedSource);
			MediaSearchCriteria criteria = PersistedAppStatus.getInstance().getSearchBySearchType(selectedSource.getId(), searchType);
			if (criteria != null) {
				criteria.setPageNumber(pageNumber);
				PersistedAppStatus.getInstance().setSearchBySearchType(selectedSource.getId(), criteria);
				refreshSearch(false);
			}
		}
		else {
			refreshSearch(true);
		}
	}

	private void refreshSearch(boolean clearCache) {
		if (clearCache) {
			searchCache.clear();
		} 

		ILibSource source = selectedLibSource.get();
		MediaSearchCriteria criteria = getAppliedSearch(source);
		// Taken before the asynchronous search starts, so the time passed to cachePage marks when
		// the request began, not when its result arrived.
		long loadStartTime = System.currentTimeMillis();

		if (criteria != null) {
			// A cached page for the requested index is delivered at once, with no search-starting
			// event.
			LDMediaSearchResult page = searchCache.getPage(criteria.getPageIndex());
			if (page != null) {
				notifySearchResult(page);
			}
			else {
				notifySearchStarting(criteria);
				// The search runs on an IO thread while the callbacks, including cachePage and
				// handler notification, run on the JavaFX thread.
				source.searchAudioclips(criteria)
					.subscribeOn(Schedulers.io())
					.observeOn(JavaFxScheduler.platform())
					.subscribe(result -> {
						CachingResult res = searchCache.cachePage(criteria, loadStartTime, result);

						// A result whose caching outcome is neither CACHED nor EXISTING is dropped
						// without notifying anyone.
						if (res == CachingResult.CACHED) {
							// Got new data
							notifySearchResult(result);
						}
						else if (res == CachingResult.EXISTING) {
							notifySearchResult(result);
						}
					}, this::notifySearchError);
			}
		}
		else {
			notifySearchResult(LDMediaSearchResult.emptyResult());
		}
	}
	
	/**
	 * Duplicates by equals are ignored, so each handler hears an event once.
	 */
	public void addCycleEventHandler(IAppModelMediaSearchCycleEventHandler handler) {
		if(!cycleEventHandlers.contains(handler))
			cycleEventHandlers.add(handler);
	}
	
	/**
	 * Handlers are called in registration order and null entries are skipped; the same holds for
	 * the error and result notifiers below.
	 */
	private void notifySearchStarting(MediaSearchCriteria criteria) {
		for(IAppModelMediaSearchCycleEventHandler h : cycleEventHandlers) {
			if(h != null)
				h.onSearchStarting(criteria);
		}
	}
	
	private void notifySearchError(Throwable error) {
		for(IAppModelMediaSearchCycleEventHandler h : cycleEventHandlers) {
			if(h != null)
				h.onSearchError(error);
		}
	}
	
	private void notifySearchResult(LDMediaSearchResult result) {
		for(IAppModelMediaSearchCycleEventHandler h : cycleEventHandlers) {
			if(h != null)
				h.onSearchResult(result);
		}
	}

}
