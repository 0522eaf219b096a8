/*
 * Wraps the check-update endpoint as a POST command whose JSON reply is read into
 * AppUpdateQueryApiResponse by the generic JSON handler. The request DTO is held from construction
 * and only serialized into the body when submitAppUpdateQuery runs; until then the POST has no
 * body.
 */
package com.solrino.desktop.apiclient;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.solrino.desktop.SolrinoAppSettings;
import com.solrino.desktop.apiclient.utils.GenericJsonResponseHandler;
import com.solrino.desktop.apiclient.utils.JsonRequestApiCommand;
import com.solrino.web.dto.AppUpdateQueryApiRequest;
import com.solrino.web.dto.AppUpdateQueryApiResponse;

import org.apache.http.client.methods.HttpPost;

class CheckAppUpdatesCommand extends JsonRequestApiCommand<AppUpdateQueryApiResponse> {
	private final AppUpdateQueryApiRequest request; 
	
	public CheckAppUpdatesCommand(AppUpdateQueryApiRequest request) throws Exception {
		// The URL is looked up through the settings singleton at construction time, and any
		// exception from that lookup reaches the caller.
		super(new HttpPost(SolrinoAppSettings.getInstance().getApiUrlHelper().getCheckUpdateUrl()), new GenericJsonResponseHandler<>(AppUpdateQueryApiResponse.class));
		this.request = request;
	}
	
	/**
	 * Puts the stored request into the POST body as JSON. SolrinoApiClient calls this before
	 * execute.
	 */
	public void submitAppUpdateQuery() throws JsonProcessingException {
		setJsonBody(request);
	}
}
