/*
 * Deprecated login command that POSTs form fields and returns the reply body as a plain string
 * through StringResponseHandler. The two setters only record the username and password parameters;
 * SolrinoApiClient then calls setFormEntity after both, and before execute, so the body carries
 * them.
 */
package com.solrino.desktop.apiclient;

import com.solrino.desktop.SolrinoAppSettings;
import com.solrino.desktop.apiclient.utils.FormRequestApiCommand;
import com.solrino.desktop.apiclient.utils.StringResponseHandler;

import org.apache.http.client.methods.HttpPost;

@Deprecated
public class UserLoginCommand extends FormRequestApiCommand<String> {
	public UserLoginCommand() throws Exception {
		super(new HttpPost(SolrinoAppSettings.getInstance().getApiUrlHelper().getLoginUrl()), new StringResponseHandler());
	}
	
	public void setUsername(String username) {
		putFormParameter("username", username);
	}
	
	public void setPassword(String password) {
		putFormParameter("password", password);
	}

}
