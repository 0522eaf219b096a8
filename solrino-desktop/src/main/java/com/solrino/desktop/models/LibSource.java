/*
 * Base for library sources: it fixes a source's identity and capability flags at construction and
 * shares behaviour that does not depend on where audioclips come from. It keeps listener lists for
 * library, category and audioclip changes and fans events out to them. Cache-file storage and
 * lookup go to LocalCacheFileService, and the two cache mutators notify audioclip listeners once
 * the service call returns. Search results are numbered continuously across pages, and the
 * protected libraries map starts null.
 */
package com.solrino.desktop.models;

import com.solrino.constants.SoundFileQuality;
import com.solrino.desktop.SolriNoDesktop;
import com.solrino.desktop.dto.CacheResponse;
import com.solrino.desktop.dto.LDMediaSearchResult;
import com.solrino.desktop.jpa.LDAudioCategory;
import com.solrino.desktop.jpa.LDAudioLibrary;
import com.solrino.desktop.jpa.LDAudioclip;
import com.solrino.desktop.services.LocalCacheFileService;
import com.solrino.desktop.services.LocalDatastoreService;

import io.reactivex.Observable;
import io.reactivex.subjects.BehaviorSubject;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.mutable.MutableBoolean;
import org.springframework.context.ApplicationContext;

public abstract class LibSource implements ILibSource {

	@SuppressWarnings("unused")
	LocalDatastoreService datastoreService;
	LocalCacheFileService cacheFileService;
	
	/**
	 * Null until assigned; getLibraryById returns null meanwhile.
	 */
	protected Map<Integer, LDAudioLibrary> libraries = null;
	/**
	 * BehaviorSubject replays the latest total to each new subscriber.
	 */
	protected final BehaviorSubject<Long> totalAudioclipCountSubject = BehaviorSubject.create();

	private final int id;
	private final int maxCategoryDepth;
	private final String name;
	private final boolean remote;
	private final boolean local;

	private final boolean editable;
	private final boolean supportsLibraries;
	private final boolean supportsCategories;

	private final List<LibraryChangedEventListener> libraryListeners;
	private final List<CategoryChangedEventListener> categoryListeners;
	private final List<AudioclipChangedEventListener> audioclipListeners;

	/**
	 * Both services come from the Spring context, which must therefore be set up before any source
	 * is constructed. local is always the opposite of remote.
	 */
	protected LibSource(int id, String name, boolean remote, boolean editable, boolean supportsLibraries, boolean supportsCategories, int maxCategoryDepth) {
		super();

		ApplicationContext springContext = SolriNoDesktop.getSpringContext();
		this.datastoreService = springContext.getBean(LocalDatastoreService.class);
		this.cacheFileService = springContext.getBean(LocalCacheFileService.class);

		this.libraryListeners = new ArrayList<>();
		this.categoryListeners = new ArrayList<>();
		this.audioclipListeners = new ArrayList<>();

		this.id = id;
		this.name = name;
		this.remote = remote;
		this.local = !remote;
		this.editable = editable;
		this.supportsLibraries = supportsLibraries;
		this.supportsCategories = supportsCategories;
		this.maxCategoryDepth = maxCategoryDepth;
	}

	@Override
	public final int getId() { return id; }

	@Override
	public final String getName() { return name; }

	@Override
	public final boolean isRemote() { return this.remote; }

	@Override
	public final boolean isLocal() { return this.local; }

	@Override
	public final boolean isEditable() { return editable; }

	@Override
	public final boolean supportsCategories() { return supportsCategories; }

	@Override
	public final boolean supportsLibraries() { return supportsLibraries; }

	@Override
	public final int getMaxCategoryDepth() { return maxCategoryDepth; }

	/**
	 * The library argument is not consulted; the answer depends only on the editable and
	 * supportsLibraries flags, and canDeleteCategory below works the same way with
	 * supportsCategories.
	 */
	@Override
	public boolean canDeleteLibrary(LDAudioLibrary audioLibrary) {
		return isEditable() && supportsLibraries();
	}

	@Override
	public boolean canDeleteCategory(LDAudioCategory category) {
		return isEditable() && supportsCategories();
	}

	@Override
	public String toString() {
		return getName();
	}

	@Override
	public LDAudioLibrary getLibraryById(Integer libId) {
		// Returns null while the library map is unset or for a null id.
		if(this.libraries == null || libId == null)
			return null;
		return this.libraries.get(libId);
	}

