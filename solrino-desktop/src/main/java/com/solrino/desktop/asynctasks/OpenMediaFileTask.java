/*
 * Produces a playable audio file for a clip, either the whole file or one channel, reusing cached
 * copies before downloading. call() runs prepareFile. For a source with id 100 that goes through
 * fetchFile: findCachedFile checks the source cache, and on a miss the task downloads the original
 * or a preview, caches what it got and, for one channel, splits the original through
 * extractChannel. Remote sources hand back their own cached file. The result is copied or moved to
 * the optional destination, resultQuality records what was delivered, and ORIGINAL requests
 * register the clip with VolatileAppStatus in prepareFile and unregister it in each lifecycle
 * hook.
 */
package com.solrino.desktop.asynctasks;

import com.solrino.constants.SoundFileQuality;
import com.solrino.desktop.SolrinoAppLicenseHelper;
import com.solrino.desktop.apiclient.SolrinoApiClient;
import com.solrino.desktop.dto.CacheResponse;
import com.solrino.desktop.jpa.LDAudioclip;
import com.solrino.desktop.models.AppAsyncTasksMonitor;
import com.solrino.desktop.models.ILibSource;
import com.solrino.desktop.models.VolatileAppStatus;
import com.solrino.desktop.services.LocalAudioFilesManager;
import com.solrino.media.util.MediaFileUtil;
import com.solrino.web.dto.SoundChannel;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import javafx.concurrent.Task;

import org.apache.commons.io.FileUtils;

public class OpenMediaFileTask extends Task<File> {
    private final ILibSource source;
    private final LDAudioclip audioclip;
	private final List<SoundChannel> channels;
    /**
     * Channel 0 means the whole file; any other value names a single channel to deliver.
     */
    private byte channel = 0;
    private File destination = null;
    private File outputFile = null;
    /**
     * Like destination, this must be set before the task runs to have any effect.
     */
    private boolean moveToDestination = false;
	private SoundFileQuality requestedQuality = SoundFileQuality.None;
	/**
	 * Quality actually delivered; it starts as None and is set by the cache lookup or by whichever
	 * download branch succeeded.
	 */
	private SoundFileQuality resultQuality = SoundFileQuality.None;
	

    public OpenMediaFileTask(ILibSource source, LDAudioclip audioclip, byte channel, List<SoundChannel> channels, SoundFileQuality quality) {
        this.source = source;
        this.audioclip = audioclip;
        this.channel = channel;
        this.channels = channels;
        this.requestedQuality = quality;
    }

	public OpenMediaFileTask(ILibSource source, LDAudioclip audioclip, SoundFileQuality quality) {
		this(source, audioclip, (byte) 0, null, quality);
	}

	public void setDestination(File destination) {
        this.destination = destination;
    }

    public void setMoveToDestination(boolean moveToDestination) {
        this.moveToDestination = moveToDestination;
    }

	public SoundFileQuality getResultQuality() {
		return resultQuality;
	}

