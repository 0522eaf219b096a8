/*
 * Builds the absolute URLs that the API commands and download tasks request, from three base
 * strings fixed when the helper is constructed. One optional server override replaces the host of
 * all three bases at once; without it, each base keeps its own built-in host. REST endpoints hang
 * off the api base, fast previews come from the media base, and channel fast previews come from
 * the wwwMedia base.
 */
package com.solrino.desktop.apiclient;

import org.apache.commons.lang3.NotImplementedException;

public class ApiUrlHelper {
	/** One origin for every URL, e.g. -Dsolrino.server=http://127.0.0.1:8080 or SOLRINO_SERVER; unset = the vendor's hosts. */
	private final String server = System.getProperty("solrino.server", System.getenv("SOLRINO_SERVER"));
	/**
	 * With the override set, api becomes the override followed by /api/v1, so every endpoint below
	 * shares that one origin.
	 */
	private final String api = (server != null ? server : "https://api.vendor.example") + "/api/v1";
	private final String media = (server != null ? server : "https://vendor.example") + "/media";
	private final String wwwMedia = (server != null ? server : "https://www.vendor.example") + "/media";

	public String getRegisterUrl() {
		return api + "/licensing/register";
	}
	
	public String getAudioUrl(String id) {
		return String.format("%s/audio/%s", api, id); 
	}
	
	public String getFastPreviewUrl(String previewId) {
		return String.format("%s/fastpreview/Vendor-Preview-%s.mp3", media, previewId); 
	}
	
	public String getChannelFastPreviewUrl(int channelPreviewId, byte channel) {
		// channel 0 stands for all channels and is requested as -1
		if (channel == 0) {
			return String.format("%s/channelfastpreview/%d/%d", wwwMedia, channelPreviewId, -1);
		} else {
			return String.format("%s/channelfastpreview/%d/%d", wwwMedia, channelPreviewId, channel);
		}
	}
	
	public String getHighQualityPreviewUrl(String previewId) {
		return String.format("%s/high_quality_previews/%s", api, previewId); 
	}

	/**
	 * For channel 0 the index is turned into text and used like a preview id, so this gives the
	 * same URL as getHighQualityPreviewUrl with that number. Any other channel throws
	 * NotImplementedException, which reaches the caller of downloadChannelPreview before any task
	 * is built.
	 */
	public String getHighQualityPreviewUrlByIndex(int index, byte channel) {
		if (channel == 0) {
			return String.format("%s/high_quality_previews/%s", api, Integer.toString(index)); 
		} else {
			throw new NotImplementedException("Sound channel high quality preview is not supported!");
		}
	}
	
	public String getLibrariesUrl() {
		return api + "/libraries";
	}
	
	public String getCategoriesUrl() {
		return api + "/categories";
	}
	
	public String getAudioClipsUrl() {
		return api + "/audioclips";
	}
	
	public String getSoundChannelsUrl(String uid) {
		return String.format("%s?uid=%s", api + "/sound_channels", uid);
	}
	
	@Deprecated
	public String getLoginUrl() {
		return String.format("%s/login", api);
	}

	public String getCheckUpdateUrl() {
		return api + "/check_update";
	}
}
