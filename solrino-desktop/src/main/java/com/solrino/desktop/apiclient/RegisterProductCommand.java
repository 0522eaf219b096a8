package com.solrino.desktop.apiclient;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.solrino.desktop.SolrinoAppSettings;
import com.solrino.desktop.apiclient.utils.GenericJsonResponseHandler;
import com.solrino.desktop.apiclient.utils.JsonRequestApiCommand;
import com.solrino.web.dto.RegisterProductApiRequest;
import com.solrino.web.dto.RegisterProductApiResponse;

import org.apache.http.client.methods.HttpPost;

/**
 * POSTs the registration request as JSON. A successful response carries the token that
 * SolrinoApiClient keeps for later calls.
 */
class RegisterProductCommand extends JsonRequestApiCommand<RegisterProductApiResponse> {
	private final RegisterProductApiRequest request; 
	
	public RegisterProductCommand(RegisterProductApiRequest request) throws Exception {
		super(new HttpPost(SolrinoAppSettings.getInstance().getApiUrlHelper().getRegisterUrl()), new GenericJsonResponseHandler<>(RegisterProductApiResponse.class));
		this.request = request;
	}
	
	/**
	 * Puts the request into the POST body as JSON. SolrinoApiClient calls this before execute.
	 */
	public void submitRegisterProduct() throws JsonProcessingException {
		setJsonBody(request);
	}
}
