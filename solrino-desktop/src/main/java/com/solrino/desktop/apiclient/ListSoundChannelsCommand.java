/*
 * GETs the sound channels of one audio clip, with the clip uid carried in the uid query parameter,
 * and parses the JSON array reply into a list of SoundChannel. No body is needed, so execute can
 * follow construction directly.
 */
package com.solrino.desktop.apiclient;

import com.solrino.desktop.SolrinoAppSettings;
import com.solrino.desktop.apiclient.utils.GenericJsonArrayResponseHandler;
import com.solrino.desktop.apiclient.utils.JsonRequestApiCommand;
import com.solrino.web.dto.SoundChannel;

import java.util.List;

import org.apache.http.client.methods.HttpGet;

public class ListSoundChannelsCommand extends JsonRequestApiCommand<List<SoundChannel>> {
	public ListSoundChannelsCommand(String uid) throws Exception {
		super(new HttpGet(SolrinoAppSettings.getInstance().getApiUrlHelper().getSoundChannelsUrl(uid)), new GenericJsonArrayResponseHandler<>(SoundChannel.class));
	}
}
