/*
 * Supplies one read-only library source backed by a remote API: libraries, categories and audio
 * searches come from the API client singleton, and clip URLs are built by the app settings' API
 * URL helper. Library loading runs on a background thread and publishes through a BehaviorSubject.
 * Category and search calls return Rx types that make the request when subscribed. Write
 * operations throw UnsupportedOperationException, and the visible column ids reported here decide
 * which columns the media list layout reorders.
 */
package com.solrino.desktop.models;

import com.solrino.desktop.SolrinoAppSettings;
import com.solrino.desktop.apiclient.SolrinoApiClient;
import com.solrino.desktop.dto.LDAudioLibrarySearchResult;
import com.solrino.desktop.dto.LDMediaSearchResult;
import com.solrino.desktop.jpa.LDAudioCategory;
import com.solrino.desktop.jpa.LDAudioLibrary;
import com.solrino.desktop.jpa.LDAudioclip;
import com.solrino.desktop.ui.helpers.NotificationFactory;
import com.solrino.web.dto.MediaSearchCriteria;

import io.reactivex.Observable;
import io.reactivex.Single;
import io.reactivex.subjects.BehaviorSubject;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;

import javafx.application.Platform;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SolrinoLibSource extends LibSource {
    private final static Logger logger = LoggerFactory.getLogger(SolrinoLibSource.class);

    private static volatile SolrinoLibSource instance = null;
    /**
     * Lazily created singleton using double-checked locking on a volatile field.
     */
    public static SolrinoLibSource getInstance() {
        SolrinoLibSource res = instance;
        if (res == null) {
            synchronized (SolrinoLibSource.class) {
                res = instance;
                if (res == null) {
                    instance = res = new SolrinoLibSource();
                }
            }
        }
        
        return res;
    }
    
    /**
     * Replays the latest library result to each new subscriber and pushes later ones. This class
     * only calls onNext on it, so subscriptions made for earlier loads keep receiving reloads.
     */
    private final BehaviorSubject<LDAudioLibrarySearchResult> searchResultSubject = BehaviorSubject.create();
    /**
     * The fetch thread from the last load; while it is alive, further loads start no new fetch.
     */
    private Thread searchThread;
    

    private SolrinoLibSource() {
        super(100, "AcmeAudio", false, false, true, true, 2);
    }

    @Override
    public Observable<LDAudioLibrarySearchResult> loadLibraries(boolean reload) {
        // Fetches when asked to reload or when nothing has been indexed yet. The subject is
        // returned in every case, so a caller that arrives during a running fetch still receives
        // that fetch's result.
        if (reload || (libraries == null)) {
            if ((searchThread == null) || !searchThread.isAlive()) {
                searchThread = new Thread(() -> {
                    try {
                        // The blocking API call runs off the calling thread. The inherited
                        // libraries map is filled before subscribers are notified, so it is
                        // already current when they run.
                        LDAudioLibrarySearchResult sr = SolrinoApiClient.getInstance().listLibraries();
                        indexLibraries(sr.getItems());
                        totalAudioclipCountSubject.onNext(sr.getTotalItems());
                        searchResultSubject.onNext(sr);
                    } catch (Exception ex) {
                        // On failure, re-emitting the previous result (or, if nothing was loaded
                        // before, an empty one) still notifies subscribers, and the subject stays
                        // open for the next reload; the error is shown here.
                        logger.error("Failed to fetch the online libraries", ex);
                        // Notifications are UI objects, so they are built on the JavaFX
                        // application thread.
                        Platform.runLater(() -> NotificationFactory.createNotification("There was an error encountered while fetching libraries.").showError());
                        searchResultSubject.onNext(searchResultSubject.getValue() != null ? searchResultSubject.getValue() : new LDAudioLibrarySearchResult());
                    }
                });
                // A daemon thread, so a fetch still waiting on the network does not keep the JVM
                // alive at exit.
                searchThread.setDaemon(true);
                searchThread.start();
            }
        }
        
        return searchResultSubject;
    }

    @Override
    public Observable<Collection<LDAudioCategory>> observeCategories() {
        // Fetches on each subscription (each refresh of the tree). A failure reaches only that
        // subscriber, so a later refresh can succeed again.
        return Observable.fromCallable(() -> SolrinoApiClient.getInstance().listCategories(null));
    }
    
    @Override
    public Single<Collection<LDAudioCategory>> getSubcategories(LDAudioCategory category) {
        // Single.create makes the request on the subscribing thread at each subscription. Any
        // exception from the client goes to onError instead of being thrown.
        return Single.create(emitter -> {
            try {
                Collection<LDAudioCategory> subcategories = SolrinoApiClient.getInstance().listCategories(category);
                emitter.onSuccess(subcategories);
            } catch (Exception ex) {
                emitter.onError(ex);
            }
        });
    }

    @Override
    public Single<LDMediaSearchResult> getLibraryAudioclips(LDAudioLibrary library) {
        return Single.create(emitter -> {
            try {
                MediaSearchCriteria msc = new MediaSearchCriteria();
                Integer librarySid = library.getSid();
                // A null or 0 sid leaves the criteria without a library id.
                if ((librarySid != null) && (librarySid != 0))
                    msc.setLibraryId(librarySid);
                LDMediaSearchResult searchResult = SolrinoApiClient.getInstance().searchAudio(msc);
                // Order numbers are assigned before the result reaches the subscriber.
                assignOrderNumbers(searchResult);
                emitter.onSuccess(searchResult);
            } catch (Exception ex) {
                emitter.onError(ex);
            }
        });
    }
    
    @Override
    public Single<LDMediaSearchResult> searchAudioclips(MediaSearchCriteria msc) {
        return Single.create(emitter -> {
            try {
                LDMediaSearchResult searchResult = SolrinoApiClient.getInstance().searchAudio(msc);
                assignOrderNumbers(searchResult);
                emitter.onSuccess(searchResult);
            } catch (Exception ex) {
                emitter.onError(ex);
            }
        });
    }
    
    /**
     * This source has no default library and offers no write operations; each of these overrides
     * throws UnsupportedOperationException.
     */
    @Override
    public LDAudioLibrary getDefaultLibrary() {
        throw new UnsupportedOperationException("Not supported yet.");
    }
    
    @Override
    public LDAudioLibrary saveLibrary(LDAudioLibrary library) {
        throw new UnsupportedOperationException("Not supported yet.");
    }
    
    @Override
    public void deleteLibrary(LDAudioLibrary library) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void addAudioclipToLibrary(LDAudioLibrary ld, LDAudioclip aud) {
        throw new UnsupportedOperationException("Not supported yet.");
    }
    
    @Override
    public LDAudioCategory saveCategory(LDAudioCategory category) {
        throw new UnsupportedOperationException("Not supported yet.");
    }
    
    @Override
    public void deleteCategory(LDAudioCategory category) {
        throw new UnsupportedOperationException("Not supported yet.");
    }
    
    @Override
    public LDAudioclip saveAudioclip(LDAudioclip audioClip) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void deleteAudioclips(Iterable<LDAudioclip> audioclips) {
        throw new UnsupportedOperationException("Not supported yet.");
    }
    
    @Override
    public Collection<String> getVisibleColumnIds() {
        // A fixed-size list built anew on each call. PersistedAppStatus reorders only columns
        // whose ids appear here.
        return Arrays.asList("sel", "orderNum", "openInBrowserAction", "category", "subcategory",
                "libraryIcon", "filename", "description", "channels", "duration", "bitDepth", "sampleRate", "uid");
    }

    /**
     * Replaces the whole index with a new map keyed by sid; when two libraries share a sid, the
     * later one wins.
     */
    private synchronized void indexLibraries(Collection<LDAudioLibrary> libs) {
        libraries = new HashMap<>();
        libs.stream().forEach(lib -> libraries.put(lib.getSid(), lib));
    }

    @Override
    public URL getAudioclipUrl(LDAudioclip aud) {
        // A null clip, or a URL string that the URL constructor rejects, gives null.
        URL resultUrl = null;
        if (aud != null) {
            try {
                String resultUrlStr = SolrinoAppSettings.getInstance().getApiUrlHelper().getAudioUrl(aud.getUid());
                resultUrl = new URL(resultUrlStr);
            } catch (MalformedURLException ex) {
                // an invalid URL yields null
            }
        }

        return resultUrl;
    }
}
