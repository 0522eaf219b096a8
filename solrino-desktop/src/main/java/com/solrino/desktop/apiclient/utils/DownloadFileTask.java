/*
 * Downloads a URL into a local file as a JavaFX background task and reports progress as it goes.
 * call runs download, which builds a DownloadMediaCommand and applies the stored headers and query
 * parameters to it. It then runs the command with a new client, rejects any status other than 200,
 * and copies the entity body to the file in 1 KB chunks. On any failure the partly written file is
 * deleted and the exception is thrown again. Call setParameters before the task starts, because
 * parameters are only read inside download.
 */
package com.solrino.desktop.apiclient.utils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.Map;

import javafx.concurrent.Task;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.protocol.HttpContext;

public class DownloadFileTask extends Task<File> {

    private final URL url;
    private final File file;
    private final HttpContext context;

    /**
     * Either map may be null or empty, and download then leaves the request unchanged.
     */
    Map<String, String> headers = null;
    Map<String, String> parameters = null;

    public DownloadFileTask(URL url, File file, HttpContext context, Map<String, String> headers) throws Exception {
        this.url = url;
        this.file = file;
        this.context = context;
        this.headers = headers;
    }

    public void setParameters(Map<String, String> parameters) {
        this.parameters = parameters;
    }

    public void setMessage(String taskMessage) {
        this.updateMessage(taskMessage);
    }

    protected File download() throws Exception {
        try {
            // The client is closed when this block ends, whether the download succeeds or fails.
            try (CloseableHttpClient client = HttpClientFactory.create()) {
                DownloadMediaCommand command = new DownloadMediaCommand(this.url, this.file);

                // Set headers from map
                if ((headers != null) && (!headers.isEmpty())) {
                    for (String headerName : headers.keySet()) {
                        command.setHeader(headerName, headers.getOrDefault(headerName, ""));
                    }
                }

                // Set query parameters from map
                if ((parameters != null) && (!parameters.isEmpty())) {
                    for (String key : parameters.keySet()) {
                        command.addParameter(key, parameters.getOrDefault(key, ""));
                    }
                }

                // executeForEntity bypasses the command's file handler, so the body is streamed
                // here to allow progress updates.
                HttpEntity entity = command.executeForEntity(client, this.context);

                // Retrieve a response and check if response is valid
                HttpResponse response = command.getResponse();
                // The status is checked before the file is opened, so an error page is never
                // written to the file.
                if (response.getStatusLine().getStatusCode() != 200) {
                    WrongResponseStatusCodeException exception = new WrongResponseStatusCodeException("Server responded with wrong Status Code");
                    exception.setStatusCode(response.getStatusLine().getStatusCode());
                    exception.setReasonPhrase(response.getStatusLine().getReasonPhrase());
                    throw exception;
                }

                InputStream in = entity.getContent();
                long contentLength = entity.getContentLength();

                boolean isContentLengthUnknown = false;
                // A length of zero is treated as unknown, and the total is then estimated as the
                // data arrives.
                if (contentLength == 0) {
                    isContentLengthUnknown = true;
                }

                long readIn = 0;
                byte[] bytes = new byte[1024];
                try (
                        BufferedInputStream bis = new BufferedInputStream(in);
                        BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(this.file))
                ) {
                    // read returns -1 at end of stream, which ends the loop; a zero-length read
                    // writes nothing.
                    for (int readBytes = bis.read(bytes); readBytes >= 0; readBytes = bis.read(bytes)) {
                        if (readBytes > 0) {
                            bos.write(bytes, 0, readBytes);
                            readIn += readBytes;

                            // Estimate example: the first read returns 1024 bytes and 500 more are
                            // available, so the total becomes 1524 and progress shows 1024 of
                            // 1524.
                            if (isContentLengthUnknown) {
                                contentLength += readBytes;
                                contentLength += bis.available();
                            }
                            this.updateProgress(readIn, contentLength);
                        }
                    }
                    // Closing here flushes the buffer before the final progress update reports the
                    // download as complete.
                    bos.close();
                    this.updateProgress(contentLength, contentLength);
                    this.succeeded();
                    return file;
                }
            }
        } catch (Exception e) {
            // Removes the partial file so that a failed download leaves no file behind.
            if (file.exists()) {
                file.delete();
            }
            this.setException(e);
            this.failed();
            throw e;
        }
    }

    @Override
    protected File call() throws Exception {
        return download();
    }
}
