package com.solrino.media.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOCase;
import org.apache.commons.io.IOUtils;
import org.apache.commons.io.filefilter.SuffixFileFilter;
import org.apache.commons.io.filefilter.TrueFileFilter;

/**
 * Recognises the media files the application handles.
 */
public class MediaFileUtil {

    public MediaFileUtil() {
    }

    /**
     * @return true for a {@code .wav}/{@code .wave} file (any case); an existing file must also start with a
     * RIFF...WAVE header
     */
    public static boolean isWavFile(File file) {
        if (file == null || !hasExtension(file, "wav", "wave")) {
            return false;
        }
        if (!file.isFile()) {
            return true;
        }
        byte[] header = new byte[12];
        try (InputStream in = new FileInputStream(file)) {
            if (IOUtils.read(in, header) < header.length) {
                return false;
            }
        } catch (IOException ex) {
            return false;
        }
        return "RIFF".equals(new String(header, 0, 4, StandardCharsets.US_ASCII))
                && "WAVE".equals(new String(header, 8, 4, StandardCharsets.US_ASCII));
    }

    /** @return true for a {@code .mp3} file (the preview format) */
    public static boolean isMp3File(File file) {
        return file != null && hasExtension(file, "mp3");
    }

    public static boolean isFileExistsAndValid(File file) {
        return file != null && file.isFile() && file.canRead() && file.length() > 0;
    }

    /**
     * @param files files and directories
     * @param recursive whether to look for WAV files inside the directories
     * @return the WAV files, in order, without duplicates
     */
    public Collection<File> getWavFiles(List<File> files, boolean recursive) {
        Collection<File> result = new LinkedHashSet<>();
        if (files == null) {
            return result;
        }
        for (File file : files) {
            if (file == null) {
                continue;
            }
            if (file.isDirectory()) {
                if (recursive) {
                    for (File f : FileUtils.listFiles(file,
                            new SuffixFileFilter(new String[] {".wav", ".wave"}, IOCase.INSENSITIVE),
                            TrueFileFilter.INSTANCE)) {
                        if (isWavFile(f)) {
                            result.add(f);
                        }
                    }
                }
            } else if (isWavFile(file)) {
                result.add(file);
            }
        }
        return result;
    }

    private static boolean hasExtension(File file, String... extensions) {
        String ext = FilenameUtils.getExtension(file.getName()).toLowerCase(Locale.ROOT);
        for (String e : extensions) {
            if (e.equals(ext)) {
                return true;
            }
        }
        return false;
    }
}
