/*
 * Builds the list of library sources the app can use right now, each one a process-wide singleton
 * obtained through createSource. The remote source is added only while AppModel reports the app is
 * online, and lookups by id go through that same filtered list.
 */
package com.solrino.desktop.models;

import java.util.ArrayList;
import java.util.List;

public class LibSourceFactory {

    public enum SupportedLibSources {
        LOCAL, SOLRINO;
        public static SupportedLibSources[] all() {
            return values().clone();
        }
    }

    public static List<ILibSource> listAvailableSources() {
        List<ILibSource> sourceList = new ArrayList<>(2);
        
        if (!AppModel.getInstance().isOffline()) {
            sourceList.add(createSource(SupportedLibSources.SOLRINO));
        }
        sourceList.add(createSource(SupportedLibSources.LOCAL));
        
        return sourceList;
    }
    
    /**
     * Linear search over a freshly built list; returns null when no source has the id, which
     * includes the remote source's id while offline.
     */
    public static ILibSource findSourceById(int sourceId) {
        for(ILibSource source : listAvailableSources()) {
            if (source.getId() == sourceId)
                return source;
        }
        return null;
    }
    
    public static ILibSource createSource(SupportedLibSources sourceType) {
        
        ILibSource result = null;
        switch(sourceType) {
            
            case LOCAL:
                result = LocalLibSource.getInstance();
                break;
            case SOLRINO:
                result = SolrinoLibSource.getInstance();
                break;
        }
        
        return result;
        
    }
    
}
