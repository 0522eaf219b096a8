/*
 * Wraps the shared stream with a size limit equal to the subchunk's declared data length.
 */
package com.solrino.media.wav;

import com.solrino.media.util.SizeLimitInputStream;

import java.io.InputStream;

public class SubchunkInputStream extends SizeLimitInputStream {

    public SubchunkInputStream(InputStream in, SubchunkInfo subchunkInfo) {
        super(in, subchunkInfo.getLength());
    }
    
}
