/*
 * Single process-wide client that turns app requests into API commands, runs them and maps the
 * server DTOs into the desktop's own types. Each blocking call opens a fresh HTTP client from
 * HttpClientFactory and closes it before returning. The one HttpClientContext and the auth token
 * are shared across all calls and with download tasks. registerProduct stores the token on
 * success; the list and search calls and the downloads then send it as X-Auth-Token. Downloads are
 * not run here: a configured DownloadFileTask is returned for the caller to start.
 */
package com.solrino.desktop.apiclient;

import com.solrino.desktop.SolrinoAppLicenseHelper;
import com.solrino.desktop.SolrinoAppSettings;
import com.solrino.desktop.apiclient.utils.AbstractApiCommand;
import com.solrino.desktop.apiclient.utils.DownloadFileTask;
import com.solrino.desktop.apiclient.utils.HttpClientFactory;
import com.solrino.desktop.dto.LDAudioLibrarySearchResult;
import com.solrino.desktop.dto.LDMediaSearchResult;
import com.solrino.desktop.jpa.LDAudioCategory;
import com.solrino.desktop.jpa.LDAudioLibrary;
import com.solrino.web.dto.AppUpdateQueryApiRequest;
import com.solrino.web.dto.AppUpdateQueryApiResponse;
import com.solrino.web.dto.AudioCategory;
import com.solrino.web.dto.AudioLibrarySearchResult;
import com.solrino.web.dto.MediaSearchCriteria;
import com.solrino.web.dto.MediaSearchResult;
import com.solrino.web.dto.RegisterProductApiRequest;
import com.solrino.web.dto.RegisterProductApiResponse;
import com.solrino.web.dto.SoundChannel;

import java.io.File;
import java.net.URL;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javafx.concurrent.Task;
import javafx.util.Duration;

import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.impl.client.CloseableHttpClient;

public class SolrinoApiClient {
	/**
	 * Kept volatile for the double-checked locking below, so a thread that reads a non-null
	 * instance also sees it fully constructed.
	 */
	private static volatile SolrinoApiClient instance = null;

	private final HttpClientContext context = HttpClientContext.create();
	/**
	 * Set only by a successful registerProduct; before that, attachAuthToken and downloadFile pass
	 * null as the header value.
	 */
	private String authToken;
	
	public static SolrinoApiClient getInstance() {
		// Copying the field into a local means the volatile field is read only once on the fast
		// path, where the instance already exists.
		SolrinoApiClient result = instance;
		if (result == null) {
			synchronized (SolrinoApiClient.class) {
				result = instance;
				if (result == null) {
					instance = result = new SolrinoApiClient();
				}
			}
		}
		return result;
	}
	
	private SolrinoApiClient() {
	}

	public LDAudioLibrarySearchResult listLibraries() throws Exception {
		try (CloseableHttpClient httpClient = HttpClientFactory.create()) {
			ListLibrariesCommand command = new ListLibrariesCommand();
			attachAuthToken(command);
			// Reusing the shared context lets state kept in it, such as cookies, carry over
			// between calls, even though each call gets a new client.
			AudioLibrarySearchResult searchResult = command.execute(httpClient, context);
			LDAudioLibrarySearchResult result = new LDAudioLibrarySearchResult();
			result.setItems(LDAudioLibrary.mapFromApiDTOs(searchResult.getItems()));
			result.setTotalItems(searchResult.getTotalItems());
			return result;
		}
	}
	
	public Collection<LDAudioCategory> listCategories(LDAudioCategory parentCategory) throws Exception {
		try (CloseableHttpClient httpClient = HttpClientFactory.create()) {
			ListCategoriesCommand command = new ListCategoriesCommand();
			attachAuthToken(command);
			// With a null parent no parentCategory parameter is added, so the request asks for
			// categories without that filter.
			if (parentCategory != null) {
				command.filterByParentCategory(LDAudioCategory.mapToApiDTO(parentCategory));
			}
			Collection<AudioCategory> searchResult = command.execute(httpClient, context);
			return LDAudioCategory.mapFromApiDTOs(searchResult);
		}
	}
	public LDMediaSearchResult searchAudio(MediaSearchCriteria criteria) throws Exception {
		try (CloseableHttpClient httpClient = HttpClientFactory.create()) {
			ListAudioCommand command = new ListAudioCommand(criteria);
			attachAuthToken(command);
			// The body has to be set before execute, because execute sends whatever entity the
			// POST holds at that moment.
			command.submitListAudio();
			MediaSearchResult searchResult = command.execute(httpClient, context);
			return LDMediaSearchResult.mapFromApiDTO(searchResult);
		}
	}
	
	public List<SoundChannel> listSoundChannels(String audioclipUid) throws Exception {
		try (CloseableHttpClient httpClient = HttpClientFactory.create()) {
			ListSoundChannelsCommand command = new ListSoundChannelsCommand(audioclipUid);
			attachAuthToken(command);
			return command.execute(httpClient, context);
		}
	}
	
