/*
 * Represents one clip opened for playback, either a stored audioclip from a library source or a
 * wav file opened directly, and hands its files to the media player as an IAudioStreamProvider.
 * Files are kept per channel in fileMap, key 0 being the source file. Construction starts the
 * channel-list load (remote sources only) that marks the model loaded; createLoadTask then fetches
 * audio for the selected channel and stores the file, and attachWaveModel records what the parsed
 * file reports beside the database metadata.
 */
package com.solrino.desktop.models;

import com.solrino.constants.SoundFileQuality;
import com.solrino.desktop.SolrinoAppSettings;
import com.solrino.desktop.apiclient.SolrinoApiClient;
import com.solrino.desktop.asynctasks.LoadMediaTask;
import com.solrino.desktop.exceptions.SolrinoAppException;
import com.solrino.desktop.jpa.LDAudioclip;
import com.solrino.desktop.ui.viewmodels.ChannelSelectorItem;
import com.solrino.media.IAudioStreamProvider;
import com.solrino.media.util.MediaFileUtil;
import com.solrino.wave.base.TimeConverter;
import com.solrino.wave.model.ReadOnlyWaveFileModel;
import com.solrino.web.dto.SoundChannel;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.concurrent.Task;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MediaModel implements IAudioStreamProvider {
    
    private static final Logger log = LoggerFactory.getLogger(MediaModel.class);

    /**
     * Random per instance, so two models opened on the same clip remain distinct.
     */
    private final UUID id;
    
    /**
     * The source this audioclip is associated to.
     */
    private final ILibSource source;

    /**
     * The audioclip instance retrieved from database.
     */
    private LDAudioclip audioclip;
    /**
     * Filled by the channel load for remote sources; stays null otherwise or when that load fails.
     */
    private List<SoundChannel> channelList = null;
    
    /**
     * Stored actual file copy (or link)
     */
    private final Map<Byte,File> fileMap = new HashMap<>();
    
    private ReadOnlyWaveFileModel waveModel;

    private SoundFileQuality quality = SoundFileQuality.None;
    
    /**
     * Audclip metadata retrieved from database.
     */
    private MediaFileMetaData audioclipMetaData = null;
    
    /**
     * Audclip metadata retrieved from file or detected by media player.
     */
    private MediaFileMetaData fileMetaData = null;
    
    private ChannelSelectorItem channelSelection;

    private final BooleanProperty readyProperty = new SimpleBooleanProperty(false);
    /**
     * Turns true once the channel list arrives, or at once when no list is fetched.
     */
    private final BooleanProperty loadedProperty = new SimpleBooleanProperty(false);
    
    /**
     * Indicates if the model is directly linked to a file
     */
    private boolean fromFile = false;

    LoadMediaTask loadTask;
    LoadMediaTaskEventHandler loadHandler = null;
    
    /**
     * The audioclip's stored values become audioclipMetaData, and the default channel mode from
     * settings is the starting selection.
     */
    public MediaModel(ILibSource source, LDAudioclip audioclip) {

        this.id = UUID.randomUUID();

        this.source = source;
        this.audioclip = audioclip;

        this.audioclipMetaData = new MediaFileMetaData(audioclip);

        this.fromFile = false;
        this.channelSelection = SolrinoAppSettings.getInstance().getDefaultChannelMode();
        
        // Load channel list (if applicable)
        loadChannelsAsync();
    }

    /**
     * Only wav files are accepted; the file goes in under key 0 and counts as original quality,
     * while audioclip and audioclipMetaData stay null.
     */
    public MediaModel(ILibSource source, File mediaFile) throws SolrinoAppException {
        
        if (!MediaFileUtil.isWavFile(mediaFile))
            throw new SolrinoAppException("Must load wav file when creating a model from a media file");
        
        this.id = UUID.randomUUID();

        this.source = source;
        
        fileMap.put((byte)0, mediaFile);

        this.fromFile = true;
        this.quality = SoundFileQuality.ORIGINAL;
        this.channelSelection = SolrinoAppSettings.getInstance().getDefaultChannelMode();
        
        // Load channel list (if applicable)
        loadChannelsAsync();
    }

    
    /**
     * Convert this item to the proper signature of the 
     * media player library.
     * 
     * @return this model as a stream provider
     */
    public IAudioStreamProvider asStreamProvider() {
        // Returns this same instance; no wrapper is created.
        return this;
    }
    
    public String getSourceFileName() {
        // Empty until a key-0 file exists, which for an audioclip model is only after a load for
        // channel 0 has stored its file.
        if (fileMap.containsKey((byte)0)) {
            return fileMap.get((byte)0).getName();
        }
        else 
            return "";
    }
    
    public String getDisplayName() {
        // Falls back to the file name when the description is blank, or when there is no audioclip
        // metadata, which the file constructor does not set.
        return StringUtils.defaultIfBlank(audioclipMetaData != null ? audioclipMetaData.getDescription() : null, getSourceFileName());
    }

    public TimeConverter getTimeConverter() {
        // Null until attachWaveModel has been called.
        if (waveModel != null)
            return waveModel.getTimeConverter();
        else
            return null;
    }
    
    /**
     * 
     * @return the source.
     */
    public ILibSource getSource() {
        return source;
    }

    /**
     * 
     * @return the audioclip instance retrieved from source.
     */
    public LDAudioclip getAudioclip() {
        return audioclip;
    }
    
    /**
     * 
     * @param audioclip the audioclip to set
     */
    public void setAudioclip(LDAudioclip audioclip) {
        this.audioclip = audioclip;
    }

    public ChannelSelectorItem getChannelSelection() {
        return channelSelection;
    }

    public void setChannelSelection(ChannelSelectorItem channelSelection) {
        this.channelSelection = channelSelection;
    }

    public ReadOnlyWaveFileModel getWaveModel() {
        return waveModel;
    }

    public SoundFileQuality getQuality() {
        return quality;
    }

    
    public void attachWaveModel(ReadOnlyWaveFileModel model, SoundFileQuality quality) {
        this.waveModel = model;
        // Store file sound metadata
        fileMetaData = new MediaFileMetaData();
        // The wave model supplies no bit depth here, so 0 is stored. Sample rate is set before
        // frame count so setFrameCount can derive duration, e.g. 441000 frames at 44100 Hz give
        // 10000 ms.
        fileMetaData.setBitDepth((short) 0);
        fileMetaData.setChannels((short)model.getChannelCount());
        fileMetaData.setSampleRate((int)model.getSampleRate());
        fileMetaData.setFrameCount((int)model.getFrameCount());
        fileMetaData.setDescription(model.getTitle());
        
        // Set quality
        this.quality = quality;
    }

    public MediaFileMetaData getAudioclipMetaData() {
        return audioclipMetaData;
    }

    public void setAudioclipMetaData(MediaFileMetaData audioclipMetaData) {
        this.audioclipMetaData = audioclipMetaData;
    }
    
    public MediaFileMetaData getFileMetaData() {
        return fileMetaData;
    }

    public void setFileMetaData(MediaFileMetaData fileMetaData) {
        this.fileMetaData = fileMetaData;
    }

    public  void setFile(Byte channel, File file) {
        this.fileMap.put(channel, file);
    }
    
    public File getFile(byte channel) {
        if (this.fileMap.containsKey(channel))
            return this.fileMap.get(channel);
        else
            return null;
    }

    public boolean isLocal() {
        // Delegates to the source, so every model of one source gives the same answer.
        return source.isLocal();
    }

    @Override
    public InputStream getSourceAsStream() throws Exception {
        // The caller owns the returned stream and must close it.
        File file = getFile((byte)0);
        if (file != null)
            return new FileInputStream(file);
        else
            throw new SolrinoAppException("No stream source available");
    }

    @Override
    public URI getChannelStreamLink(Byte channel) throws Exception {
        File file = getFile(channel);
        // A missing file and a zero-length file both count as unavailable and raise
        // UnsupportedOperationException.
        if (file != null && file.exists() && file.length() > 0)
            return file.toURI();
        else
            throw new UnsupportedOperationException();
    }

    
    public List<Short> getChannelNumbers() {

        List<Short> result = new ArrayList<>();

        // Channel 0 means all channels: a stereo wave model yields [1, 2], any other selection
        // yields just that channel; selecting 0 needs a wave model attached.
        if (this.channelSelection.getChannel() == 0) {
            int numberOfChannels = this.waveModel.getChannelCount();
            for (short i = 1; i <= (short)numberOfChannels; i++) {
                result.add(i);
            }
        } else
            result.add((short) this.channelSelection.getChannel());

        return result;
    }
      
    public List<SoundChannel> getChannels() {
        return channelList;
    }
    
    private void setLoaded(boolean loaded) {
        loadedProperty.set(loaded);
    }
    
    public boolean hasOriginalQuality() {
        return SoundFileQuality.isOriginalQuality(quality);
    }

    private void loadChannelsAsync() {
        
        // Only remote sources fetch a channel list (LibSource's remote flag is set the other way
        // round: isRemote() is true for the local source). The success handler runs on the JavaFX
        // application thread.
        if (!source.isRemote()) {
        
        Task<List<SoundChannel>> task = new Task<List<SoundChannel>>() {

            protected List<SoundChannel> loadChannelsFromServer() throws Exception {
                
                return SolrinoApiClient.getInstance().listSoundChannels(audioclip.getUid());

            }

            @Override
            protected List<SoundChannel> call() throws Exception {
                return loadChannelsFromServer();
            }
        };
        
        // Only success calls setLoaded, so after a failed or cancelled task loadedProperty stays
        // false.
        task.setOnSucceeded(e -> {
            channelList = task.getValue();
            setLoaded(true);
        });
        
        AppAsyncTasksMonitor.getInstance().startTask(task);
        
        } else {
        // Signal model has finished loading
            setLoaded(true);
        }
    }
    
    
    public void setLoadHandler(LoadMediaTaskEventHandler handler) {
        loadHandler = handler;
    }
    
    public LoadMediaTask createLoadTask() {
        
        // A running earlier task is cancelled first; the field then points at the new task, and
        // both handlers below read the field, not a local.
        if (loadTask != null && loadTask.isRunning()) {
            loadTask.cancel();
        }
        
        loadTask = new LoadMediaTask(this);

        // Clips at or under the auto-download length get original quality: with a limit of 30000,
        // a duration of 30000 qualifies and 30001 does not.
        if (getAudioclip().getDuration() <= SolrinoAppSettings.getInstance().getWavAutoDownloadLength()) {
            loadTask.setOriginalQuality(true);
        } else {
            loadTask.setOriginalQuality(false);
        }
            loadTask.setRenderWaveform(false);

            loadTask.setOnSucceeded(event -> {
                if (loadTask == null) 
                    return;
                
                // The file is stored under the channel selected when the task finishes, not the
                // one selected when it was created.
                setFile((byte) getChannelSelection().getChannel(), loadTask.getOutputFile());
                if (loadHandler != null)
                    loadHandler.onLoadSucceeded(loadTask);
            });

            loadTask.setOnFailed(event -> {
                log.error("Error occured while loading audio", loadTask.getException());

                // Remove associated cached file (if any)
                getSource().clearCacheFile(getAudioclip(), (byte) getChannelSelection().getChannel());

                if (loadHandler != null)
                    loadHandler.onLoadFailed(loadTask);
            });
        
        // The handler hears of the start before the task is submitted, so it sees the task before
        // any success or failure callback.
        if (loadHandler != null)
            loadHandler.onLoadStarted(loadTask);
        
        AppAsyncTasksMonitor.getInstance().startTask(loadTask);
        
        return loadTask;
        
    }


    /**
     * Callbacks for a model's load, set through setLoadHandler; with none set, loads still run and
     * finish without callbacks.
     */
    public abstract static class LoadMediaTaskEventHandler {

        public abstract void onLoadStarted(LoadMediaTask task);
        public abstract void onLoadSucceeded(LoadMediaTask task);
        public abstract void onLoadFailed(LoadMediaTask task);

    }

}
