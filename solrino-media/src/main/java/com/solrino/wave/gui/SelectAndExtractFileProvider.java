package com.solrino.wave.gui;

import java.io.File;

/**
 * Service to get details of the extracted and selected wave data.
 */
public interface SelectAndExtractFileProvider {

    /**
     * Is currently able to handle the selection of / extraction of waveforms.
     */
    public boolean isSelectAndExtractEnabled();

    /**
     * Check if a waveform section has been selected.
     *
     * @return true if there is a waveform selection
     */
    public boolean hasWaveformSelection();

    /**
     * Check if a section has been selected and extracted.
     *
     * @return true if a section has been selected and extracted
     */
    public boolean isSelectionExtracted();

    /**
     * Give the audio file generated from the selected section.
     *
     * @return the currently selected and extracted audio file
     */
    public File getSelectionExtractedAudioFile();
}
