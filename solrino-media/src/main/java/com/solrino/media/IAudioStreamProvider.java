package com.solrino.media;

import java.io.InputStream;
import java.net.URI;

/**
 * Source of a WAV stream, and where each extracted channel goes.
 */
public interface IAudioStreamProvider {

    InputStream getSourceAsStream() throws Exception;

    /** @param channel one-based channel number */
    URI getChannelStreamLink(Byte channel) throws Exception;

    /** @return true when the channel links are local files */
    boolean isLocal();
}