	/**
	 * Returns null when neither the cache nor any download produced a non-empty file.
	 */
	private File fetchFile() throws Exception {
		File outputFile = null;
		File cachedFile = findCachedFile();
		if (cachedFile != null) {
			outputFile = cachedFile;
		} else {
			String audioclipUid = audioclip.getUid();
			if (requestedQuality == SoundFileQuality.ORIGINAL) {
				// An original is always downloaded to the whole-clip (channel 0) cache path and
				// cached as channel 0 ORIGINAL before any channel is extracted from it.
				File cacheFileTemp = LocalAudioFilesManager.getInstance().getAudioFile(source, audioclip, (byte) 0, false);
				Task downloadFileTask = SolrinoApiClient.getInstance().downloadAudio(audioclipUid, cacheFileTemp);
				// Download progress, from 0 to 1, is forwarded as this task's own progress.
				downloadFileTask.progressProperty().addListener((ev, oldVal, newVal) -> {
					updateProgress(newVal.doubleValue(), 1.0);
				});
				// join blocks this task's thread until the download finishes, so the existence
				// check below sees the finished file.
				AppAsyncTasksMonitor.getInstance().startTask(downloadFileTask).join();
				if (cacheFileTemp.exists()) {
					source.cacheAudioclipFile(audioclip, (byte) 0, cacheFileTemp, SoundFileQuality.ORIGINAL);
					outputFile = extractChannel(cacheFileTemp);
				}
				// If extraction yields no file, control falls through to the final check and the
				// method returns null.
				if (outputFile != null && outputFile.length() > 0) {
					resultQuality = SoundFileQuality.ORIGINAL;
					return outputFile;
				}
			} else {
				SoundChannel mchannel = null;
				// Finds the SoundChannel whose channel number equals the requested one; if several
				// match, the last one wins. Without a match, the whole-clip preview is used.
				if (channel != 0 && channels != null) {
					for (com.solrino.web.dto.SoundChannel ch : channels) {
						if (ch.getChannel().byteValue() == channel) {
							mchannel = ch;
						}
					}
				}
				File cacheFileTemp = LocalAudioFilesManager.getInstance().getAudioFile(source, audioclip, channel, true);
				// there is no high-quality preview of one channel (ApiUrlHelper throws), so it gets the fast one
				if (!SolrinoAppLicenseHelper.getInstance().isTrialActive() && mchannel == null) {
					// On an empty result the high-quality attempt is abandoned and the low-quality
					// download below is tried on the same cache file.
					Task downloadFileTask = SolrinoApiClient.getInstance().downloadPreview(audioclipUid, cacheFileTemp, true);
					downloadFileTask.progressProperty().addListener((ev, oldVal, newVal) -> {
						updateProgress(newVal.doubleValue(), 1.0);
					});
					AppAsyncTasksMonitor.getInstance().startTask(downloadFileTask).join();
					if (cacheFileTemp != null && cacheFileTemp.length() > 0) {
						source.cacheAudioclipFile(audioclip, channel, cacheFileTemp, SoundFileQuality.PREVIEW_HIGH);
						resultQuality = SoundFileQuality.PREVIEW_HIGH;
						return cacheFileTemp;
					}
				}
				// The low-quality preview is the last attempt: it is fetched per channel through
				// the matched channel's id, or for the whole clip.
				Task downloadFileTask;
				if (mchannel == null) {
					downloadFileTask = SolrinoApiClient.getInstance().downloadPreview(audioclipUid, cacheFileTemp, false);
				} else {
					downloadFileTask = SolrinoApiClient.getInstance().downloadChannelPreview(mchannel.getId(), channel, cacheFileTemp, false);
				}
				downloadFileTask.progressProperty().addListener((ev, oldVal, newVal) -> {
					updateProgress(newVal.doubleValue(), 1.0);
				});
				AppAsyncTasksMonitor.getInstance().startTask(downloadFileTask).join();
				if (cacheFileTemp != null && cacheFileTemp.length() > 0) {
					source.cacheAudioclipFile(audioclip, channel, cacheFileTemp, SoundFileQuality.PREVIEW_LOW);
					resultQuality = SoundFileQuality.PREVIEW_LOW;
					return cacheFileTemp;
				}
			}
		}
        // A cache hit is returned here when it is non-empty; a missing or empty result gives null.
        if (outputFile != null && outputFile.length() > 0) {
        	return outputFile;
		}
		return null;
    }

	/**
	 * For a single channel, a cached original of the whole clip wins over any cached preview: the
	 * channel's own original is returned if cached, otherwise it is extracted from the whole
	 * original. On a miss, resultQuality still takes the response's quality until a download
	 * overwrites it.
	 */
	private File findCachedFile() throws Exception {
		if (channel == 0) {
			CacheResponse response = source.getCacheResponse(audioclip, channel, requestedQuality);
			resultQuality = response.getQuality();
			return response.isHit() ? response.getFile() : null;
		} else {
			// check if the original file is available
			CacheResponse origFileResponse = source.getCacheResponse(audioclip, (byte) 0, SoundFileQuality.ORIGINAL);
			if (origFileResponse.isHit()) {
				resultQuality = SoundFileQuality.ORIGINAL;
				CacheResponse response = source.getCacheResponse(audioclip, channel, SoundFileQuality.ORIGINAL);
				if (response.isHit()) {
					return response.getFile();
				} else {
					return extractChannel(origFileResponse.getFile());
				}
			} else {
				CacheResponse response = source.getCacheResponse(audioclip, channel, requestedQuality);
				resultQuality = response.getQuality();
				return response.isHit() ? response.getFile() : null;
			}
		}
	}

