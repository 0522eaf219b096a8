/*
 * Keeps per-run state in memory only: two separate per-source clip lists and the shared list of
 * media view wrappers. The plain lists in audioclipsBySource report changes through one optional
 * change handler. The JavaFX observable lists in observableAudioclipsBySource notify their own
 * listeners. No method here touches both maps, so the two are not kept in step. Lists are created
 * on first use for each source, and adds skip clips that are equal to ones already listed.
 */
package com.solrino.desktop.models;

import com.solrino.desktop.jpa.LDAudioclip;
import com.solrino.desktop.ui.controllers.MediaViewWrapper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.EventHandler;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VolatileAppStatus {
    private static final Logger logger = LoggerFactory.getLogger(VolatileAppStatus.class);
    
    private static volatile VolatileAppStatus instance = null;
    
    public static VolatileAppStatus getInstance() {
        VolatileAppStatus res = instance;
        if (res == null) {
            synchronized (VolatileAppStatus.class) {
                res = instance;
                if (res == null) {
                    instance = res = new VolatileAppStatus();
                }
            }
        }
        return res;
    }

    /**
     * Keyed by the source objects, so lookups depend on ILibSource's equals and hashCode.
     */
    private final Map<ILibSource, List<LDAudioclip>> audioclipsBySource = new HashMap<>();
    
    private final Map<ILibSource, ObservableList<LDAudioclip>> observableAudioclipsBySource = new HashMap<>();
    /**
     * A single raw EventHandler, always called with a null event, so it learns only that something
     * changed.
     */
    private EventHandler changeHandler = null;
    
    /**
     * Callers add and remove wrappers directly on the returned list.
     */
    private final ObservableList<MediaViewWrapper> mediaViewWrappers = FXCollections.observableArrayList();

    /**
     * The handler fires only when the clip was actually added; a clip equal to one already present
     * changes nothing.
     */
    public void addAudioclip(ILibSource source, LDAudioclip audio) {
        if (!audioclipsBySource.containsKey(source)) {
            audioclipsBySource.put(source, new ArrayList<>());
        }
        if (!audioclipsBySource.get(source).contains(audio)) {
            audioclipsBySource.get(source).add(audio);

            if (changeHandler != null) {
                changeHandler.handle(null);
            }
        }
    }
    
    /**
     * Adds each clip that is not yet present. The handler fires once after the loop, even when the
     * input is empty or every clip was already there.
     */
    public void addAudioclips(ILibSource source, List<LDAudioclip> auds) {
        if (!audioclipsBySource.containsKey(source)) {
            audioclipsBySource.put(source, new ArrayList<>());
        }
        for (LDAudioclip aud: auds) {
            if (!audioclipsBySource.get(source).contains(aud)) {
                audioclipsBySource.get(source).add(aud);
            }
        }

        if (changeHandler != null) {
            changeHandler.handle(null);
        }
    }
    
    /**
     * An unknown source does nothing. For a known source the handler fires even if the clip was
     * not in the list.
     */
    public void removeAudioclip(ILibSource source, LDAudioclip audio) {
        if (audioclipsBySource.containsKey(source)) {
            audioclipsBySource.get(source).remove(audio);

            if (changeHandler != null) {
                changeHandler.handle(null);
            }
        }
    }
    
    public boolean containsAudioclip(ILibSource source, LDAudioclip audio) {
        if (audioclipsBySource.containsKey(source)) {
            return audioclipsBySource.get(source).contains(audio);
        }
        return false;
    }
    
    public void setChangeHandler(EventHandler ev) {
        changeHandler = ev;
    }

    public ObservableList<MediaViewWrapper> getMediaViewWrappers() {
        return mediaViewWrappers;
    }
    
    /**
     * Linear scan in which both source and clip must match by Objects.equals, so null matches
     * null. Returns the first match, or null.
     */
    public MediaViewWrapper findMediaViewWrapper(ILibSource librarySource, LDAudioclip audioClip) {
        for (MediaViewWrapper wrapper: mediaViewWrappers) {
            if (Objects.equals(wrapper.getLibSource(), librarySource)
                    && Objects.equals(wrapper.getAudioclip(), audioClip)) {
                return wrapper;
            }
        }
        return null;
    }

    /**
     * Looks only at the observable lists; clips added through addAudioclip do not count.
     */
    public boolean isSourceEmpty(ILibSource actualSource) {
        return !this.observableAudioclipsBySource.containsKey(actualSource) || this.observableAudioclipsBySource.get(actualSource).isEmpty();
    }
    
    /**
     * Stores a new empty list on the first request, so every later caller gets the same list
     * instance for this source.
     */
    public ObservableList<LDAudioclip> getObservableAudioclips(ILibSource source) {
        if (!this.observableAudioclipsBySource.containsKey(source)) {
            observableAudioclipsBySource.put(source, FXCollections.observableArrayList());
        }
        
        return observableAudioclipsBySource.get(source);
    }

    /**
     * Null is ignored, and a clip equal to one already listed is not added again.
     */
    public void addObservableAudioclip(ILibSource source, LDAudioclip newAudioClipVm) {
        if (newAudioClipVm == null) {
            return;
        }
        
        ObservableList<LDAudioclip> res = getObservableAudioclips(source);
        
        if (!res.contains(newAudioClipVm)) {
            res.add(newAudioClipVm);
        }
    }

    public void removeObservableAudioclip(ILibSource source, LDAudioclip audioToRemove) {
        if (audioToRemove == null) {
            return;
        }
        
        if (observableAudioclipsBySource.containsKey(source)) {
            observableAudioclipsBySource.get(source).remove(audioToRemove);
        }
    }
    
    /**
     * Keeps the list instance, so listeners attached to it stay attached.
     */
    public void clearObservableAudioclips(ILibSource source) {
        if (this.observableAudioclipsBySource.containsKey(source)) {
            this.observableAudioclipsBySource.get(source).clear();
        }
    }
    
    /**
     * Returns true when an equal clip is in the source's list, whether or not it was replaced, and
     * false for null, an unknown source or no equal clip. If the list holds clip A and the
     * argument is A', equal to A but a different object, A' takes A's slot and true is returned;
     * if the argument is A itself, nothing changes and true is returned.
     */
    public boolean updateObservableAudioclip(ILibSource source, LDAudioclip audioToUpdate) {
        if (audioToUpdate == null) {
            return false;
        }
        
        if (this.observableAudioclipsBySource.containsKey(source)) {
            ObservableList<LDAudioclip> clips = getObservableAudioclips(source);
            
            int indexOfAudioclip = clips.indexOf(audioToUpdate);
            // Replace an equal but distinct instance with the given one
            if ((indexOfAudioclip >= 0) && (clips.get(indexOfAudioclip) != audioToUpdate)) {
                clips.set(indexOfAudioclip, audioToUpdate);
            }
            return indexOfAudioclip >= 0;
        }
        
        return false;
    }
}
