/*
 * Spring Data repository for LDAudioLibrary rows with Integer keys, giving CRUD, QueryDSL
 * predicate queries and a query derived from the method name that filters by both source and user.
 */
package com.solrino.desktop.jpa;

import java.util.List;

import org.springframework.data.querydsl.QueryDslPredicateExecutor;
import org.springframework.data.repository.CrudRepository;
import org.springframework.stereotype.Repository;

/**
 * The bean name is set explicitly, so lookup or injection by name must use this exact string.
 */
@Repository("LDAudioLibraryRepository")
public interface LDAudioLibraryRepository extends QueryDslPredicateExecutor<LDAudioLibrary>, CrudRepository<LDAudioLibrary, Integer> {

	/**
	 * Returns an empty list when nothing matches.
	 */
	List<LDAudioLibrary> findAllBySourceIdAndUserId(Integer sourceId, Long userId);
}