	private File extractChannel(File sourceFile) throws Exception {
		// Whole-file requests need no splitting.
		if (channel == 0) return sourceFile;
		// else, try extracting the channel
		WavFileChannelExtractorTask extractor = new WavFileChannelExtractorTask(source, audioclip, sourceFile);
		// Extraction runs as its own monitored task; join waits so that getOutputFiles is filled
		// before it is read.
		AppAsyncTasksMonitor.getInstance().startTask(extractor).join();
		Map<Short, File> channelFiles = extractor.getOutputFiles();

		// cache other files as well
		if (channelFiles != null) {
			// Every extracted channel is cached as ORIGINAL, so later requests for other channels
			// hit the cache in findCachedFile.
			channelFiles.forEach((channel, file) -> {
				source.cacheAudioclipFile(audioclip, channel.byteValue(), file, SoundFileQuality.ORIGINAL);
			});

			// Map keys are shorts, so the byte channel is widened, e.g. channel 2 looks up key
			// (short) 2; an absent key gives null.
			return channelFiles.get((short) channel);
		}
		return null;
	}

	public File prepareFile() throws Exception {
        File tempFile;
		// Only the source with id 100 uses the cache-and-download path; other remote sources
		// return their own cached file, and anything else is rejected.
		if (source.getId() == 100) {
			if (requestedQuality == SoundFileQuality.ORIGINAL) {
				VolatileAppStatus.getInstance().addAudioclip(source, audioclip);
			}
			tempFile = fetchFile();
		} else if (source.isRemote()) {
			tempFile = source.getCachedFile(audioclip);
		} else {
			throw new UnsupportedOperationException("the lib-source is not supported");
		}

        // A missing or invalid file sets the failed state, which also releases the ORIGINAL
        // registration, before throwing.
        if (!MediaFileUtil.isFileExistsAndValid(tempFile)) {
        	this.failed();
        	throw new FileNotFoundException("File not exists!");
		}

        // When the destination is the same file as tempFile, nothing is copied and that file is
        // returned.
        if (destination != null && !Objects.equals(tempFile, destination)) {
            // The file is moved only when it lives in the cache, and the cache entry is then
            // pointed at the destination so the source still finds it; files from elsewhere are
            // copied and left in place.
            if (moveToDestination && LocalAudioFilesManager.getInstance().isInCache(tempFile)) {
                // The old destination is deleted first because FileUtils.moveFile throws when the
                // target already exists.
                if (destination.exists()) {
                    FileUtils.deleteQuietly(destination);
                }
                FileUtils.moveFile(tempFile, destination);
                source.cacheAudioclipFile(audioclip, channel, destination, resultQuality);
            } else {
                FileUtils.copyFile(tempFile, destination);
            }
            outputFile = destination;
        } else {
            outputFile = tempFile;
        }

        if (outputFile == null) {
			this.failed();
		} else {
			this.updateProgress(1, 1);
		}
        return outputFile;
    }

    @Override
    protected void succeeded() {
		if (requestedQuality == SoundFileQuality.ORIGINAL) {
			VolatileAppStatus.getInstance().removeAudioclip(source, audioclip);
		}
		super.succeeded();
    }

	@Override
	protected void cancelled() {
		if (requestedQuality == SoundFileQuality.ORIGINAL) {
			VolatileAppStatus.getInstance().removeAudioclip(source, audioclip);
		}
		super.cancelled();
	}

	@Override
	public void failed() {
		if (requestedQuality == SoundFileQuality.ORIGINAL) {
			VolatileAppStatus.getInstance().removeAudioclip(source, audioclip);
		}
		super.failed();
	}

	/**
	 * Null until prepareFile has run.
	 */
	public File getOutputFile() {
        return outputFile;
    }

	@Override
	public File call() throws Exception {
		return prepareFile();
	}
}
