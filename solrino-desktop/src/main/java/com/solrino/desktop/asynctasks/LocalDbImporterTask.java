/*
 * Imports a zipped export into the local library source on a background JavaFX task. call() first
 * unpacks every zip entry into its own temp file, keyed by entry name. It then reads
 * libraries.csv, saves each library and records the saved object under the key in the file's first
 * column. Only after that does it read audioclips.csv, whose second column is looked up in that
 * map to attach each clip to its library, so libraries must be imported before clips. Progress
 * steps through 0, 10, 30 and 100 out of 100, and the lifecycle hooks set the final status
 * message.
 */
package com.solrino.desktop.asynctasks;

import com.solrino.desktop.jpa.LDAudioLibrary;
import com.solrino.desktop.jpa.LDAudioclip;
import com.solrino.desktop.models.LibSourceFactory;
import com.solrino.desktop.models.LocalLibSource;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javafx.concurrent.Task;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVParser;
import org.apache.commons.io.FilenameUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LocalDbImporterTask extends Task<Object> {
    private static final Logger logger = LoggerFactory.getLogger(LocalDbImporterTask.class);

    private File importFile;
    /**
     * Maps the key from the first column of libraries.csv to the library as saved, so clip rows
     * can find the saved id; it is filled only while call() runs.
     */
    private Map<String, LDAudioLibrary> librariesByKey = new HashMap<>();

    public LocalDbImporterTask(File importFile) {
        this.importFile = importFile;
    }

        @Override
    protected Object call() throws Exception {
        Map<String, File> files = new HashMap<>();
        try {
            this.updateMessage("Processing import file");
            this.updateProgress(0, 100);

            byte[] buffer = new byte[1024];
            ZipInputStream inputStream = new ZipInputStream(new FileInputStream(this.importFile));
            ZipEntry entry = inputStream.getNextEntry();
            // getNextEntry returns null after the last entry, which ends the loop; the inner loop
            // copies one entry, because ZipInputStream.read returns -1 at the end of each entry.
            while (entry != null) {
                String entryName = entry.getName();
                // The entry name becomes the temp file suffix, and createTempFile adds a unique
                // middle part, so two entries never share a temp file.
                File tempFile = File.createTempFile("import_", entryName);
                FileOutputStream fos = new FileOutputStream(tempFile);
                int len;
                while ((len = inputStream.read(buffer)) > 0) {
                    fos.write(buffer, 0, len);
                }
                fos.close();
                entry = inputStream.getNextEntry();
                // Keyed by the full entry name, so only entries named exactly version,
                // libraries.csv or audioclips.csv are used below; a repeated name keeps the later
                // file.
                files.put(entryName, tempFile);
            }
            inputStream.closeEntry();
            inputStream.close();
            this.updateProgress(10, 100);

            this.updateMessage("Checking file version");

            if (files.containsKey("version")) {
                File fileversion = files.get("version");
                FileInputStream fileVersionStream = new FileInputStream(fileversion);
                byte[] bfile = new byte[(int) fileversion.length()];
                fileVersionStream.read(bfile);
                fileVersionStream.close();
                String version = new String(bfile, "UTF-8");
            }

            LocalLibSource ls = (LocalLibSource) LibSourceFactory.createSource(LibSourceFactory.SupportedLibSources.LOCAL);

            if (files.containsKey("libraries.csv")) {
                this.updateMessage("Importing audio libraries");
                FileReader fileReader = new FileReader(files.get("libraries.csv"));
                CSVParser csvFileParser = new CSVParser(fileReader, CSVFormat.EXCEL);
                csvFileParser.forEach(csvRecord -> {
                    // Record numbers start at 1, so this skips the header row; record 2 is the
                    // first data row.
                    if (csvRecord.getRecordNumber() > 1) {
                        LDAudioLibrary library = new LDAudioLibrary();
                        library.setName(csvRecord.get(1));
                        LDAudioLibrary saved = ls.saveLibrary(library);
                        librariesByKey.put(csvRecord.get(0), saved);
                    }
                });
            }

            this.updateProgress(30, 100);

            if (files.containsKey("audioclips.csv")) {
                this.updateMessage("Importing audioclips");
                FileReader fileReader = new FileReader(files.get("audioclips.csv"));
                CSVParser csvFileParser = new CSVParser(fileReader, CSVFormat.EXCEL);
                csvFileParser.forEach(csvRecord -> {
                    if (csvRecord.getRecordNumber() > 1) {
                        LDAudioclip audioclip = new LDAudioclip();
                        // A clip whose library key is not in the map is still saved, only without
                        // a library id.
                        if (librariesByKey.containsKey(csvRecord.get(1))) {
                            audioclip.setLibraryId(librariesByKey.get(csvRecord.get(1)).getId());
                        }
                        audioclip.setDescription(csvRecord.get(2));
                        audioclip.setLocalFileUri(csvRecord.get(3));
                        // The filename is the last path segment of the stored URI, e.g.
                        // /sounds/a/door.wav gives door.wav.
                        audioclip.setFilename(FilenameUtils.getName(audioclip.getLocalFileUri()));
                        audioclip.setCategory(csvRecord.get(4));
                        audioclip.setSubcategory(csvRecord.get(5));
                        // Columns 6 to 9 must be numbers; a blank or non-numeric cell throws
                        // NumberFormatException, which leaves forEach and ends the import with
                        // earlier rows already saved.
                        audioclip.setBitDepth(Integer.parseInt(csvRecord.get(6)));
                        audioclip.setChannels(Byte.parseByte(csvRecord.get(7)));
                        audioclip.setDuration(Integer.parseInt(csvRecord.get(8)));
                        audioclip.setSampleRate(Integer.parseInt(csvRecord.get(9)));
                        ls.saveAudioclip(audioclip);
                    }
                });
            }

            this.updateProgress(100, 100);

        } catch (Exception ex) {
            // Sets the failed state and the "Failed!" message, then rethrows so the task still
            // reports the exception.
            this.failed();
            throw ex;
        }
        // The returned 1 carries no data beyond marking completion.
        return 1;
    }

    @Override
    protected void succeeded() {
        super.succeeded();
        // Set after super.succeeded() so it replaces the last progress message.
        updateMessage("Import Complete!");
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


}
