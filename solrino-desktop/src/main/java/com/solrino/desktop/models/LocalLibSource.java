/*
 * Serves the user's libraries, categories and audioclips from the local datastore as a lazily
 * created singleton. Library and category lists load on daemon threads and are published through
 * BehaviorSubjects, so a subscriber gets the latest list at once and then each later reload.
 * Single-valued queries run their datastore call when subscribed. Saves stamp the source id and
 * current user id first, then write, force a library reload where counts can change, and notify
 * listeners through the inherited notify methods; the inherited libraries map is the cache that
 * counts and default names are read from.
 */
package com.solrino.desktop.models;

import com.solrino.desktop.dto.LDAudioLibrarySearchResult;
import com.solrino.desktop.dto.LDMediaSearchResult;
import com.solrino.desktop.jpa.LDAudioCategory;
import com.solrino.desktop.jpa.LDAudioLibrary;
import com.solrino.desktop.jpa.LDAudioclip;
import com.solrino.desktop.ui.helpers.NotificationFactory;
import com.solrino.web.dto.MediaSearchCriteria;

import io.reactivex.Observable;
import io.reactivex.Single;
import io.reactivex.SingleEmitter;
import io.reactivex.subjects.BehaviorSubject;

import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;

import javafx.application.Platform;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.data.domain.Page;

public class LocalLibSource extends LibSource {
    
    private static final Logger log = LoggerFactory.getLogger(LocalLibSource.class);

    /**
     * Volatile so the double-checked creation in getInstance publishes a fully built instance to
     * other threads.
     */
    private static volatile LocalLibSource instance = null;

    public static LocalLibSource getInstance() {
        // Reading the field once into a local keeps the fast path to a single volatile read; the
        // second check under the class lock stops two threads from both creating an instance.
        LocalLibSource inst = instance;
        if (inst == null) {
            synchronized (LocalLibSource.class) {
                inst = instance;
                if (inst == null) 
                    instance = inst = new LocalLibSource();
            }
        }
        return inst;
    }
    
    /**
     * Replays the last library result to each new subscriber, and its monitor is the lock that
     * makes library loads run one at a time.
     */
    private final BehaviorSubject<LDAudioLibrarySearchResult> searchResults = BehaviorSubject.create();
    private Thread searchThread;

    private final BehaviorSubject<Collection<LDAudioCategory>> categoriesSubject = BehaviorSubject.create();
    private Thread categoriesThread;
    
    private LocalLibSource() {
        super(1, "Local", true, true, true, false, 2);
    }

    @Override
    public Observable<LDAudioLibrarySearchResult> loadLibraries(boolean forced) {
        // Without force, a cached list means no load starts and the subject just replays its last
        // value; an unforced call while a load is running doesn't start another.
        if (forced || libraries == null) {
                    // Query the database in a separate thread
                    if (forced || searchThread == null || !searchThread.isAlive()) {
                        // A forced request starts its own load even while another runs (that one may
                        // predate the change); the loads run one after the other, the last one reads last.
                        searchThread = new Thread(() -> {
                            synchronized (searchResults) { try {
                                LDAudioLibrarySearchResult searchResult = datastoreService.findLibrariesWithCounts(getId(), AppModel.getInstance().getUserId());
                                // The cache is filled before anything is published, so a listener
                                // reacting to the new list or total can already read the new
                                // entries from libraries.
                                cacheLibraries(searchResult.getItems());
                                
                                // Send list to listeners (if any available)
                                totalAudioclipCountSubject.onNext(searchResult.getTotalItems());
                                searchResults.onNext(searchResult);
                            } catch (Exception ex) {
                                // The subject stays open for the next load: the previous result (or, if
                                // nothing was loaded before, an empty one) is sent again, and the error is shown here.
                                log.error("Failed to load the local libraries", ex);
                                Platform.runLater(() -> NotificationFactory.createNotification("There was an error encountered while fetching libraries.").showError());
                                searchResults.onNext(searchResults.getValue() != null ? searchResults.getValue() : new LDAudioLibrarySearchResult());
                            } }
                        });
                        searchThread.setDaemon(true);
                        searchThread.start();
                    }
                }

        return searchResults;
    }

