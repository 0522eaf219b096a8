/*
 * Issues a GET to the libraries endpoint and parses the JSON reply into a single
 * AudioLibrarySearchResult. The command needs no parameters or body, so it can be executed as soon
 * as any headers are set.
 */
package com.solrino.desktop.apiclient;

import com.solrino.desktop.SolrinoAppSettings;
import com.solrino.desktop.apiclient.utils.GenericJsonResponseHandler;
import com.solrino.desktop.apiclient.utils.JsonRequestApiCommand;
import com.solrino.web.dto.AudioLibrarySearchResult;

import org.apache.http.client.methods.HttpGet;

public class ListLibrariesCommand extends JsonRequestApiCommand<AudioLibrarySearchResult> {
	public ListLibrariesCommand() throws Exception {
		super(new HttpGet(SolrinoAppSettings.getInstance().getApiUrlHelper().getLibrariesUrl()), new GenericJsonResponseHandler<>(AudioLibrarySearchResult.class));
	}
}
