/*
 * Hands out one shared instance that owns two folders: a temp directory in the system temp
 * location that is removed on exit, and a persistent sound-file cache under the app data path.
 * getAudioFile chooses where a clip's audio lives from the source id and channel. getTempFile
 * places names in the temp directory, and the cut-file methods put numbered "-cut-N" names there.
 * isInCache tells cache files apart by path prefix.
 */
package com.solrino.desktop.services;

import com.solrino.desktop.SolrinoAppSettings;
import com.solrino.desktop.jpa.LDAudioclip;
import com.solrino.desktop.models.ILibSource;
import com.solrino.desktop.models.MediaModel;

import java.io.File;
import java.io.IOException;
import java.nio.file.Paths;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.RandomStringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Singleton. When initialized, creates a temp folder.
 */
public class LocalAudioFilesManager {
    private static final Logger log = LoggerFactory.getLogger(LocalAudioFilesManager.class);

    private static LocalAudioFilesManager instance = null;
    /**
     * If the constructor throws, the error is logged and null is returned; instance stays null, so
     * the next call tries again.
     */
    public static synchronized LocalAudioFilesManager getInstance() {
        if (instance == null) {
            try {
                instance = new LocalAudioFilesManager();
            } catch (IOException e) {
                log.error(null, e);
            }
        }
        return instance;
    }

    private int cutCounter = 1;

    private final File tempDir = File.createTempFile("solrino", ".dir", null);
    private final File cacheDir;

    private LocalAudioFilesManager() throws IOException {
        // The field initializer has already created a uniquely named file; deleting it frees that
        // name so mkdir can make a directory there.
        tempDir.delete();
        tempDir.mkdir();
        tempDir.deleteOnExit();

        cacheDir = Paths.get(SolrinoAppSettings.getInstance().getDataPath(), "soundfiles_cache").toFile();
        cacheDir.mkdirs();
    }

    public File getAudioFile(ILibSource source, LDAudioclip audioclip, byte channel, boolean makeMp3) throws IOException {
        String ext = (makeMp3 ? "mp3" : "wav");

        File soundFile;
        switch (source.getId()) {
            // Source 1 on channel 0 uses the clip's own file; any other channel gets a random temp
            // name that is not created yet.
            case 1:
                if (channel == 0)
                    soundFile = new File(audioclip.getFilename());
                else
                    soundFile = getTempFile(String.format("%s.%s", RandomStringUtils.random(10, true, true), ext));
                break;

            case 100:
                // The name is 10 random letters or digits plus the extension, and the file is
                // created empty in the cache dir.
                String soundFileName = String.format("%s.%s", RandomStringUtils.random(10, true, true), ext);
                soundFile = new File(cacheDir, soundFileName);

                // parent folder(s) must exist when creating new file
                if (!soundFile.exists()) {
                    soundFile.getParentFile().mkdirs();
                    soundFile.createNewFile();
                }
                break;

            default:
                return null;
        }

        return soundFile;
    }

    public boolean isInCache(File soundFile) throws IOException {
        // Canonical paths resolve ".." and links before comparing, so a differently spelled path
        // still matches the cache prefix.
        return soundFile.getCanonicalPath().startsWith(cacheDir.getCanonicalPath());
    }

    public File getTempFile(String fileName) {
        File result = new File(tempDir, fileName);
        // deleteOnExit runs in reverse order of registration, so files registered after the
        // directory are removed before it.
        result.deleteOnExit();
        return result;
    }

    public File getCutFileFor(File sourceFile) {
        String cutName = makeCutName(sourceFile.getName());
        return getInstance().getTempFile(cutName);
    }

    public File getCutFileForMedia(MediaModel media) {
        String sourceFileName;
        if (media.getAudioclip() != null && media.getAudioclip().getFilename() != null)
            sourceFileName = media.getAudioclip().getFilename();
        else
            sourceFileName = media.getFile((byte) 0).getName();

        String cutName = makeCutName(sourceFileName);
        return getInstance().getTempFile(cutName);
    }

    public String makeCutName(String sourceFileName) {
        String baseName = FilenameUtils.getBaseName(sourceFileName);
        String extension = FilenameUtils.getExtension(sourceFileName);
        // The counter is shared by all names and increments on each call, e.g. "take.wav" gives
        // "take-cut-1.wav", then "take-cut-2.wav".
        return String.format("%1$s-cut-%2$d.%3$s", baseName, cutCounter++, extension);
    }
}
