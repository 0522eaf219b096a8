/*
 * Spring Data repository for clips keyed by lid. The name-derived finders always filter by
 * sourceId and userId, then narrow further by library, by category, or by category plus
 * subcategory. Two JPQL queries count clips per library and bulk-delete a library's clips.
 */
package com.solrino.desktop.jpa;

import com.solrino.dto.SimpleCountResult;

import java.util.List;

import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.querydsl.QueryDslPredicateExecutor;
import org.springframework.data.repository.CrudRepository;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

@Repository("LDAudioclipRepository")
public interface LDAudioclipRepository extends QueryDslPredicateExecutor<LDAudioclip>, CrudRepository<LDAudioclip, Long> {

	List<LDAudioclip> findAllBySourceIdAndUserId(Integer sourceId, Long userId);

	List<LDAudioclip> findAllBySourceIdAndUserIdAndLibraryId(Integer sourceId, Long userId, Integer libraryId);

	List<LDAudioclip> findAllBySourceIdAndUserIdAndCategoryId(Integer sourceId, Long userId, Integer categoryId);

	List<LDAudioclip> findAllBySourceIdAndUserIdAndCategoryIdAndSubcategoryId(Integer sourceId, Long userId, Integer categoryId, Integer subcategoryId);
	
	/**
	 * Returns one row per distinct libraryId for the given source and user, built through the
	 * SimpleCountResult constructor; clips with a null libraryId form their own group.
	 */
	@Query("SELECT new com.solrino.dto.SimpleCountResult(ac.libraryId, count(*)) " +
		   "FROM LDAudioclip ac WHERE ac.sourceId=?1 AND ac.userId=?2 " +
		   "GROUP BY ac.libraryId")
	List<SimpleCountResult> countByLibraryIds(Integer sourceId, Long userId);
	
	@Modifying
	@Transactional
    @Query("DELETE FROM LDAudioclip ac WHERE ac.libraryId = ?1")
    Integer deleteByLibraryId(Integer libraryId);
}
