/*
 * Querydsl metamodel for LDAudioCategory, where each typed path field stands for an entity
 * property by name. Queries can then refer to these properties through checked Java expressions
 * instead of strings.
 */
package com.solrino.desktop.jpa;

import com.querydsl.core.types.Path;
import com.querydsl.core.types.PathMetadata;
import com.querydsl.core.types.PathMetadataFactory;
import com.querydsl.core.types.dsl.EntityPathBase;
import com.querydsl.core.types.dsl.NumberPath;
import com.querydsl.core.types.dsl.StringPath;

/**
 * QLDAudioCategory is a Querydsl query type for LDAudioCategory
 */
public class QLDAudioCategory extends EntityPathBase<LDAudioCategory> {

    private static final long serialVersionUID = -699122910L;

    /**
     * Default root instance; its variable name lDAudioCategory becomes the alias in generated
     * queries.
     */
    public static final QLDAudioCategory lDAudioCategory = new QLDAudioCategory("lDAudioCategory");

    public final NumberPath<Integer> lid = createNumber("lid", Integer.class);

    public final StringPath name = createString("name");

    public final NumberPath<Integer> parentId = createNumber("parentId", Integer.class);

    public final NumberPath<Integer> sid = createNumber("sid", Integer.class);

    public final NumberPath<Integer> sourceId = createNumber("sourceId", Integer.class);

    public final NumberPath<Long> userId = createNumber("userId", Long.class);

    /**
     * The constructors make a root path from a variable name, copy the type and metadata of an
     * existing path, or attach to given metadata such as a join or property path.
     */
    public QLDAudioCategory(String variable) {
        super(LDAudioCategory.class, PathMetadataFactory.forVariable(variable));
    }

    public QLDAudioCategory(Path<? extends LDAudioCategory> path) {
        super(path.getType(), path.getMetadata());
    }

    public QLDAudioCategory(PathMetadata metadata) {
        super(LDAudioCategory.class, metadata);
    }

}
