/*
 * Persists audio libraries and builds them from web API results. Each library has a generated lid
 * and a server sid, and getId prefers a non-zero sid. The clip count is kept only in memory: null
 * means unknown and reads as 0. NULL_LIBRARY has both ids null and is labelled ALL LIBRARIES.
 */
package com.solrino.desktop.jpa;

import com.solrino.web.dto.AudioLibrary;

import java.util.LinkedList;
import java.util.List;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;
import javax.persistence.Transient;

@Entity
@Table(name = "audio_libraries")
public class LDAudioLibrary  implements Cloneable {

	public static final LDAudioLibrary NULL_LIBRARY;
	static {
		NULL_LIBRARY = new LDAudioLibrary("ALL LIBRARIES");
		NULL_LIBRARY.setSid(null);
		NULL_LIBRARY.setLid(null);
	}
	
	@Id @GeneratedValue(strategy=GenerationType.IDENTITY)
	@Column(name = "lid")
	private Integer lid;
	@Column(name = "sid", nullable = true)
	private Integer sid;
	@Column(name = "name", nullable = true)
	private String name;
	/**
	 * This field is a primitive, so an unset row reads 0 rather than null; the same holds for
	 * userId.
	 */
	@Column(name = "sourceId", nullable = true)
	private int sourceId;
	@Column(name = "userId", nullable = true)
	private long userId;
	@Transient
	private Integer audioclipCount = null;
	
	public LDAudioLibrary() { }
	
	public LDAudioLibrary(String name) {
		this.name = name;
	}
	
	@Override
	public String toString() { return getName(); }
	
	/**
	 * Field values are copied shallowly, so the clone shares the name string and the boxed ids.
	 */
	@Override
	public Object clone() throws CloneNotSupportedException {
		LDAudioLibrary newLibrary = (LDAudioLibrary)super.clone();
		if (newLibrary == null)
			newLibrary = new LDAudioLibrary();
		newLibrary.lid = this.lid;
		newLibrary.sid = this.sid;
		newLibrary.name = this.name;
		newLibrary.sourceId = this.sourceId;
		newLibrary.userId = this.userId;
		newLibrary.audioclipCount = this.audioclipCount;
		return newLibrary;
	}

	/**
	 * Example: sid null with lid 7 gives 7, while sid 4 gives 4 whatever the lid is.
	 */
	public Integer getId() {
		return getSid() == null || getSid() == 0 ? getLid() : getSid();
	}

	public Integer getLid() {
		return lid;
	}

	public void setLid(Integer lid) {
		this.lid = lid;
	}

	public Integer getSid() {
		return sid;
	}

	public void setSid(Integer sid) {
		this.sid = sid;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public int getSourceId() {
		return sourceId;
	}

	public void setSourceId(int sourceId) {
		this.sourceId = sourceId;
	}

	public long getUserId() {
		return userId;
	}

	public void setUserId(long userId) {
		this.userId = userId;
	}

	/**
	 * Example: a library mapped from an API item with no count returns 0 here.
	 */
	public int getAudioclipCount() {
		return audioclipCount == null ? 0 : audioclipCount;
	}

	public void setAudioclipCount(int audioclipCount) {
		this.audioclipCount = audioclipCount;
	}

	/**
	 * Builds fresh, unsaved libraries in input order. Only sid, name and, when the API supplies
	 * it, the clip count are set; lid stays null, and sourceId and userId stay 0.
	 */
	public static List<LDAudioLibrary> mapFromApiDTOs(Iterable<AudioLibrary> apiLibraries) {
		List<LDAudioLibrary> list = new LinkedList<>();
		for (AudioLibrary apiLibrary : apiLibraries) {
			LDAudioLibrary newLocalLibrary = new LDAudioLibrary();
			newLocalLibrary.setSid(apiLibrary.getId());
			newLocalLibrary.setName(apiLibrary.getName());
			if (apiLibrary.getAudioclipCount() != null)
				newLocalLibrary.setAudioclipCount(apiLibrary.getAudioclipCount());
			list.add(newLocalLibrary);
		}
		return list;
	}
}
