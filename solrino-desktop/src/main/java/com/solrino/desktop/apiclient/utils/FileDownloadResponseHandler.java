/*
 * Turns an HTTP response into a file on disk. For status 200 the entity stream is copied to the
 * stored file. Any other status raises WrongResponseStatusCodeException with the status code and
 * reason phrase.
 */
package com.solrino.desktop.apiclient.utils;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.ResponseHandler;

public class FileDownloadResponseHandler implements ResponseHandler<File> {

    private final File file;

    public FileDownloadResponseHandler(File file) {
        this.file = file;
    }

    /**
     * copyInputStreamToFile creates or overwrites the file and closes the stream after copying it.
     */
    public File handleFileResponse(HttpResponse response) throws ClientProtocolException, IOException {
        if(response.getStatusLine().getStatusCode() == 200) {
            FileUtils.copyInputStreamToFile(response.getEntity().getContent(), file);
            return file;
        } else {
            WrongResponseStatusCodeException exception = new WrongResponseStatusCodeException("Response status is not OK");
            exception.setStatusCode(response.getStatusLine().getStatusCode());
            exception.setReasonPhrase(response.getStatusLine().getReasonPhrase());
            throw exception;
        }
    }

    public File handleResponse(HttpResponse response) throws ClientProtocolException, IOException {
        return handleFileResponse(response);
    }
}
