package com.solrino.desktop.apiclient;

import org.apache.commons.lang3.NotImplementedException;

/**
 * Builds every endpoint string the API commands use. Ids are inserted with String.format exactly
 * as given, with no URL encoding, so reserved characters in an id reach the request unchanged.
 */
public class ApiUrlHelper {
	public String getRegisterUrl() {
		return "https://api.vendor.example/api/v1/licensing/register";
	}
	
	public String getAudioUrl(String id) {
		return String.format("https://api.vendor.example/api/v1/audio/%s", id); 
	}
	
	public String getFastPreviewUrl(String previewId) {
		return String.format("https://vendor.example/media/fastpreview/Vendor-Preview-%s.mp3", previewId); 
	}
	
	public String getChannelFastPreviewUrl(int channelNumber, byte channel) {
		// channel 0 stands for all channels and is requested as -1
		if (channel == 0) {
			// %d renders the byte as the text -1.
			return String.format("https://www.vendor.example/media/channelfastpreview/%d/%d", channelNumber, (byte)-1);
		} else {
			return String.format("https://www.vendor.example/media/channelfastpreview/%d/%d", channelNumber, channel);
		}
	}
	
	public String getHighQualityPreviewUrl(String previewId) {
		return String.format("https://api.vendor.example/api/v1/high_quality_previews/%s", previewId); 
	}

	/**
	 * Only channel 0 is served. Any other channel throws NotImplementedException before a URL
	 * exists. Index 12 yields a path ending in high_quality_previews/12.
	 */
	public String getHighQualityPreviewUrlByIndex(int index, byte channel) {
		if (channel == 0) {
			return String.format("https://api.vendor.example/api/v1/high_quality_previews/%s", Integer.toString(index)); 
		} else {
			throw new NotImplementedException("Sound channel high quality preview is not supported!");
		}
	}
	
	public String getLibrariesUrl() {
		return "https://api.vendor.example/api/v1/libraries";
	}
	
	public String getCategoriesUrl() {
		return "https://api.vendor.example/api/v1/categories";
	}
	
	public String getAudioClipsUrl() {
		return "https://api.vendor.example/api/v1/audioclips";
	}
	
	/**
	 * The id becomes the uid query parameter, e.g. "abc" gives sound_channels?uid=abc.
	 */
	public String getSoundChannelsUrl(String previewId) {
		return String.format("%s?uid=%s", "https://api.vendor.example/api/v1/sound_channels", previewId);
	}
	
	@Deprecated
	public String getLoginUrl() {
		return String.format("%s/login", "https://api.vendor.example/api/v1");
	}

	public String getCheckUpdateUrl() {
		return "https://api.vendor.example/api/v1/check_update";
	}
}
