/*
 * Keeps a database record for each cached sound file, keyed by source id, clip uid (or the clip's
 * numeric id when uid is null) and channel, and answers lookups with a hit or a miss. A lookup
 * first accepts the clip's own local file on channel 0. Otherwise it accepts a stored entry whose
 * quality meets the request and whose file exists and is non-empty, and drops stale entries.
 * Storing runs trimCache first, which evicts the least recently accessed deletable entries until
 * their total size fits the configured limit. Entries with quality 0 are mapped to a real quality
 * on read and write.
 */
package com.solrino.desktop.services;

import com.solrino.constants.SoundFileQuality;
import com.solrino.desktop.SolrinoAppSettings;
import com.solrino.desktop.dto.CacheResponse;
import com.solrino.desktop.jpa.LDAudioclip;
import com.solrino.desktop.jpa.LDCachedMedia;
import com.solrino.desktop.jpa.LDCachedMediaRepository;
import com.solrino.desktop.models.ILibSource;

import java.io.File;

import javax.persistence.EntityManager;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Sort;

public class LocalCacheFileService {
	private static final Logger log = LoggerFactory.getLogger(LocalCacheFileService.class);

	@Autowired
	private LDCachedMediaRepository cachedMediaRepo;

    @Autowired
    private EntityManager entityManager;

    // ----------------------------------------------------------------------------------------------------

	public void deleteCached(ILibSource source, LDAudioclip audioclip, Byte ch) {
		// Removes both the file on disk and its record; nothing happens when no entry matches.
		LDCachedMedia cachedMedia = cachedMediaRepo.findFirstBySourceIdAndUidAndCh(source.getId(), audioclip.getUid() != null ? audioclip.getUid() : Long.toString(audioclip.getId()), ch);
		if (cachedMedia != null) {
		    FileUtils.deleteQuietly(new File(cachedMedia.getFilename()));
		    cachedMediaRepo.delete(cachedMedia);
		}
	}


	// ----------------------------------------------------------------------------------------------------

	/**
	 * Return cached audio file _and_ quality_ if item cached. 
	 */
	public CacheResponse getCachedResponse(ILibSource source, LDAudioclip audioclip, Byte ch, SoundFileQuality requestedQuality) {
		try {
			// A null ch fails on unboxing here, and the catch below turns that into a miss.
			if (ch == 0 && StringUtils.isNotBlank(audioclip.getLocalFileUri())) {
				// use cached media which is not stored in cache dir (and repository)
				File localMedia = new File(audioclip.getLocalFileUri());
				if (localMedia.exists() && localMedia.length() > 0)
					return CacheResponse.hitFor(localMedia, SoundFileQuality.ORIGINAL, audioclip, ch);
			}

			LDCachedMedia cachedMedia = cachedMediaRepo.findFirstBySourceIdAndUidAndCh(source.getId(), audioclip.getUid() != null ? audioclip.getUid() : Long.toString(audioclip.getId()), ch);
			if (cachedMedia != null && cachedMedia.getFilename() != null) {
				// legacy: correct quality
				upgradeLegacyQuality(cachedMedia);

				// An entry of lower quality than requested is left in place and reported as a
				// miss.
				if (cachedMedia.getQuality() >= requestedQuality.getValue()) {
					File localFile = new File(cachedMedia.getFilename());
					if (localFile.exists() && localFile.length() > 0) {
						if (cachedMedia.getFilesize() == 0)
							cachedMedia.setFilesize((int) localFile.length());		// fill in missing size

						// This save also persists any quality upgrade made above; when no save
						// happens, that change is not stored.
						cachedMedia = cachedMediaRepo.save(cachedMedia);
						return CacheResponse.hitFor(localFile, SoundFileQuality.fromValue(cachedMedia.getQuality()), audioclip, ch);
					}

					// The record points at a missing or empty file, so it is dropped and the
					// request falls through to a miss.
					cachedMediaRepo.delete(cachedMedia);
				}
			}

			return CacheResponse.missFor(requestedQuality, audioclip, ch);
		} catch (Exception e) {
			log.error("checking cache resulted error: ", e);
			return CacheResponse.missFor(requestedQuality, audioclip, ch);
		}
	}

	/**
	 * Store cached audio file, creating or updating its cache entry.
	 * 
	 * @param localSoundFile		Audio file
	 */
	public synchronized void storeCachedFile(ILibSource source, LDAudioclip audioclip, Byte ch, File localSoundFile, SoundFileQuality quality) {
		// Trimming runs before this file is recorded, so its size does not count toward the limit
		// in this pass.
		trimCache();

		LDCachedMedia cachedMedia = 
				cachedMediaRepo.findFirstBySourceIdAndUidAndCh(
				        source.getId(),
				        audioclip.getUid() != null ? audioclip.getUid() : Long.toString(audioclip.getId()),
				        ch);

		if (cachedMedia == null) {
			cachedMedia = new LDCachedMedia();
			cachedMedia.setSourceId(source.getId());
			cachedMedia.setUid(audioclip.getUid() != null ? audioclip.getUid() : Long.toString(audioclip.getId()));
			cachedMedia.setCh(ch);
		} else {
			// legacy: correct quality
			upgradeLegacyQuality(cachedMedia);
		}
				
		// track the filename so cached files can be deleted
		cachedMedia.setFilename(localSoundFile.getAbsolutePath());
		cachedMedia.setFilesize((int) localSoundFile.length());

        // Any quality other than ORIGINAL is flagged as a preview, which matches how
        // upgradeLegacyQuality reads the flag back.
        cachedMedia.setPreview(quality != SoundFileQuality.ORIGINAL);
        cachedMedia.setQuality(quality.getValue());

		cachedMediaRepo.save(cachedMedia);
	}


	// ----------------------------------------------------------------------------------------------------


    /**
	 * delete old media files if cache-size exceeds a pre-configured size.
	 * files are deleted oldest-accessed-first.
	 * 
	 * runs every time a new file is added to cache
	 */
	public synchronized void trimCache() {
		long maxCacheSize = SolrinoAppSettings.getInstance().getCacheSizeLimit();
		try {
			// Each pass evicts up to 10 entries, oldest lastAccess first: it deletes their files,
			// then their rows, then rechecks the total. Any exception ends trimming, keeping
			// whatever was evicted so far.
			while (cachedMediaRepo.getTotalDeletableCachedFilesize().longValue() > maxCacheSize) {
				// get next 10 items, oldest last-access-time first
	            Page<LDCachedMedia> page = cachedMediaRepo.findAllDeletableCachedItems(new PageRequest(0, 10, new Sort(Sort.Direction.ASC, "lastAccess")));

	            for (LDCachedMedia cm : page) {
	                File delfile = new File(cm.getFilename());
	                FileUtils.deleteQuietly(delfile);
	            }

	            cachedMediaRepo.delete(page);
	        }

		} catch (Exception e) {
		}

	}

    /**
     * Quality 0 marks entries that have no stored quality, and the preview flag decides between
     * PREVIEW_LOW and ORIGINAL. Only the entity in memory is changed, so callers must save it;
     * neither caller uses the returned flag.
     */
    private boolean upgradeLegacyQuality(LDCachedMedia cachedMedia) {
        if (cachedMedia.getQuality() == 0) {
            if (cachedMedia.isPreview())
                cachedMedia.setQuality(SoundFileQuality.PREVIEW_LOW.getValue());
            else
                cachedMedia.setQuality(SoundFileQuality.ORIGINAL.getValue());
            return true;
        }
        return false;
    }
}