	@Override
	public Observable<Long> observeTotalAudioclipCount() {
		return this.totalAudioclipCountSubject;
	}

	@Override
	public void addLibraryChangedListener(LibraryChangedEventListener listener) {
		if(!this.libraryListeners.contains(listener))
			this.libraryListeners.add(listener);
	}

	@Override
	public void addAudioclipChangedListener(AudioclipChangedEventListener listener) {
		if(!this.audioclipListeners.contains(listener))
			this.audioclipListeners.add(listener);
	}

	@Override
	public void removeAudioclipChangedListener(AudioclipChangedEventListener listener) {
		this.audioclipListeners.remove(listener);
	}

	@Override
	public void cacheAudioclipFile(LDAudioclip audioclip, Byte channel, File file, SoundFileQuality sfq) {
		// Listeners are notified only after storing returns, so an exception from the service
		// means no CACHE_FILE_CHANGED event.
		this.cacheFileService.storeCachedFile(this, audioclip, channel, file, sfq);
		
		this.notifyAudioclipChanged(audioclip, channel, ChangeMode.CACHE_FILE_CHANGED);
	}

	@Override
	public CacheResponse getCacheResponse(LDAudioclip audioclip, Byte channel, SoundFileQuality sfq) {
		return this.cacheFileService.getCachedResponse(this, audioclip, channel, sfq);
	}

	@Override
	public void clearCacheFile(LDAudioclip audioclip, Byte channel) {
		this.cacheFileService.deleteCached(this, audioclip, channel);
		
		this.notifyAudioclipChanged(audioclip, channel, ChangeMode.CACHE_FILE_CHANGED);
	}

	@Override
	public File getCachedFile(LDAudioclip audioclip) {
		try {
			// Remote sources check the clip's local file URI and count only an existing, non-empty
			// file; local sources ask the cache service for channel 0 at original quality.
			if(this.isRemote()) {
				File f = new File(audioclip.getLocalFileUri());
				return (f.exists() && f.length() > 0) ? f : null;
			}
			else {
				CacheResponse cr = this.getCacheResponse(audioclip, (byte) 0, SoundFileQuality.ORIGINAL);
				return cr.isHit() ? cr.getFile() : null;
			}
		} catch (Exception e) {
			return null;
		}
	}
	@Override
	public boolean isCached(LDAudioclip audioclip) {
		if(audioclip != null) {
			return getCachedFile(audioclip) != null;
		}
		return false;
	}

	@Override
	public boolean areAllCached(List<LDAudioclip> audioclips) {
		// A mutable holder is used because the lambda cannot assign a local. An empty list yields
		// true; after the first uncached clip, the && short-circuits, so isCached is not called
		// for the rest.
		MutableBoolean mb = new MutableBoolean(true);
		audioclips.forEach(ac -> {
			mb.setValue(mb.getValue() && this.isCached(ac));
		});
		return mb.booleanValue();
	}
	
	protected void notifyLibraryChanged(LDAudioLibrary item, ChangeMode changeMode) {
		for(LibraryChangedEventListener h : this.libraryListeners) {
			if(h != null)
				h.handle(this, item, changeMode);
		}
	}

	protected void notifyCategoryChanged(LDAudioCategory item, ChangeMode changeMode) {
		for(CategoryChangedEventListener h : this.categoryListeners) {
			if(h != null)
				h.onCategoryChanged(this, item, changeMode);
		}
	}

	protected void notifyAudioclipChanged(LDAudioclip item, ChangeMode changeMode) {
		// Events without a channel carry 0.
		this.notifyAudioclipChanged(item, (byte) 0, changeMode);
	}

	protected void notifyAudioclipChanged(LDAudioclip item, Byte channel, ChangeMode changeMode) {
		for(AudioclipChangedEventListener h : this.audioclipListeners) {
			if(h != null)
				h.onAudioclipChanged(this, item, channel, changeMode);
		}
	}

	/**
	 * Numbers items from 1, continuously across pages, with page index 0 as the first page: page
	 * index 2 with page size 50 gives 101 to 150. A result without items is left unchanged.
	 */
	protected void assignOrderNumbers(LDMediaSearchResult aclips) {
		if(aclips.getItems() != null) {
			int pageIndex = aclips.getPageIndex();
			int pageSize = aclips.getPageSize();
			int orderNumber = pageIndex * pageSize;
			for (LDAudioclip ac : aclips.getItems()) {
				ac.setOrderNum(++orderNumber);
			}
		}
	}

}
