/*
 * Persists audio clips, builds them from web API results and formats their metadata for display.
 * Ids follow the same lid/sid rule as libraries and categories, but lid is a primitive long, so
 * getId never returns null. Duration is in milliseconds and sample rate is in hertz; the
 * formatting getters turn these into seconds, kHz and h:mm:ss.mmm strings. Equality and hashing
 * use the same set of identity and catalog fields, leaving out the audio format fields, both file
 * URIs and orderNum.
 */
package com.solrino.desktop.jpa;

import com.solrino.web.dto.AudioClip;

import java.io.File;
import java.net.URI;
import java.util.LinkedList;
import java.util.List;

import javax.persistence.Access;
import javax.persistence.AccessType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;
import javax.persistence.Transient;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

@Entity
@Table(name = "audio_clips")
@Access(AccessType.FIELD)
public class LDAudioclip {

	/**
	 * lid is a primitive long, so an unsaved clip has lid 0, and that value also enters equals and
	 * hashCode.
	 */
	@Id @GeneratedValue(strategy=GenerationType.IDENTITY)
	@Column(name = "lid")
	private long lid;
	@Column(name = "sid", nullable = true)
	private Long sid;
	@Column(name = "uid", nullable = true)
	private String uid;
	@Column(name = "libraryId", nullable = true)
	private Integer libraryId;
	@Column(name = "categoryId", nullable = true)
	private Integer categoryId;
	@Column(name = "subcategoryId", nullable = true)
	private Integer subcategoryId;
	@Column(name = "category", nullable = true)
	private String category;
	@Column(name = "subcategory", nullable = true)
	private String subcategory;
	@Column(name = "description", nullable = true)
	private String description;
	@Column(name = "duration", nullable = true)
	private Integer duration;
	@Column(name = "channels", nullable = true)
	private Byte channels;
	@Column(name = "bitDepth", nullable = true)
	private Integer bitDepth;
	@Column(name = "sampleRate", nullable = true)
	private Integer sampleRate;
	@Column(name = "localFileUri", nullable = true)
	private String localFileUri;
	@Column(name = "remoteFileUri", nullable = true)
	private String remoteFileUri;
	@Column(name = "filename", nullable = true)
	private String filename;
	@Column(name = "sourceId", nullable = true)
	private Integer sourceId;
	@Column(name = "userId", nullable = true)
	private Long userId;
	
	@Transient
	private transient int orderNum;
	
	@Override
	public String toString() {
		return "AudioClip{" + "uid=" + uid + '}';
	}
	
	/**
	 * Example: sid null or 0 with lid 15 gives 15, while sid 900 gives 900.
	 */
	public long getId() {
		return getSid() == null || getSid() == 0 ? getLid() : getSid();
	}

	public long getLid() {
		return lid;
	}

	public void setLid(long lid) {
		this.lid = lid;
	}

	public Long getSid() {
		return sid;
	}

	public void setSid(Long sid) {
		this.sid = sid;
	}
		
	public String getUid() {
		return uid;
	}

	public void setUid(String uid) {
		this.uid = uid;
	}
		
	public Integer getLibraryId() {
		return libraryId;
	}

	public void setLibraryId(Integer libraryId) {
		this.libraryId = libraryId;
	}

	public Integer getCategoryId() {
		return categoryId;
	}

	public void setCategoryId(Integer categoryId) {
		this.categoryId = categoryId;
	}

	public Integer getSubcategoryId() {
		return subcategoryId;
	}

	public void setSubcategoryId(Integer subcategoryId) {
		this.subcategoryId = subcategoryId;
	}

	public String getCategory() {
		return category;
	}

	public void setCategory(String category) {
		this.category = category;
	}

	public String getSubcategory() {
		return subcategory;
	}

