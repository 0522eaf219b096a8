/*
 * Asks the API client whether an app update exists for the fixed platform string and the current
 * app version, and keeps the response for callers to read once the task ends; the silent flag is
 * only stored and returned here.
 */
package com.solrino.desktop.asynctasks;

import com.solrino.desktop.SolrinoAppSettings;
import com.solrino.desktop.apiclient.SolrinoApiClient;
import com.solrino.web.dto.AppUpdateQueryApiRequest;
import com.solrino.web.dto.AppUpdateQueryApiResponse;

import javafx.concurrent.Task;

public class CheckForUpdateTask extends Task {

    private final boolean silent;

    private AppUpdateQueryApiResponse response;

    public CheckForUpdateTask(boolean silent) {
        this.silent = silent;
    }

    @Override
    protected Object call() throws Exception {
        AppUpdateQueryApiRequest request = new AppUpdateQueryApiRequest();
        request.setPlatform("OS");
        request.setCurrentVersion(SolrinoAppSettings.getInstance().getAppVersion());

        response = SolrinoApiClient.getInstance().checkAppUpdates(request);

        return response;
    }

    /**
     * Null until call has stored a response.
     */
    public AppUpdateQueryApiResponse getResponse() {
        return response;
    }

    public boolean isSilent() {
        return silent;
    }
}
