/*
 * Reads the leading part of a bext subchunk as a text description. Up to the first 256 bytes are
 * read, the rest of the subchunk is skipped, and the text stops at the first zero byte.
 */
package com.solrino.media.wav.chunks;

import com.solrino.media.wav.SubchunkInfo;
import com.solrino.media.wav.SubchunkInputStream;

import java.io.IOException;

public class BextSubchunkProcessor implements SubchunkProcessor {

    byte[] metadataPart = new byte[256];
    
    private String description;
    
    @Override
    public boolean canProcess(String subchunkId) {
        return "bext".equalsIgnoreCase(subchunkId);
    }

    @Override
    public void process(SubchunkInfo subchunkInfo, SubchunkInputStream inputStream) throws IOException {
        
        // A negative length counts as empty, and at most 256 bytes are kept; e.g. a 602-byte
        // subchunk reads 256 bytes and skips 346.
        int length = Math.max(subchunkInfo.getLength(), 0);
        int metadataLength = Math.min(length, metadataPart.length);
        
        int bytesRead = 0;
        while (bytesRead < metadataLength) {
            int n = inputStream.read(metadataPart, bytesRead, metadataLength - bytesRead);
            if (n < 0) {
                break;
            }
            bytesRead += n;
        }
        
        if (length > bytesRead) {
            inputStream.skip(length - bytesRead);
        }
        
        int zeroPoint = bytesRead;
        for(int i = 0; i < bytesRead; i++) {
            if (metadataPart[i] == 0) {
                zeroPoint = i;
                break;
            }
        }
        
        // Decodes with the platform default charset; if no zero byte was found, every byte read is
        // used.
        description = new String(metadataPart, 0, zeroPoint);        
            
    }

    public String getDescription() {
        return description;
    }

    
}
