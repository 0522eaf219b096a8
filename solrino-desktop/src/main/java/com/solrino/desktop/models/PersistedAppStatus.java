/*
 * Holds the desktop app's remembered UI state (window size, divider positions, volume, last-used
 * folders, per-library-source searches and media list column layouts) in one lazily created
 * singleton that Jackson reads from a JSON status file. Most setters raise the modified flag, so
 * callers can tell that unsaved changes exist and clear the flag through setModified. Column
 * layouts live in a map from library source id to a list of column configs. The column helpers
 * hold mediaListColumnLock and rebuild a missing or empty list from the column defaults before
 * they use it.
 */
package com.solrino.desktop.models;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.solrino.desktop.SolrinoAppSettings;
import com.solrino.desktop.utils.OSUtil;
import com.solrino.web.dto.MediaSearchCriteria;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.persistence.Transient;

import org.apache.commons.lang3.StringUtils;

/**
 * Unknown JSON properties are skipped, so a status file with properties this class lacks still
 * loads instead of failing.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class PersistedAppStatus implements Serializable {    
    
    private static volatile PersistedAppStatus instance = null;
    
    /**
     * A missing file gives a fresh default instance. Any exception, such as an unreadable file or
     * malformed JSON, is swallowed and also gives defaults, so startup continues but the saved
     * state is ignored for this run.
     */
    private static PersistedAppStatus readAppStatusFromFile(File targetFile) {
        ObjectMapper objectMapper = new ObjectMapper();
        
        PersistedAppStatus res;
        try {
            if (targetFile.exists())
                res = objectMapper.readValue(targetFile, PersistedAppStatus.class);
            else
                res = new PersistedAppStatus();
        } catch (Exception ex) {
            res = new PersistedAppStatus();
        }
        return res;
    }

    /**
     * Double-checked locking: the volatile field lets the unlocked first read see a fully built
     * instance, and the second read under the lock stops two threads from both loading the file.
     * The local res avoids a second volatile read on the fast path.
     */
    public static PersistedAppStatus getInstance() {
        PersistedAppStatus res = instance;
        if (res == null) {
            synchronized (PersistedAppStatus.class) {
                res = instance;
                if (res == null) {
                    instance = res = readAppStatusFromFile(SolrinoAppSettings.getInstance().getStatusFile());
                    // Adds any default columns missing from each loaded source's layout and
                    // renumbers positions. Because that method sets modified, a newly created
                    // instance starts out marked modified.
                    instance._resetAudioListColumns();
                }
            }
        }
        return res;
    }

    /**
     * Transient, so Java serialization skips it; it only tracks changes made during the current
     * run.
     */
    private transient boolean modified;
    
    /**
     * Double.MIN_VALUE is the smallest positive double, not a negative number; it stays the value
     * until a size is set or loaded.
     */
    private double mainWindowWidth = Double.MIN_VALUE;
    private double mainWindowHeight = Double.MIN_VALUE;
    
    private Integer curLibSourceId = 1;
    /**
     * Per library source id, the last advanced search. ByCategory and ByLibrary criteria go to
     * librarySelectionSearches instead, as routed by setSearchBySearchType.
     */
    private Map<Integer, MediaSearchCriteria> advSearches = new HashMap<>();
    private Map<Integer, MediaSearchCriteria> librarySelectionSearches = new HashMap<>();
    /**
     * Per library source id, the search type that was applied last.
     */
    private Map<Integer, MediaSearchCriteria.SearchTypes> appliedSearchTypes = new HashMap<>();

    /**
     * Guards mediaListColumns and its lists inside the column helpers. It is a Java monitor, so a
     * thread that already holds it can re-enter through nested helper calls.
     */
    private final Object mediaListColumnLock = new Object();
    /**
     * Column layout per library source id. List order is display order, and after a renumber each
     * config's pos equals its index.
     */
    private Map<Integer, List<AudioListColumnConfig>> mediaListColumns = new HashMap<>();
    
    private String lastWavDownloadDir = null;
    private String lastWavCutExportDir = null;
    
    private Boolean chatWindowOpened = true;
    private Double volume = 1.0;
    
    // audio panel
    boolean audioPanelDocked = true;
    double horzDivider1Position = 0.25;
    double audioPanelDividerPosition = 0.6;
    
    boolean autoplayWhenOpen = true;

    boolean neverShowAgainInfoOnD1WhenGe2Sel = false;

    public Integer getCurLibSourceId() {
        return curLibSourceId;
    }

    public void setCurLibSourceId(Integer curLibSourceId) {
        this.curLibSourceId = curLibSourceId;
        modified = true;
    }

    public Map<Integer, MediaSearchCriteria> getAdvSearches() {
        return advSearches;
    }

    public void setAdvSearches(Map<Integer, MediaSearchCriteria> advSearches) {
        this.advSearches = advSearches;
        modified = true;
    }

    public MediaSearchCriteria getAdvSearch(Integer librarySourceId) {
        return advSearches.get(librarySourceId);
    }

    public void setAdvSearch(Integer librarySourceId, MediaSearchCriteria advSearch) {
        // Replaces only this source's entry and keeps the map object, so code holding the map from
        // getAdvSearches sees the change.
        advSearches.put(librarySourceId, advSearch);
        modified = true;
    }
    
    public Map<Integer, MediaSearchCriteria> getLibrarySelectionSearches() {
        return librarySelectionSearches;
    }

    public void setLibrarySelectionSearches(Map<Integer, MediaSearchCriteria> librarySelectionSearches) {
        this.librarySelectionSearches = librarySelectionSearches;
        modified = true;
    }

    public MediaSearchCriteria getLibrarySelectionSearch(Integer librarySourceId) {
        return librarySelectionSearches.get(librarySourceId);
    }

    public void setLibrarySelectionSearch(Integer librarySourceId, MediaSearchCriteria librarySelectionSearch) {
        librarySelectionSearches.put(librarySourceId, librarySelectionSearch);
        modified = true;
    }
    
    public Map<Integer, MediaSearchCriteria.SearchTypes> getAppliedSearchTypes() {
        return appliedSearchTypes;
    }

    public void setAppliedSearchTypes(Map<Integer, MediaSearchCriteria.SearchTypes> appliedSearchTypes) {
        this.appliedSearchTypes = appliedSearchTypes;
        modified = true;
    }

    public MediaSearchCriteria.SearchTypes getAppliedSearchType(Integer librarySourceId) {
        return appliedSearchTypes.get(librarySourceId);
    }

    public void setAppliedSearchType(Integer librarySourceId, MediaSearchCriteria.SearchTypes appliedSearchType) {
        appliedSearchTypes.put(librarySourceId, appliedSearchType);
        modified = true;
    }
    
    /**
     * ByCategory and ByLibrary share one map per lib source. Other types, and no type, return null.
     */
    public MediaSearchCriteria getSearchBySearchType(Integer librarySourceId, MediaSearchCriteria.SearchTypes searchType) {
        if (searchType == null) return null;
        switch (searchType) {
            case ByCategory:
            case ByLibrary:
                return getLibrarySelectionSearch(librarySourceId);

            case Advanced:
                return getAdvSearch(librarySourceId);

            default:break;
        }

        return null;
    }
    
    /**
     * The target map is chosen from the criteria's own search type, and criteria of any other type
     * are not stored. The given object is put into the map directly.
     */
    public void setSearchBySearchType(Integer librarySourceId, MediaSearchCriteria searchCriteria) {
        switch (searchCriteria.getSearchType()) {
            case ByCategory:
            case ByLibrary:
                setLibrarySelectionSearch(librarySourceId, searchCriteria);
                break;

            case Advanced:
                setAdvSearch(librarySourceId, searchCriteria);
                break;

            default:break;
        }
    }

    public Map<Integer, List<AudioListColumnConfig>> getMediaListColumns() {
        return mediaListColumns;
    }

    public void setMediaListColumns(Map<Integer, List<AudioListColumnConfig>> mediaListColumns) {
        this.mediaListColumns = mediaListColumns;
    }
    
    /**
     * Visibility comes from the library source's own list of visible ids, not from anything stored
     * here.
     */
    public boolean isMediaListColumnVisible(ILibSource libSource, String id) {
        return libSource.getVisibleColumnIds().contains(id);
    }
    
    /**
     * For a source with no list yet, an empty list is inserted and the whole layout is reset,
     * which fills that list with copies of the defaults. Returns null when no column has the given
     * id.
     */
    public AudioListColumnConfig getAudioListColumnConfig(Integer libSourceId, String columnId) {
        synchronized (mediaListColumnLock) {
            if ((mediaListColumns == null) || (mediaListColumns.get(libSourceId) == null)) {
                mediaListColumns.put(libSourceId, new ArrayList<>());
                _resetAudioListColumns();
            }

            return _findAudioListColumnConfigById(libSourceId, columnId);
        }
    }

    public void setMediaListColumnWidth(Integer libSourceId, String columnId, double mediaListColumnWidth) {
        synchronized (mediaListColumnLock) {
            _getAudioListColumnsForLibSource(libSourceId);

            AudioListColumnConfig columnConfig = _findAudioListColumnConfigById(libSourceId, columnId);
            // An unknown column id changes nothing and does not raise modified.
            if (columnConfig != null) {
                columnConfig.setWidth(mediaListColumnWidth);
                modified = true;
            }
        }
    }
    
    /**
     * Reorders only the columns the source reports as visible, ranking each by its index in order;
     * hidden columns keep their slots. An id absent from order gets index -1, so it sorts ahead of
     * every listed id.
     */
    public void setColumnsOrder(ILibSource libSource, List<String> order) {
        synchronized (mediaListColumnLock) {
            List<AudioListColumnConfig> mediaListColumns = _getAudioListColumnsForLibSource(libSource.getId());

            int sz = mediaListColumns.size();
            // Selection sort over the stored list: slot i ends up holding the visible column that
            // comes first in order among slots i onward. For visible a, b, c and order [c, a, b],
            // i=0 swaps a with c to give [c, b, a], then i=1 swaps b with a to give [c, a, b].
            for (int i = 0;i < sz - 1;++i) {
                AudioListColumnConfig leftColCfg = mediaListColumns.get(i);
                if (!isMediaListColumnVisible(libSource, leftColCfg.getId())) continue;
                for (int j = i + 1;j < sz;++j) {
                    AudioListColumnConfig rightColCfg = mediaListColumns.get(j);
                    if (!isMediaListColumnVisible(libSource, rightColCfg.getId())) continue;

                    if (Integer.compare(order.indexOf(leftColCfg.getId()), order.indexOf(rightColCfg.getId())) > 0) {
                        mediaListColumns.set(i, rightColCfg);
                        mediaListColumns.set(j, leftColCfg);
                        // Keeps leftColCfg equal to what now sits in slot i, so the remaining
                        // comparisons in this inner loop use the new occupant.
                        leftColCfg = rightColCfg;
                    }
                }
            }

            // Renumbers pos over the whole list, hidden columns included, so pos follows the new
            // order.
            _resetAudioListColumnsPos(libSource.getId());
        }
    }
    
    /**
     * Returns the live stored list, so callers change saved state by mutating it. An absent or
     * empty list triggers a full reset, which refills it with copies of all defaults and also tops
     * up every other source. Every caller here already holds mediaListColumnLock.
     */
    private List<AudioListColumnConfig> _getAudioListColumnsForLibSource(Integer libSourceId) {
        if (mediaListColumns == null) {
            mediaListColumns = new HashMap<>();
        }

        if ((mediaListColumns.get(libSourceId) == null) 
                || mediaListColumns.get(libSourceId).isEmpty()) {
            mediaListColumns.put(libSourceId, new ArrayList<>());
            _resetAudioListColumns();;
        }

        return mediaListColumns.get(libSourceId);
    }
    
    /**
     * Linear scan by exact id match; returns the first match, or null when nothing matches.
     */
    private AudioListColumnConfig _findAudioListColumnConfigById(Integer libSourceId, String columnId) {
        for (AudioListColumnConfig acc: this._getAudioListColumnsForLibSource(libSourceId)) {
            if (acc.getId().equals(columnId)) {
                return acc;
            }
        }
        return null;
    }
    
    /**
     * For every library source already in the map, drops null entries and entries with blank ids,
     * appends a copy of each default whose id is missing, and renumbers. Saved columns keep their
     * order and new ones go last: a saved [y, x] with defaults x, y, z becomes [y, x, z] with pos
     * 0, 1, 2. This method creates no entries for sources that are not in the map.
     */
    private void _resetAudioListColumns() {
        synchronized (mediaListColumnLock) {
            if (mediaListColumns == null) {
                mediaListColumns = new HashMap<>();
            }

            for (Integer libSourceId: mediaListColumns.keySet()) {
                List<AudioListColumnConfig> existedColumns = mediaListColumns.get(libSourceId)
                        .stream().filter(acc -> (acc != null) && (StringUtils.isNotBlank(acc.getId())))
                        .collect(Collectors.toList());

                List<AudioListColumnConfig> defaultColumns = AudioListColumnConfig.getAllColumnDefaults();
                for (AudioListColumnConfig defCol: defaultColumns) {
                    if (existedColumns.stream().filter(col -> col.getId().equals(defCol.getId())).count() <= 0) {
                        AudioListColumnConfig ncol = new AudioListColumnConfig(defCol);
                        existedColumns.add(ncol);
                    }
                }

                // Replacing the value of a key that is already present is not a structural change
                // to the HashMap, so the keySet loop does not throw
                // ConcurrentModificationException.
                mediaListColumns.put(libSourceId, existedColumns);

                _resetAudioListColumnsPos(libSourceId);
            }

            // Set even when the map is empty, so every call marks the state modified.
            modified = true;
        }
    }
    
    /**
     * Assigns pos 0, 1, 2, ... in list order. A source with no entry is left alone and modified is
     * not raised.
     */
    private void _resetAudioListColumnsPos(Integer libSourceId) {
        synchronized (mediaListColumnLock) {
            if ((mediaListColumns != null) && mediaListColumns.containsKey(libSourceId)) {
                int pos = 0;

                for (AudioListColumnConfig acc: mediaListColumns.get(libSourceId)) {
                    acc.setPos(pos++);
                }

                modified = true;
            }
        }
    }
    
    public boolean isAudioPanelDocked() {
        return audioPanelDocked;
    }

    public void setAudioPanelDocked(boolean audioPanelDocked) {
        this.audioPanelDocked = audioPanelDocked;
        modified = true;
    }

    public double getAudioPanelDividerPosition() {
        return audioPanelDividerPosition;
    }

    public void setAudioPanelDividerPosition(double audioPanelDividerPosition) {
        this.audioPanelDividerPosition = audioPanelDividerPosition;
        modified = true;
    }

    public double getMainWindowWidth() {
        return mainWindowWidth;
    }

    public void setMainWindowWidth(double mainWindowWidth) {
        this.mainWindowWidth = mainWindowWidth;
        modified = true;
    }

    public double getMainWindowHeight() {
        return mainWindowHeight;
    }

    public void setMainWindowHeight(double mainWindowHeight) {
        this.mainWindowHeight = mainWindowHeight;
        modified = true;
    }

    public double getHorzDivider1Position() {
        return horzDivider1Position;
    }

    public void setHorzDivider1Position(double horzDivider1Position) {
        this.horzDivider1Position = horzDivider1Position;
        modified = true;
    }

    /**
     * Falls back to the OS default directory when no folder was remembered or the folder is no
     * longer an existing directory. The stored value is kept, so it is used again if the folder
     * exists later.
     */
    public String getLastWavDownloadDir() {
        if (StringUtils.isNotBlank(lastWavDownloadDir)) {
            File f = new File(lastWavDownloadDir);
            if (f.exists() && f.isDirectory()) {
                return lastWavDownloadDir;
            }
        }
        return OSUtil.getDefaultDirectory();
    }

    public void setLastWavDownloadDir(String lastWavDownloadDir) {
        this.lastWavDownloadDir = lastWavDownloadDir;
        modified = true;
    }

    /**
     * Same fallback rule as getLastWavDownloadDir.
     */
    public String getLastWavCutExportDir() {
        if (StringUtils.isNotBlank(lastWavCutExportDir)) {
            File f = new File(lastWavCutExportDir);
            if (f.exists() && f.isDirectory()) {
                return lastWavCutExportDir;
            }
        }
        return OSUtil.getDefaultDirectory();
    }

    public void setLastWavCutExportDir(String lastWavCutExportDir) {
        this.lastWavCutExportDir = lastWavCutExportDir;
        modified = true;
    }

    public Boolean getChatWindowOpened() {
        return chatWindowOpened;
    }

    public void setChatWindowOpened(Boolean chatWindowOpened) {
        this.chatWindowOpened = chatWindowOpened;
        modified = true;
    }

    public Double getVolume() {
        return volume;
    }

    /**
     * Clamps to the range 0 to 1: 1.5 is stored as 1.0 and -0.2 as 0.0.
     */
    public void setVolume(Double vol) {
        if (vol > 1)
            this.volume = 1.0d;
        else if (vol < 0)
            this.volume = 0.0d;
        else
            this.volume = vol;
        modified = true;
    }
    
    public boolean isAutoplayWhenOpen() {
        return autoplayWhenOpen;
    }

    public void setAutoplayWhenOpen(boolean autoplayWhenOpen) {
        this.autoplayWhenOpen = autoplayWhenOpen;
        modified = true;
    }

    public boolean isNeverShowAgainInfoOnD1WhenGe2Sel() {
        return neverShowAgainInfoOnD1WhenGe2Sel;
    }

    public void setNeverShowAgainInfoOnD1WhenGe2Sel(boolean neverShowAgainInfoOnD1WhenGe2Sel) {
        this.neverShowAgainInfoOnD1WhenGe2Sel = neverShowAgainInfoOnD1WhenGe2Sel;
        modified = true;
    }
    
    @Transient
    public boolean isModified() {
        return modified;
    }

    /**
     * No method in this class clears the flag; callers reset it through this setter.
     */
    public void setModified(boolean modified) {
        this.modified = modified;
    }
}
