package com.solrino.desktop.apiclient;

import com.solrino.desktop.SolrinoAppSettings;
import com.solrino.desktop.apiclient.utils.GenericJsonArrayResponseHandler;
import com.solrino.desktop.apiclient.utils.JsonRequestApiCommand;
import com.solrino.web.dto.AudioCategory;

import java.net.URISyntaxException;
import java.util.List;

import org.apache.http.client.methods.HttpGet;

/**
 * GETs the category list. The reply is a JSON array mapped to AudioCategory items.
 */
public class ListCategoriesCommand extends JsonRequestApiCommand<List<AudioCategory>> {
	
	public ListCategoriesCommand() throws Exception {
		super(new HttpGet(SolrinoAppSettings.getInstance().getApiUrlHelper().getCategoriesUrl()), new GenericJsonArrayResponseHandler<>(AudioCategory.class));
	}
	
	/**
	 * Sends the parent's name as the parentCategory query parameter. A null parent would throw
	 * here, so SolrinoApiClient only calls this for a non-null parent.
	 */
	public void filterByParentCategory(AudioCategory parentCategory) throws URISyntaxException {
		addParameter("parentCategory", parentCategory.getName());
	}
}
