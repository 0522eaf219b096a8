/*
 * Spring Data repository for cached media rows keyed by UUID, with paging and with queries over
 * the deletable rows, meaning those with preview true or a non-zero ch.
 */
package com.solrino.desktop.jpa;

import java.util.UUID;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.CrudRepository;
import org.springframework.stereotype.Repository;

@Repository
public interface LDCachedMediaRepository extends CrudRepository<LDCachedMedia, UUID> {

    LDCachedMedia findFirstBySourceIdAndUidAndCh(int sourceId, String uid, Byte ch);
    Page<LDCachedMedia> findAll(Pageable pageable);
    @Query("SELECT t FROM LDCachedMedia t WHERE preview=true OR ch<>0")
    Page<LDCachedMedia> findAllDeletableCachedItems(Pageable pageable);
    /**
     * SUM over no matching rows yields null, so callers get null rather than 0 when nothing is
     * deletable.
     */
    @Query("SELECT SUM(filesize) FROM LDCachedMedia WHERE preview=true OR ch<>0")
    Long getTotalDeletableCachedFilesize();
}
