/*
 * Persists audio categories and converts them to and from the web API form. Each row has a
 * generated local id (lid) and a server id (sid), and getId prefers sid when it is set and
 * non-zero. Two shared instances mark special choices: NULL_CATEGORY has both ids null and
 * NO_CATEGORY has both ids 0. Mapping keeps NO_CATEGORY as the same instance in both directions.
 * The leaf flag is worked out from the API's subcategory count and is never stored.
 */
package com.solrino.desktop.jpa;

import com.solrino.web.dto.AudioCategory;

import java.util.Collection;
import java.util.LinkedList;
import java.util.Objects;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;
import javax.validation.constraints.NotNull;

@Entity
@Table(name = "audio_categories")
public class LDAudioCategory implements Cloneable, Comparable<LDAudioCategory> {

	/**
	 * Both ids are null, so getId returns null for this instance.
	 */
	public static final LDAudioCategory NULL_CATEGORY;
	static {
		NULL_CATEGORY = new LDAudioCategory("ALL CATEGORIES");
		NULL_CATEGORY.setSid(null);
		NULL_CATEGORY.setLid(null);
	}
	
	/**
	 * Both ids are 0, so getId falls back to lid and returns 0.
	 */
	public static final LDAudioCategory NO_CATEGORY;
	static {
		NO_CATEGORY = new LDAudioCategory("NOT CATEGORIZED");
		NO_CATEGORY.setSid(0);
		NO_CATEGORY.setLid(0);
	}
	
	@Id @GeneratedValue(strategy=GenerationType.IDENTITY)
	@Column(name = "lid")
	private Integer lid;
	@Column(name = "sid", nullable = true)
	private Integer sid;
	@Column(name = "name", nullable = true)
	private String name;
	@Column(name = "parentId", nullable = true)
	private Integer parentId;
	@Column(name = "sourceId", nullable = true)
	@NotNull
	private Integer sourceId;
	@Column(name = "userId", nullable = true)
	@NotNull
	private Long userId;

	/**
	 * This field is Java transient, so JPA does not store it; its value is only known after
	 * mapFromApiDTO sets it.
	 */
	private transient boolean isLeaf = false;
	
	public enum ChildItemsLoadStatus {
		NotLoaded, Loading, Loaded
	}

	public LDAudioCategory() {
	}

	public LDAudioCategory(String name) {
		this();
		this.name = name;
	}

	/**
	 * Orders by name. A null argument sorts first, and null names sort after named ones; for
	 * example, a null name compared with "Ambience" gives 1.
	 */
	@Override
	public int compareTo(LDAudioCategory o) {
		if (o == null)
			return 1;
		if (name == null) {
			return o.getName() == null ? 0 : 1;
		}
		return o.getName() == null ? -1 : name.compareTo(o.getName());
	}

	@Override
	public int hashCode() {
		int hash = 7;
		hash = 83 * hash + Objects.hashCode(this.name);
		return hash;
	}

	@Override
	public String toString() {
		return name;
	}

	/**
	 * Copies the six stored fields into a fresh instance; isLeaf keeps its default of false in the
	 * copy.
	 */
	@Override
	public Object clone() throws CloneNotSupportedException {
		super.clone();
		LDAudioCategory newInstance = new LDAudioCategory();
		newInstance.lid = this.lid;
		newInstance.sid = this.sid;
		newInstance.name = this.name;
		newInstance.parentId = this.parentId;
		newInstance.sourceId = this.sourceId;
		newInstance.userId = this.userId;
		return newInstance;
	}

	/**
	 * Example: sid 12 with lid 3 gives 12, while sid 0 or null with lid 3 gives 3.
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

	public Integer getParentId() {
		return parentId;
	}

	public void setParentId(Integer parentId) {
		this.parentId = parentId;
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

	public boolean isLeaf() {
		return isLeaf;
	}

	public void setIsLeaf(boolean isLeaf) {
		this.isLeaf = isLeaf;
	}

	public static Collection<LDAudioCategory> mapFromApiDTOs(Iterable<AudioCategory> apiCategories) {
		Collection<LDAudioCategory> list = new LinkedList<>();
		for (AudioCategory apiCategory : apiCategories) {
			list.add(mapFromApiDTO(apiCategory));
		}
		return list;
	}

	/**
	 * When the API id matches, this returns the shared NO_CATEGORY instance rather than a copy.
	 * Otherwise it sets sid from the API id and leaves lid, sourceId and userId null. isLeaf is
	 * true only when the subcategory count is present and equal to 0, so a null count reads as not
	 * a leaf.
	 */
	public static LDAudioCategory mapFromApiDTO(AudioCategory category) {
		LDAudioCategory result = new LDAudioCategory();
		if (Objects.equals(category.getId(), AudioCategory.NO_CATEGORY.getId()))
			return NO_CATEGORY;
		result.setSid(category.getId());
		result.setParentId(category.getParentId());
		result.setName(category.getName());
		result.setIsLeaf(category.getSubcategoryCount() != null && category.getSubcategoryCount() == 0);
		return result;
	}
	
	/**
	 * equals is not overridden, so this check matches only the NO_CATEGORY instance itself, which
	 * is the one mapFromApiDTO hands out.
	 */
	public static AudioCategory mapToApiDTO(LDAudioCategory category) {
		if (Objects.equals(category, NO_CATEGORY))
			return AudioCategory.NO_CATEGORY;
		AudioCategory result = new AudioCategory();
		result.setId(category.getSid());
		result.setName(category.getName());
		result.setParentId(category.getParentId());
		return result;
	}
}
