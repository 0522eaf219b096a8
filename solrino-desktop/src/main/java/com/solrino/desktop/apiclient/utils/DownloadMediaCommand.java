/*
 * Creates a GET request for the URL whose handler writes a 200 body into the file; url.toURI()
 * throws if the URL is not a valid URI.
 */
package com.solrino.desktop.apiclient.utils;

import java.io.File;
import java.net.URL;

import org.apache.http.client.methods.HttpGet;

public class DownloadMediaCommand extends AbstractApiCommand<File> {

    private final URL url;
    private final File file;

    public DownloadMediaCommand(URL url, File file) throws Exception {
        super(new HttpGet(url.toURI()), new FileDownloadResponseHandler(file));

        this.url = url;
        this.file = file;
    }
}
