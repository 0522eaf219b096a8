/*
 * Writes the in-memory app status as JSON to the status file named by the settings on a background
 * task, then clears its modified flag.
 */
package com.solrino.desktop.asynctasks;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.solrino.desktop.SolrinoAppSettings;
import com.solrino.desktop.models.PersistedAppStatus;

import java.io.File;

import javafx.concurrent.Task;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SaveAppStatusTask extends Task<PersistedAppStatus> {
    private static final Logger logger = LoggerFactory.getLogger(SaveAppStatusTask.class);
    PersistedAppStatus status;

    public SaveAppStatusTask(PersistedAppStatus status) {
        this.status = status;
    }

    protected PersistedAppStatus saveStatus() throws Exception {
        updateMessage("Saving app status");

        SolrinoAppSettings settings = SolrinoAppSettings.getInstance();
        ObjectMapper objectMapper = new ObjectMapper();
        File statusFile = settings.getStatusFile();
        if (!statusFile.exists()) {
            // An empty file is created when missing; writeValue then fills it with the whole
            // status.
            statusFile.createNewFile();
        }
        objectMapper.writeValue(statusFile, status);
        // Cleared only after the write succeeded; a throwing write leaves the flag set.
        status.setModified(false);
        // succeeded() is called directly, so the "Saved app status" message is set before call()
        // returns.
        this.succeeded();
        return status;
    }

    @Override
    protected void succeeded() {
        super.succeeded();
        updateMessage("Saved app status");
    }

    @Override
    protected void cancelled() {
        super.cancelled();
        updateMessage("Cancelled!");
    }

    @Override
    protected void failed() {
        super.failed();
        updateMessage("Failed!");
    }

	@Override
	protected PersistedAppStatus call() throws Exception {
    	return saveStatus();
	}
}
