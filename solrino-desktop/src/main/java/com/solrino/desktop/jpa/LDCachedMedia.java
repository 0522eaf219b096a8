/*
 * JPA entity for a row of the cached_media table, keyed by a UUID that is generated on first
 * persist when none has been assigned. Lifecycle callbacks stamp lastAccess with the current time
 * on insert and on every update, and the same column serves as the optimistic-lock version.
 */
package com.solrino.desktop.jpa;

import java.sql.Timestamp;
import java.util.Date;
import java.util.UUID;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.PrePersist;
import javax.persistence.PreUpdate;
import javax.persistence.Table;
import javax.persistence.Version;

@Entity
@Table(name = "cached_media")
public class LDCachedMedia {
    @Id
    @Column(name = "id")
    private UUID id;

    @Column(name = "sourceId", nullable = true)
    private int sourceId;

    @Column(name = "uid", nullable = true)
    private String uid;

    /**
     * Defaults to 0; the repository counts rows with a non-zero ch as deletable even when they are
     * not previews.
     */
    @Column(name = "ch", nullable = true)
    private Byte ch = (byte) 0;

    @Column(name = "filename", nullable = true)
    private String filename;

    /**
     * Defaults to true, so a new row counts as deletable cache content unless setPreview(false) is
     * called.
     */
    @Column(name = "preview", nullable = true)
    private Boolean preview = true;

    /**
     * Quality and filesize both default to 0 and are mapped as non-null; filesize is the value
     * that getTotalDeletableCachedFilesize sums.
     */
    @Column(name = "quality", nullable = false)
    private byte quality = 0;

    @Column(name = "filesize", nullable = false)
    private int filesize = 0;

    @Version
    @Column(name = "last_access")
    private Timestamp lastAccess;

    public UUID getId() {
        return id;
    }

    public void setId(UUID id) {
        this.id = id;
    }

    public int getSourceId() {
        return sourceId;
    }

    public void setSourceId(int sourceId) {
        this.sourceId = sourceId;
    }

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public Byte getCh() {
        return ch;
    }

    public void setCh(Byte ch) {
        this.ch = ch;
    }

    public String getFilename() {
        return filename;
    }

    public void setFilename(String filename) {
        this.filename = filename;
    }

    public boolean isPreview() {
        // A missing value counts as a preview
        return preview == null || preview;
    }

    public void setPreview(Boolean preview) {
        this.preview = preview;
    }

    public byte getQuality() {
        return quality;
    }

    public void setQuality(byte quality) {
        this.quality = quality;
    }

    public Timestamp getLastAccess() {
        return lastAccess;
    }

    public void setLastAccess(Timestamp lastAccess) {
        this.lastAccess = lastAccess;
    }

    public int getFilesize() {
        return filesize;
    }

    public void setFilesize(int filesize) {
        this.filesize = filesize;
    }

    @PrePersist
    void onCreate() {
        // Keeps an id the caller already set and fills in a random one only when it is missing.
        if (id == null) {
            setId(UUID.randomUUID());
        }
        setLastAccess(new Timestamp(new Date().getTime()));
    }

    @PreUpdate
    void onUpdate() {
        setLastAccess(new Timestamp(new Date().getTime()));
    }
}
