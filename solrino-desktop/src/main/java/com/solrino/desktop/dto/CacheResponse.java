/*
 * Carries the outcome of a sound-file cache lookup as an immutable value. A hit holds the found
 * file and a miss holds a null file. Both keep the requested quality, audio clip and channel, so
 * the caller can act on a miss without redoing the lookup.
 */
package com.solrino.desktop.dto;

import com.solrino.constants.SoundFileQuality;
import com.solrino.desktop.jpa.LDAudioclip;

import java.io.File;

public class CacheResponse {

	private boolean hit;
	private SoundFileQuality quality;
	private File file;
	private LDAudioclip audioclip;
	private Byte channel;
	
	public static CacheResponse hitFor(File file, SoundFileQuality quality, LDAudioclip audioclip, Byte channel) {
		return new CacheResponse(true, file, quality, audioclip, channel);
	}
	
	/**
	 * The file is always null here, so check isHit before calling getFile.
	 */
	public static CacheResponse missFor(SoundFileQuality quality, LDAudioclip audioclip, Byte channel) {
		return new CacheResponse(false, null, quality, audioclip, channel);
	}

	public CacheResponse(boolean hit, File file, SoundFileQuality quality, LDAudioclip audioclip, Byte channel) {
		super();
		this.hit = hit;
		this.quality = quality;
		this.file = file;
		this.audioclip = audioclip;
		this.channel = channel;
	}

	public boolean isHit() {
		return hit;
	}

	public SoundFileQuality getQuality() {
		return quality;
	}

	public File getFile() {
		return file;
	}

	public LDAudioclip getAudioclip() {
		return audioclip;
	}

	public Byte getChannel() {
		return channel;
	}

}
