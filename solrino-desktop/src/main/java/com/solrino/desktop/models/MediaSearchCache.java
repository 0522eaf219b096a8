/*
 * Caches the pages of one paged audioclip search in a single list, keeping loaded pages in page
 * order with gaps skipped. A flag per page records what is loaded, so a page's offset in items is
 * the number of loaded pages before it times the page size. cachePage takes a rising call id and
 * rejects results of older calls; clear empties the pages but keeps that id.
 */
package com.solrino.desktop.models;

import com.solrino.desktop.dto.LDMediaSearchResult;
import com.solrino.desktop.jpa.LDAudioclip;
import com.solrino.wave.base.Mutex;
import com.solrino.web.dto.MediaSearchCriteria;

import java.util.ArrayList;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

public class MediaSearchCache {
    
    /**
     * Outcome of cachePage: a page was added; nothing was added because the page was already there
     * or the cache was complete; or the result came from an older call or the lock wait was
     * interrupted.
     */
    public enum CachingResult {
        
        CACHED,
        EXISTING,
        INVALID;
        
    }
    
    private final ObjectProperty<MediaSearchCriteria> criteria = new SimpleObjectProperty<>(new MediaSearchCriteria());
    private final ObservableList<LDAudioclip> items = FXCollections.observableArrayList();
    /**
     * Id of the newest accepted call; ids at or below it are rejected, and clear does not reset
     * it.
     */
    private long version = 0;
    private boolean[] pageLoaded = null;
    private long totalItems = 0;
    private boolean complete = false;
    
    private final Mutex lock = new Mutex();

    
    
    public MediaSearchCache() {
        
    }

    public void setCriteria(MediaSearchCriteria newCriteria) {
        criteria.set(newCriteria);
    }
    
    public synchronized void clear() {
        try {
            lock.lock();
            complete = false;
            pageLoaded = null;
            totalItems = 0;
            items.clear();
        } catch (InterruptedException ex) {

        } finally {
            lock.unlock();
        }
    }
    
    /**
     * e.g. with pages 0 and 3 loaded, page 3 has one loaded page before it and so begins at offset
     * pageSize.
     */
    public int countLoadedPagesBefore(int pageIndex) {
        if (pageLoaded != null) {
            int result = 0;
            for(int i=0; i<pageIndex; i++) {
                if (pageLoaded[i]) 
                    result++;
            }
            
            return result;
        } else 
            return 0;
    }
    
    public synchronized LDMediaSearchResult getPage(int pageIndex) {
        
        if (pageLoaded == null || pageIndex >= pageLoaded.length || !pageLoaded[pageIndex]) {
            return null;
        }

        int loadedPagesBefore = countLoadedPagesBefore(pageIndex);
        int pageSize = criteria.get().getPageSize();
        
        LDMediaSearchResult result = new LDMediaSearchResult();
        result.setPageIndex(pageIndex);
        result.setPageSize(pageSize);
        
        int from = loadedPagesBefore * pageSize;
        // The end is capped at the list size, so a short last page, e.g. 120 items with size 50,
        // yields items 100 to 119.
        int to = (loadedPagesBefore+1)*pageSize > items.size()? items.size() : (loadedPagesBefore+1)*pageSize;
        // A copy, so pages cached or a clear later on leave the returned page as it was.
        result.setItems(new ArrayList<>(items.subList(from, to)));
        result.setTotalItems(totalItems);
        
        return result;
    }
    
    public synchronized CachingResult cachePage(MediaSearchCriteria cachedCriteria, long uniqueCallId, LDMediaSearchResult pageData) {
        // Skip queries occurred before this search
        if (uniqueCallId <= version)
            return CachingResult.INVALID;
        
        // Checked after the version: a complete cache accepts nothing more and its version is not
        // advanced.
        if (complete)
            return CachingResult.EXISTING;
        
        try {
            lock.lock();

            setCriteria(cachedCriteria);
            // Advanced even when the page turns out to be already loaded.
            version = uniqueCallId;

            CachingResult result = CachingResult.CACHED;
            
            // Initialize supporting structures
            if (pageLoaded == null) {
                // Sized from the first accepted page, so a later page at or past that count comes
                // back EXISTING.
                pageLoaded = new boolean[pageData.getTotalPages()];
                totalItems = pageData.getTotalItems();
            }

            if (pageData.getPageIndex() < pageData.getTotalPages()
                    && pageLoaded.length > pageData.getPageIndex() && !pageLoaded[pageData.getPageIndex()]) {

                pageLoaded[pageData.getPageIndex()] = true;
                int loadedPagesBefore = countLoadedPagesBefore(pageData.getPageIndex());
                // Inserting at the loaded-before offset shifts later pages: with size 50 and page
                // 3 at 50..99, caching page 1 puts it at 50..99 and moves page 3 to 100..149.
                items.addAll(loadedPagesBefore * pageData.getPageSize(), pageData.getItems());

                // Check if all the items have been loaded
                complete = items.size() == pageData.getTotalItems();
                result = CachingResult.CACHED;
            } else
                result = CachingResult.EXISTING;

            return result;
        } catch (InterruptedException ex) {
            return CachingResult.INVALID;
        } finally {
            lock.unlock();
        }
        
    }
    
}
