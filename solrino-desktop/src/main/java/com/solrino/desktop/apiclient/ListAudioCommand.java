/*
 * POSTs media search criteria as JSON to the audio clips endpoint and parses the reply into a
 * MediaSearchResult. The criteria come either from the caller or from a default built by the
 * no-argument constructor. submitListAudio must run before execute, or the POST goes out without
 * the criteria body.
 */
package com.solrino.desktop.apiclient;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.solrino.desktop.SolrinoAppSettings;
import com.solrino.desktop.apiclient.utils.GenericJsonResponseHandler;
import com.solrino.desktop.apiclient.utils.JsonRequestApiCommand;
import com.solrino.web.dto.MediaSearchCriteria;
import com.solrino.web.dto.MediaSearchResult;

import org.apache.http.client.methods.HttpPost;

public class ListAudioCommand extends JsonRequestApiCommand<MediaSearchResult> {
	private final MediaSearchCriteria criteria;
	
	public ListAudioCommand() throws Exception {
		super(new HttpPost(SolrinoAppSettings.getInstance().getApiUrlHelper().getAudioClipsUrl()), new GenericJsonResponseHandler<>(MediaSearchResult.class));
		// The default asks for ascending order and pages of 30 items; every other criteria field
		// keeps whatever default MediaSearchCriteria gives it.
		criteria = new MediaSearchCriteria();
		criteria.setDescendingOrder(false);
		criteria.setPageSize(30);
	}
	
	public ListAudioCommand(MediaSearchCriteria criteria) throws Exception {
		super(new HttpPost(SolrinoAppSettings.getInstance().getApiUrlHelper().getAudioClipsUrl()), new GenericJsonResponseHandler<>(MediaSearchResult.class));
		// The caller's object is kept by reference, so changes made to it before submitListAudio
		// still reach the JSON body.
		this.criteria = criteria;
	}
	
	public void submitListAudio() throws JsonProcessingException {
		setJsonBody(criteria);
	}
}