	/**
	 * channel is a Byte but the URL helper takes a byte, so a null channel throws
	 * NullPointerException when it is unboxed.
	 */
	public Task downloadChannelPreview(int channelPreviewId, Byte channel, File destFile, boolean useHighQualityPreview) throws Exception {
		URL url;
		// Trial mode overrides the caller's choice. For example, an active trial with
		// useHighQualityPreview true still takes the fast-preview branch; only a non-trial caller
		// asking for high quality reaches the index-based URL.
		if (SolrinoAppLicenseHelper.getInstance().isTrialActive() || !useHighQualityPreview) {
			url = new URL(SolrinoAppSettings.getInstance().getApiUrlHelper().getChannelFastPreviewUrl(channelPreviewId, channel));
		} else {
			url = new URL(SolrinoAppSettings.getInstance().getApiUrlHelper().getHighQualityPreviewUrlByIndex(channelPreviewId, channel));
		}
		return downloadFile(url, null, destFile);
	}
	
	public Task downloadPreview(String previewId, File destFile, boolean useHighQualityPreview) throws Exception {
		URL url;
		if (SolrinoAppLicenseHelper.getInstance().isTrialActive() || !useHighQualityPreview) {
			url = new URL(SolrinoAppSettings.getInstance().getApiUrlHelper().getFastPreviewUrl(previewId));
		} else {
			url = new URL(SolrinoAppSettings.getInstance().getApiUrlHelper().getHighQualityPreviewUrl(previewId));
		}
		return downloadFile(url, null, destFile);
	}
	
	public Task downloadAudio(String audioclipUid, File destFile) throws Exception {
		return downloadAudioClip(audioclipUid, null, null, null, destFile);
	}
	
	public Task downloadAudioClip(String audioclipUid, Byte channel, Duration start, Duration end, File destFile) throws Exception {
		URL url = new URL(SolrinoAppSettings.getInstance().getApiUrlHelper().getAudioUrl(audioclipUid));
		Map<String, String> urlParams = new HashMap<>();
		
		if (channel != null) {
			urlParams.put("channel", channel.toString());
		}
		if (start != null) {
			// Duration.toMillis returns a double, so a start of 1.5 seconds is sent as "1500.0".
			// downloadAudio passes only nulls, which leaves the map empty.
			urlParams.put("startMillis", Double.toString(start.toMillis()));
		}
		if (end != null) {
			urlParams.put("endMillis", Double.toString(end.toMillis()));
		}
		return downloadFile(url, urlParams, destFile);
	}
	
	/**
	 * Preview downloads pass null urlParams, while clip downloads pass a map that may be empty.
	 */
	public Task downloadFile(URL url, Map<String, String> urlParams, File destFile) throws Exception {
		Map<String, String> headers = new HashMap<>();
		// The token is read when the task is built, so a registerProduct that finishes later does
		// not change a task that already exists.
		headers.put("X-Auth-Token", authToken);
		DownloadFileTask downloadTask = new DownloadFileTask(url, destFile, context, headers);
		downloadTask.setParameters(urlParams);
		return downloadTask;
	}

	@Deprecated
	public String login(String username, String password) throws Exception {
		try (CloseableHttpClient httpClient = HttpClientFactory.create()) {
			UserLoginCommand command = new UserLoginCommand();
			command.setUsername(username);
			command.setPassword(password);
			command.setFormEntity();
			return command.execute(httpClient, context); //auth token
		}
	}
	
	public RegisterProductApiResponse registerProduct(RegisterProductApiRequest request) throws Exception {
		try (CloseableHttpClient httpClient = HttpClientFactory.create()) {
			RegisterProductCommand command = new RegisterProductCommand(request);
			// No token is attached here, since this call is what obtains one; the body must be set
			// before execute.
			command.submitRegisterProduct();
			RegisterProductApiResponse result = command.execute(httpClient, context);
			// On failure the previously stored token, if any, is kept unchanged.
			if (result.isSuccess()) {
				authToken = result.getToken();
			}
			return result;
		}
	}

	public AppUpdateQueryApiResponse checkAppUpdates(AppUpdateQueryApiRequest requestDTO) throws Exception {
		try (CloseableHttpClient httpClient = HttpClientFactory.create()) {
			CheckAppUpdatesCommand command = new CheckAppUpdatesCommand(requestDTO);
			// As with registration, no X-Auth-Token header is attached to the update check.
			command.submitAppUpdateQuery();
			return command.execute(httpClient, context);
		}
	}
	
	/**
	 * The only way the token reaches a command; registerProduct, checkAppUpdates and login
	 * deliberately skip it.
	 */
	private void attachAuthToken(AbstractApiCommand command) {
		command.setHeader("X-Auth-Token", authToken);
	}

}