    @Override
    public Observable<Collection<LDAudioCategory>> observeCategories() {
        // Query the data in a separate thread
        if (categoriesThread == null || !categoriesThread.isAlive()) {
            categoriesThread = new Thread(() -> {
                try {
                    List<LDAudioCategory> searchResult = datastoreService.findRootCategories(getId(), AppModel.getInstance().getUserId());
                    categoriesSubject.onNext(searchResult);
                } catch (Exception ex) {
                    // Unlike the library load, a failure goes to subscribers through onError,
                    // which terminates the subject: BehaviorSubject ignores any onNext after that.
                    categoriesSubject.onError(ex);
                }
            });
            categoriesThread.setDaemon(true);
            categoriesThread.start();
        }

        return categoriesSubject;
    }

    @Override
    public Single<Collection<LDAudioCategory>> getSubcategories(LDAudioCategory parentCategory) {
        // Single.create runs the lambda on each subscription, so nothing is queried until
        // subscribed, every subscriber triggers its own query, and it runs on the subscribing
        // thread unless a scheduler is applied.
        return Single.create((SingleEmitter<Collection<LDAudioCategory>> observer) -> {
            try {
                List<LDAudioCategory> result = datastoreService.findSubCategories(getId(), AppModel.getInstance().getUserId(), parentCategory);
                observer.onSuccess(result);
            } catch (Exception ex) {
                observer.onError(ex);
            }
        });
    }
    
    @Override
    public Single<LDMediaSearchResult> getLibraryAudioclips(LDAudioLibrary library) {
        return Single.create((SingleEmitter<LDMediaSearchResult> observer) -> {
            try {
                // All clips come back as one page: page 1, with size and total equal to the list
                // size, e.g. 37 clips give total 37, page 1, size 37.
                List<LDAudioclip> searchResult = datastoreService.findAudioclipsInLibrary(getId(), AppModel.getInstance().getUserId(), library);
                
                LDMediaSearchResult result = new LDMediaSearchResult();

                result.setTotalItems(searchResult.size());
                result.setPageNumber(1);
                result.setPageSize(searchResult.size());
                result.setItems(searchResult);
                assignOrderNumbers(result);
                
                observer.onSuccess(result);
            } catch (Exception ex) {
                observer.onError(ex);
            }
        });
    }

    @Override
    public Single<LDMediaSearchResult> searchAudioclips(MediaSearchCriteria searchCriteria) {
        return Single.create((SingleEmitter<LDMediaSearchResult> observer) -> {
            try {
                Page<LDAudioclip> result = datastoreService.searchAudioclips(getId(), AppModel.getInstance().getUserId(), searchCriteria);
                LDMediaSearchResult outputResult = new LDMediaSearchResult();
                // The total is the Page's element count across all pages, while page number and
                // size are echoed from the criteria rather than read from the Page.
                outputResult.setTotalItems(result.getTotalElements());
                outputResult.setPageNumber(searchCriteria.getPageNumber());
                outputResult.setPageSize(searchCriteria.getPageSize());
                outputResult.setItems(result.getContent());
                assignOrderNumbers(outputResult);
                observer.onSuccess(outputResult);
            } catch (Exception ex) {
                observer.onError(ex);
            }
        });
    }

    @Override
    public LDAudioLibrary saveLibrary(LDAudioLibrary library) {
        // Source and user id are set on the caller's object before saving, so the passed instance
        // is changed too; listeners then get that instance, not the returned one.
        library.setSourceId(getId());
        library.setUserId(AppModel.getInstance().getUserId());
        LDAudioLibrary result = datastoreService.saveLibrary(library);
        notifyLibraryChanged(library, ChangeMode.UPDATED);
        return result;
    }

    @Override
    public void deleteLibrary(LDAudioLibrary library) {
        datastoreService.deleteLibrary(library);
        // A missing count is taken as 0; e.g. a total of 120 and a deleted library holding 30
        // clips publishes 90, before the reload publishes the datastore's own total.
        long totalItems = (totalAudioclipCountSubject.getValue()==null?0: totalAudioclipCountSubject.getValue()) - library.getAudioclipCount();
        totalAudioclipCountSubject.onNext(totalItems);
        reloadLibraries();
        notifyLibraryChanged(library, ChangeMode.DELETED);
    }
    
    @Override
    public LDAudioCategory saveCategory(LDAudioCategory category) {
        category.setSourceId(getId());
        category.setUserId(AppModel.getInstance().getUserId());
        LDAudioCategory result = datastoreService.saveCategory(category);
        notifyCategoryChanged(result, ChangeMode.UPDATED);
        return result;
    }

