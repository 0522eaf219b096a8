/*
 * Describes one column of the audio list (its id, whether it sizes to its content, its position
 * and its width) and supplies the default layout of every column. Unknown JSON properties are
 * ignored when a config is read back, and the copy constructor copies all four fields.
 */
package com.solrino.desktop.models;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;
import java.util.Arrays;
import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
public class AudioListColumnConfig implements Serializable {

	/**
	 * Column ids; each default entry below uses exactly one of these sixteen.
	 */
	public static final String SEL_COL_ID = "sel";
	public static final String ORDER_NUM_COL_ID = "orderNum";
	public static final String OPEN_IN_BROWSER_ACTION_COL_ID = "openInBrowserAction";
	public static final String DELETE_ACTION_COL_ID = "deleteAction";
	public static final String CATEGORY_COL_ID = "category";
	public static final String SUBCATEGORY_COL_ID = "subcategory";
	public static final String LIBRARY_COL_ID = "library";
	public static final String LIBRARY_ICON_COL_ID = "libraryIcon";
	public static final String FILENAME_COL_ID = "filename";
	public static final String LOCAL_FILE_URI_COL_ID = "localFileUri";
	public static final String DESCRIPTION_COL_ID = "description";
	public static final String CHANNELS_COL_ID = "channels";
	public static final String DURATION_COL_ID = "duration";
	public static final String BIT_DEPTH_COL_ID = "bitDepth";
	public static final String SAMPLE_RATE_COL_ID = "sampleRate";
	public static final String UID_COL_ID = "uid";
	
	/**
	 * Built on the first call and then shared: every caller gets the same list and the same column
	 * objects, so setPos or setWidth on an element changes the defaults seen by all callers. The
	 * copy constructor yields an independent copy.
	 */
	private static List<AudioListColumnConfig> audioListColumns;

	public static List<AudioListColumnConfig> getAllColumnDefaults() {

		if(audioListColumns == null) {
			// Arrays.asList gives a fixed-size list, so add and remove throw. Positions run 0 to
			// 15 in list order, and only the category, subcategory, library and library icon
			// columns fit to content.
			audioListColumns = Arrays.asList(
			new AudioListColumnConfig(SEL_COL_ID, false, 0),
			new AudioListColumnConfig(ORDER_NUM_COL_ID, false, 1),
			new AudioListColumnConfig(OPEN_IN_BROWSER_ACTION_COL_ID, false, 2),
			new AudioListColumnConfig(DELETE_ACTION_COL_ID, false, 3),
			new AudioListColumnConfig(CATEGORY_COL_ID, true, 4),
			new AudioListColumnConfig(SUBCATEGORY_COL_ID, true, 5),
			new AudioListColumnConfig(LIBRARY_COL_ID, true, 6),
			new AudioListColumnConfig(LIBRARY_ICON_COL_ID, true, 7),
			new AudioListColumnConfig(DESCRIPTION_COL_ID, false, 8),
			new AudioListColumnConfig(FILENAME_COL_ID, false, 9),
			new AudioListColumnConfig(CHANNELS_COL_ID, false, 10),
			new AudioListColumnConfig(DURATION_COL_ID, false, 11),
			new AudioListColumnConfig(BIT_DEPTH_COL_ID, false, 12),
			new AudioListColumnConfig(SAMPLE_RATE_COL_ID, false, 13),
			new AudioListColumnConfig(LOCAL_FILE_URI_COL_ID, false, 14),
			new AudioListColumnConfig(UID_COL_ID, false, 15)
			);
		}
		return audioListColumns;
	}

	private String id;
	private boolean fitToContent;
	private int pos;
	private double width;
	
	/**
	 * Leaves id null and both pos and width at 0.
	 */
	public AudioListColumnConfig() {
		
	}
	
	public AudioListColumnConfig(AudioListColumnConfig src) {
		this.id = src.id;
		this.fitToContent = src.fitToContent;
		this.pos = src.pos;
		this.width = src.width;
	}
	
	/**
	 * Width stays 0 until setWidth is called.
	 */
	public AudioListColumnConfig(String id, boolean fitToContent, int pos) {
		this.id = id;
		this.fitToContent = fitToContent;
		this.pos = pos;
	}

	public String getId() { return id; }

	public boolean isFitToContent() { return fitToContent; }

	public int getPos() { return pos; }
	public void setPos(int pos) { this.pos = pos; }

	public double getWidth() { return width; }
	public void setWidth(double width) { this.width = width; }
	
	
}
