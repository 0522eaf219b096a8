package com.solrino.desktop.models;

import com.solrino.constants.SoundFileQuality;
import com.solrino.desktop.dto.CacheResponse;
import com.solrino.desktop.dto.LDAudioLibrarySearchResult;
import com.solrino.desktop.dto.LDMediaSearchResult;
import com.solrino.desktop.jpa.LDAudioCategory;
import com.solrino.desktop.jpa.LDAudioLibrary;
import com.solrino.desktop.jpa.LDAudioclip;
import com.solrino.web.dto.MediaSearchCriteria;

import io.reactivex.Observable;
import io.reactivex.Single;

import java.io.File;
import java.net.URL;
import java.util.Collection;
import java.util.List;

/**
 * One library source, such as local or remote clips; AppModel searches and selects sources by
 * getId.
 */
public interface ILibSource {

	public static enum ChangeMode {
		CREATED,
		UPDATED,
		DELETED,
		/**
		 * LibSource raises this when a cached file is stored or cleared.
		 */
		CACHE_FILE_CHANGED
	}

	int getId();

	String getName();

	/**
	 * Load all libraries.
	 */
	Observable<LDAudioLibrarySearchResult> loadLibraries(boolean reload);

	/**
	 * Observe library categories.
	 */
	Observable<Collection<LDAudioCategory>> observeCategories();

	/**
	 * Load subcategories of the given category.
	 */
	Single<Collection<LDAudioCategory>> getSubcategories(LDAudioCategory category);

	/**
	 * Load all items available in specified library.
	 */
	Single<LDMediaSearchResult> getLibraryAudioclips(LDAudioLibrary library);

	/**
	 * Search items.
	 */
	Single<LDMediaSearchResult> searchAudioclips(MediaSearchCriteria criteria);

	/**
	 * Check whether the library is editable.
	 * @return True if modifications are allowed.
	 */
	boolean isEditable();

	/**
	 * Check whether the source provides categories.
	 * @return True if supports categories, false otherwise.
	 */
	boolean supportsCategories();

	/**
	 * Check whether the source provides libraries to organize audioclips into.
	 * @return True if supports libraries, false otherwise.
	 */
	boolean supportsLibraries();

	/**
	 * Check whether the library can be deleted.
	 * @param library Library to be deleted.
	 * @return True if it can be deleted, false otherwise.
	 */
	boolean canDeleteLibrary(LDAudioLibrary library);

	/**
	 * Check whether the category can be deleted.
	 * @param category Category to be deleted.
	 * @return True if it can be deleted, false otherwise.
	 */
	boolean canDeleteCategory(LDAudioCategory category);

	/**
	 * Check whether audioclips are available remotely.
	 * @return True if sound files are remote, false otherwise.
	 */
	boolean isRemote();

	/**
	 * Check whether audioclips are available locally.
	 * @return True if sound files are local, false otherwise.
	 */
	boolean isLocal();

	/**
	 * Get the maximum category depth. Top-level categories are depth 1; a category at this depth
	 * cannot have child categories.
	 */
	int getMaxCategoryDepth();

	/**
	 * Retrieve library by its id.
	 * @return Library if found, null otherwise.
	 */
	LDAudioLibrary getLibraryById(Integer id);

	/**
	 * Observe the total number of audioclips in this source.
	 */
	Observable<Long> observeTotalAudioclipCount();

	/**
	 * Get the default library.
	 */
	LDAudioLibrary getDefaultLibrary();

	// ---------------------------------------------------------------------------------------------
	// Library modifications
	// ---------------------------------------------------------------------------------------------

	/**
	 * Create or update a library with specified values.
	 */
	LDAudioLibrary saveLibrary(LDAudioLibrary audioLibrary);

	/**
	 * Delete specified library.
	 */
	void deleteLibrary(LDAudioLibrary audioLibrary);

	/**
	 * Add an audioclip to a library.
	 */
	void addAudioclipToLibrary(LDAudioLibrary targetLibrary, LDAudioclip newAudioclip);

	// ---------------------------------------------------------------------------------------------
	// Category modifications
	// ---------------------------------------------------------------------------------------------

	/**
	 * Create or update a category with specified values.
	 */
	LDAudioCategory saveCategory(LDAudioCategory category);

	/**
	 * Delete specified category.
	 */
	void deleteCategory(LDAudioCategory category);

	// ---------------------------------------------------------------------------------------------
	// Audioclip modifications
	// ---------------------------------------------------------------------------------------------

	/**
	 * Save an audioclip.
	 */
	LDAudioclip saveAudioclip(LDAudioclip audioclip);

	/**
	 * Delete multiple audioclips.
	 */
	void deleteAudioclips(Iterable<LDAudioclip> audioclips);

	/**
	 * Get the remote file URL of the audioclip.
	 */
	URL getAudioclipUrl(LDAudioclip audioclip);

	/**
	 * LibSource ignores duplicate registrations; listeners are called on the thread that made the
	 * change.
	 */
	void addLibraryChangedListener(LibraryChangedEventListener listener);

	void addAudioclipChangedListener(AudioclipChangedEventListener listener);


	/**
	 * No matching remove exists for library listeners.
	 */
	void removeAudioclipChangedListener(AudioclipChangedEventListener listener);

	/**
	 * In LibSource this stores the file, then notifies audioclip listeners with CACHE_FILE_CHANGED
	 * and the same channel.
	 */
	public void cacheAudioclipFile(LDAudioclip audioclip, Byte channel, File file, SoundFileQuality sfq);


	public CacheResponse getCacheResponse(LDAudioclip audioclip, Byte channel, SoundFileQuality sfq);

	/**
	 * Also notifies audioclip listeners with CACHE_FILE_CHANGED.
	 */
	public void clearCacheFile(LDAudioclip audioclip, Byte channel);

	/**
	 * Returns null when the file is unavailable; LibSource also returns null on any exception.
	 */
	public File getCachedFile(LDAudioclip audioclip);

	public boolean isCached(LDAudioclip audioclip);
	/**
	 * In LibSource an empty list returns true, and checking stops at the first clip that is not
	 * cached.
	 */
	public boolean areAllCached(List<LDAudioclip> audioclips);

	/**
	 * Ids of the media list columns shown for this source.
	 */
	Collection<String> getVisibleColumnIds();

	interface LibraryChangedEventListener {
		void handle(ILibSource src, LDAudioLibrary item, ChangeMode changeMode);
	}

	/**
	 * Sources expose no method to register this listener.
	 */
	interface CategoryChangedEventListener {
		void onCategoryChanged(ILibSource src, LDAudioCategory category, ChangeMode changeMode);
	}

	interface AudioclipChangedEventListener {
		void onAudioclipChanged(ILibSource src, LDAudioclip item, Byte channel, ChangeMode changeMode);
	}

}
