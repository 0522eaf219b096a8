/*
 * Spring Data repository for categories keyed by lid. Its finder queries are derived from the
 * method names; each filters on sourceId and userId, optionally also on parentId, and returns the
 * matches as a list.
 */
package com.solrino.desktop.jpa;

import java.util.List;

import org.springframework.data.querydsl.QueryDslPredicateExecutor;
import org.springframework.data.repository.CrudRepository;
import org.springframework.stereotype.Repository;

@Repository("LDAudioCategoryRepository")
public interface LDAudioCategoryRepository extends QueryDslPredicateExecutor<LDAudioCategory>, CrudRepository<LDAudioCategory, Integer> {
	List<LDAudioCategory> findAllBySourceIdAndUserId(
			Integer sourceId, Long userId
	);
	List<LDAudioCategory> findAllBySourceIdAndUserIdAndParentId(
			Integer sourceId, Long userId, Integer parentId
	);
}