	public void setSubcategory(String subcategory) {
		this.subcategory = subcategory;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public Integer getDuration() {
		return duration;
	}

	public void setDuration(Integer duration) {
		this.duration = duration;
	}

	public Byte getChannels() {
		return channels;
	}

	public void setChannels(Byte channels) {
		this.channels = channels;
	}

	public Integer getBitDepth() {
		return bitDepth;
	}

	public void setBitDepth(Integer bitDepth) {
		this.bitDepth = bitDepth;
	}

	public Integer getSampleRate() {
		return sampleRate;
	}

	public void setSampleRate(Integer sampleRate) {
		this.sampleRate = sampleRate;
	}

	public Integer getSourceId() {
		return sourceId;
	}

	public void setSourceId(Integer sourceId) {
		this.sourceId = sourceId;
	}

	public Long getUserId() {
		return userId;
	}

	public void setUserId(Long userId) {
		this.userId = userId;
	}

	public String getLocalFileUri() {
		return localFileUri;
	}

	public void setLocalFileUri(String localFileUri) {
		this.localFileUri = localFileUri;
	}

	public String getRemoteFileUri() {
		return remoteFileUri;
	}

	public void setRemoteFileUri(String remoteFileUri) {
		this.remoteFileUri = remoteFileUri;
	}

	public String getFilename() {
		return filename;
	}

	public void setFilename(String filename) {
		this.filename = filename;
	}

	/**
	 * Strips any directory part; for example, "sfx/rain/drops.wav" gives "drops.wav".
	 * FilenameUtils handles both / and \ separators and returns null for a null filename.
	 */
	public String getBaseFilename() {
		return FilenameUtils.getName(filename);
	}
	
	/**
	 * Returns a URI only when the stored path names an existing file that is not a directory. A
	 * null path, a missing file or a directory all give null.
	 */
	public URI getLocalFileUriObj() {
		if (localFileUri != null) {
			File file = new File(localFileUri);
			if (file.exists() && !file.isDirectory()) {
				return file.toURI();
			}
		}
		return null;
	}
	
	/**
	 * %.0f rounds the kHz value to a whole number: 44100 Hz becomes 44.1 and then "44", and 48000
	 * gives "48". A null sample rate gives null.
	 */
	public String getSampleRateKhz() {
		if (sampleRate != null) {
			float khz = sampleRate / 1000f;
			String result = String.format("%.0f", khz);
			result = result.replaceAll("\\.?0*$", "");
			return result;
		}
		return null;
	}
		
	/**
	 * Durations under one second keep one decimal, so 400 ms gives "0.4". Longer ones round to
	 * whole seconds, so 2400 ms gives "2". A null duration gives "0.0".
	 */
	public String getDurationSeconds() {
		if (duration == null)
			return "0.0";
		
		double s = (double)duration / 1000;
		if (duration < 1000.0)
			return String.format("%.1f", s);
		return String.format("%.0f", s);
	}
	
	/**
	 * Splits the milliseconds into fields: 3723004 gives 1 h, 2 min, 3 s and 4 ms, formatted as
	 * "1:02:03.004". Hours are not wrapped, so 25 hours prints as 25.
	 */
	public String getDurationFormatted() {
		if (duration != null) {
			int milliseconds = duration % 1000;
			int seconds = (duration / 1000) % 60 ;
			int minutes = ((duration / (1000*60)) % 60);
			int hours = (duration / (1000*60*60));
			return String.format("%d:%02d:%02d.%03d", hours, minutes, seconds, milliseconds);
		}
		return "Unknown";
	}
	
	@Transient
	public int getOrderNum() {
		return orderNum;
	}

	public void setOrderNum(int orderNum) {
		this.orderNum = orderNum;
	}
	
	/**
	 * Uses the same twelve fields as equals, which keeps the two methods consistent; any change to
	 * one list must be mirrored in the other.
	 */
	@Override
	public int hashCode() {
		return new HashCodeBuilder()
				.append(lid)
				.append(sid)
				.append(uid)
				.append(libraryId)
				.append(categoryId)
				.append(subcategoryId)
				.append(category)
				.append(subcategory)
				.append(description)
				.append(filename)
				.append(sourceId)
				.append(userId)
				.build();
	}

	@Override
	public boolean equals(Object obj) {
		if (obj == null) {
			return false;
		}
		if (obj == this) {
			return true;
		}
		// Requires an exact class match, so an instance of a subclass never equals a plain
		// LDAudioclip.
		if (obj.getClass() != getClass()) {
			return false;
		}
		LDAudioclip rhs = (LDAudioclip) obj;
		return new EqualsBuilder()
				.append(lid, rhs.lid)
				.append(sid, rhs.sid)
				.append(uid, rhs.uid)
				.append(libraryId, rhs.libraryId)
				.append(categoryId, rhs.categoryId)
				.append(subcategoryId, rhs.subcategoryId)
				.append(category, rhs.category)
				.append(subcategory, rhs.subcategory)
				.append(description, rhs.description)
				.append(filename, rhs.filename)
				.append(sourceId, rhs.sourceId)
				.append(userId, rhs.userId)
				.isEquals();
	}

	/**
	 * Copies the catalog and audio format fields into fresh, unsaved clips in input order. sid,
	 * lid, sourceId, userId and both URIs stay unset, so getId returns 0 until the clip is saved.
	 */
	public static List<LDAudioclip> mapFromApiDTOs(Iterable<AudioClip> apiAudioClips) {
		List<LDAudioclip> list = new LinkedList<>();
		for (AudioClip apiAudioClip : apiAudioClips) {
			LDAudioclip newLocalClip = new LDAudioclip();
			newLocalClip.setUid(apiAudioClip.getUid());
			newLocalClip.setLibraryId(apiAudioClip.getLibraryId());
			newLocalClip.setCategoryId(apiAudioClip.getCategoryId());
			newLocalClip.setSubcategoryId(apiAudioClip.getSubcategoryId());
			newLocalClip.setCategory(apiAudioClip.getCategory());
			newLocalClip.setSubcategory(apiAudioClip.getSubcategory());
			newLocalClip.setDescription(apiAudioClip.getDescription());
			newLocalClip.setDuration(apiAudioClip.getDuration());
			newLocalClip.setChannels(apiAudioClip.getChannels());
			newLocalClip.setBitDepth(apiAudioClip.getBitDepth());
			newLocalClip.setSampleRate(apiAudioClip.getSampleRate());
			newLocalClip.setFilename(apiAudioClip.getFilename());
			list.add(newLocalClip);
		}
		return list;
	}
}