    @Override
    public void deleteCategory(LDAudioCategory category) {
        datastoreService.deleteCategory(category);
        notifyCategoryChanged(category, ChangeMode.DELETED);
    }

    @Override
    public LDAudioclip saveAudioclip(LDAudioclip audioclip) {
        audioclip.setSourceId(getId());
        audioclip.setUserId(AppModel.getInstance().getUserId());
        LDAudioclip result = datastoreService.saveAudioclip(audioclip);
        // The forced reload republishes the library list with counts queried afresh, since saving
        // a clip can change a library's count.
        reloadLibraries();
        notifyAudioclipChanged(audioclip, ChangeMode.UPDATED);
        return result;
    }

    @Override
    public void deleteAudioclips(Iterable<LDAudioclip> audioclips) {
        datastoreService.deleteAudioclips(audioclips);
        // The argument is iterated here after being handed to the datastore, so it has to support
        // being iterated more than once.
        for(LDAudioclip item : audioclips) {
            notifyAudioclipChanged(item, ChangeMode.DELETED);

            // If available, decrement cached library audioclip count
            if (libraries != null) {
                LDAudioLibrary library = libraries.get(item.getLibraryId());
                if (library != null) {
                    library.setAudioclipCount(library.getAudioclipCount() - 1);
                    notifyLibraryChanged(library, ChangeMode.UPDATED);
                }
            }
        }
    }

    @Override
    public void addAudioclipToLibrary(LDAudioLibrary library, LDAudioclip audioclip) {
        // Objects.equals treats two null ids as equal, so nothing happens when the clip already
        // belongs to the library, including when both ids are null.
        if (!Objects.equals(audioclip.getLibraryId(), library.getId())) {
            audioclip.setLibraryId(library.getId());
            // saveAudioclip already forces a reload and sends an UPDATED event for the clip; the
            // two events below follow it.
            saveAudioclip(audioclip);
            notifyLibraryChanged(library, ChangeMode.UPDATED);
            notifyAudioclipChanged(audioclip, ChangeMode.UPDATED);
        }
    }

    @Override
    public Collection<String> getVisibleColumnIds() {
        return Arrays.asList("sel", "orderNum", "openInBrowserAction", "deleteAction", "library", "filename", "localFileUri", "description", "channels", "duration", "bitDepth", "sampleRate");
    }

    @Override
    public LDAudioLibrary getDefaultLibrary() {
        LDAudioLibrary library = new LDAudioLibrary();

        // Tries "New Library 1", "New Library 2" and so on until a name matches no cached library;
        // e.g. with 1 and 2 in use the result is "New Library 3", and with no cache yet the first
        // name is chosen.
        int id = 1;
        while(true) {
            String name = "New Library " + (id++);
            boolean nameAvailable = true;

            if (libraries != null) {
                for(LDAudioLibrary item : libraries.values()) {
                    if (Objects.equals(item.getName(), name)) {
                        nameAvailable = false;
                        break;
                    }
                }
            }

            if (nameAvailable) {
                library.setName(name);
                break;
            }
        }

        // saveLibrary already sends UPDATED with this object; the CREATED event goes out after the
        // forced reload is started, with the saved instance.
        library = saveLibrary(library);
        reloadLibraries();
        notifyLibraryChanged(library, ChangeMode.CREATED);

        return library;
    }

    @Override
    public URL getAudioclipUrl(LDAudioclip audioclip) {
        URL result = null;
        try {
            // Returns null for a null clip, a clip without a local URI, or a URI that throws
            // MalformedURLException when converted.
            URI localUri = audioclip == null? null : audioclip.getLocalFileUriObj();
            result = localUri == null? null : localUri.toURL();
        } catch (MalformedURLException ex) {
            result = null;
        }
        return result;
    }
    
    /**
     * Synchronized on this instance; adds or replaces entries keyed by getLid and leaves in place
     * any entry missing from the new list.
     */
    private synchronized void cacheLibraries(Collection<LDAudioLibrary> libraryList) {
        if (this.libraries == null) {
            this.libraries = new HashMap<>();
        }
        
        libraryList.stream().forEach((library) -> {
            this.libraries.put(library.getLid(), library);
        });
    }
    
    private void reloadLibraries() {
        loadLibraries(true);
    }

}
