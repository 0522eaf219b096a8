/*
 * Exports the local library database to a zip file at the chosen path. It writes the app version,
 * a CSV of every library and a CSV of every library's audioclips to temporary files. It then
 * copies each of these into a zip entry named version, libraries.csv or audioclips.csv. Progress
 * runs 0–20 for libraries, 20–90 for clips and 90–100 for zipping. The library list loaded in the
 * first step is kept in a field and drives the clip step. The state hooks are overridden to add a
 * final message after calling their super versions.
 */
package com.solrino.desktop.asynctasks;

import com.solrino.desktop.SolrinoAppSettings;
import com.solrino.desktop.jpa.LDAudioLibrary;
import com.solrino.desktop.jpa.LDAudioclip;
import com.solrino.desktop.models.LibSourceFactory;
import com.solrino.desktop.models.LocalLibSource;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javafx.concurrent.Task;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVPrinter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LocalDbExporterTask extends Task<Object> {

    private static final Logger logger = LoggerFactory.getLogger(LocalDbExporterTask.class);
    private File outputFile;

    /**
     * Set from the library query's callback and read by the clip loop; null until that callback
     * has run with a result.
     */
    private Collection<LDAudioLibrary> libraries;

    public LocalDbExporterTask(File outfile) {
        outputFile = outfile;
    }

    @Override
    protected Object call() throws Exception {
        try {

            Map<String, File> files = new HashMap<>();

            // The factory's source is cast to LocalLibSource, so the factory must return that type
            // for LOCAL.
            final LocalLibSource localSource = (LocalLibSource) LibSourceFactory.createSource(LibSourceFactory.SupportedLibSources.LOCAL);
            File libFile = File.createTempFile("export_", "_library");

            updateProgress(0, 100);

            // Holds only the app version string, with no line break, as the zip's version entry.
            File versionFile = File.createTempFile("export_", "_version");
            FileWriter versionFileWriter = null;
            try {
                versionFileWriter = new FileWriter(versionFile);
                versionFileWriter.write(SolrinoAppSettings.getInstance().getAppVersion());
                versionFileWriter.flush();
                versionFileWriter.close();
            } catch (IOException e) {
                logger.error("Error while flushing/closing fileWriter/version !!!", e);
                throw e;
            }

            files.put("version", versionFile);

            updateMessage("Exporting libraries");

            // Waits for the first emission; an error of the source or of this callback ends the
            // export. This callback is the only place that sets libraries, which the clip loop
            // below iterates.
            localSource.loadLibraries(false)
                    .take(1)
                    .doOnNext(libResult -> {
                        // A null emission writes nothing to the library file.
                        if (libResult == null) {
                            return;
                        }

                        libraries = libResult.getItems();

                        int count = 0;
                        int total = libResult.getItems().size();
                        FileWriter fileWriter = new FileWriter(libFile);
                        // The EXCEL format writes comma-separated records with CRLF line ends and
                        // quotes fields only where needed.
                        CSVPrinter csvPrinter = new CSVPrinter(fileWriter, CSVFormat.EXCEL);
                        try {
                            csvPrinter.printRecord("ID", "LibraryName");
                            List<LDAudioLibrary> items = libResult.getItems();
                            for (Iterator<LDAudioLibrary> iterator = items.iterator(); iterator.hasNext(); ) {
                                LDAudioLibrary audioLibrary = iterator.next();
                                csvPrinter.printRecord(audioLibrary.getId(), audioLibrary.getName());
                                ++count;
                                // Scales progress to the 0–20 band; the second of four libraries
                                // gives 20 * 2 / 4 = 10.
                                updateProgress((double) 20 * count / total, 100);
                            }

                        } catch (IOException e) {
                            logger.error("Error in CsvFileWriter while writing Audio Libraries!!!", e);
                            throw e;

                        } finally {
                            try {
                                fileWriter.flush();
                                fileWriter.close();
                                csvPrinter.close();

                            } catch (IOException e) {
                                logger.error("Error while flushing/closing fileWriter/csvPrinter !!!", e);
                                throw e;
                            }
                        }
                    }).blockingFirst();
            files.put("libraries.csv", libFile);

            updateMessage("Exporting audioclips");
            // Sets progress to 20 even if the library loop ended lower, as it does when there are
            // no libraries.
            updateProgress(20, 100);

            File clipFile = File.createTempFile("export_", "_audioclips");
            // One writer and one printer serve all libraries, so the clip file is a single header
            // followed by every library's rows in library order.
            FileWriter fileWriter = new FileWriter(clipFile);
            CSVPrinter csvPrinter = new CSVPrinter(fileWriter, CSVFormat.EXCEL);
            try {
                csvPrinter.printRecord("ID", "LibraryID", "Description", "FileLocation", "Category", "Subcategory", "BitDepth", "Channels", "Duration", "SampleRate");
                for (Iterator<LDAudioLibrary> iterator = libraries.iterator(); iterator.hasNext();) {
                    LDAudioLibrary audioLibrary = iterator.next();


                    // Each library's clips are written through the same csvPrinter, one row per
                    // clip; an error of the query or of a row ends the export.
                    localSource.getLibraryAudioclips(audioLibrary)
                            .doOnSuccess(results -> {
                                int clipCount = 0;
                                // The denominator is the reported total item count, not the size
                                // of the returned list.
                                long clipTotal = results.getTotalItems();

                                // A library with no clips adds no rows and leaves progress where
                                // it was.
                                if (clipTotal <= 0) {
                                    return;
                                }

                                for (Iterator<LDAudioclip> clipIterator = results.getItems().iterator(); clipIterator.hasNext();) {
                                    LDAudioclip audioclip = clipIterator.next();

                                    csvPrinter.printRecord(audioclip.getId(),
                                            audioclip.getLibraryId(),
                                            audioclip.getDescription(),
                                            audioclip.getLocalFileUri(),
                                            audioclip.getCategory(),
                                            audioclip.getSubcategory(),
                                            audioclip.getBitDepth(),
                                            audioclip.getChannels(),
                                            audioclip.getDuration(),
                                            audioclip.getSampleRate());

                                    clipCount++;
                                    // clipCount restarts per library, so each library sweeps 20–90
                                    // again. Clip 3 of 10 gives 20 + 21 = 41.
                                    updateProgress(20 + (double)70 * clipCount / clipTotal, 100);
                                }
                            }).blockingGet();
                }

            } catch (IOException e) {
                logger.error("Error in CsvFileWriter while writing Audioclips !!!", e);
                throw e;

            } finally {
                try {
                    fileWriter.flush();
                    fileWriter.close();
                    csvPrinter.close();

                } catch (IOException e) {
                    logger.error("Error while flushing/closing fileWriter/csvPrinter !!!", e);
                    throw e;
                }
            }
            files.put("audioclips.csv", clipFile);

            updateMessage("Saving export file");
            updateProgress(90, 100);
            FileOutputStream fos = new FileOutputStream(outputFile);
            ZipOutputStream zos = new ZipOutputStream(fos);
            // Entries follow HashMap key order, not the order in which the files were added.
            for (String fileName: files.keySet()) {
                try (FileInputStream fis = new FileInputStream(files.get(fileName))) {
                    ZipEntry zipEntry = new ZipEntry(fileName);
                    zos.putNextEntry(zipEntry);

                    byte[] bytes = new byte[1024];
                    int length;
                    // read returns -1 at end of stream; each chunk of up to 1024 bytes is copied
                    // as it is read.
                    while((length = fis.read(bytes)) >= 0) {
                        zos.write(bytes, 0, length);
                    }
                }
            }
            // Closing the zip stream writes the archive's central directory, and without it the
            // archive cannot be read.
            zos.close();
            fos.close();

            updateProgress(100, 100);

        } catch (IOException e) {
            // Sets the failure message before rethrowing; the framework then marks the task failed
            // and calls failed again.
            failed();
            throw e;
        }
        // Called here for the message; the framework calls succeeded again once call returns and
        // the state becomes SUCCEEDED.
        succeeded();

        // Constant result; the export itself is the zip file.
        return 1;
    }

    @Override
    protected void succeeded() {
        super.succeeded();
        updateMessage("Export Complete!");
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
