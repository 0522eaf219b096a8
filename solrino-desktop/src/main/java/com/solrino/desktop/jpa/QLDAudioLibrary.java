/*
 * Querydsl metamodel for LDAudioLibrary that exposes its numeric and name properties as typed
 * paths, so that checked expressions over libraries can be built in queries.
 */
package com.solrino.desktop.jpa;

import com.querydsl.core.types.Path;
import com.querydsl.core.types.PathMetadata;
import com.querydsl.core.types.PathMetadataFactory;
import com.querydsl.core.types.dsl.EntityPathBase;
import com.querydsl.core.types.dsl.NumberPath;
import com.querydsl.core.types.dsl.StringPath;

/**
 * QLDAudioLibrary is a Querydsl query type for LDAudioLibrary
 */
public class QLDAudioLibrary extends EntityPathBase<LDAudioLibrary> {

    private static final long serialVersionUID = -1659088361L;

    /**
     * Shared root instance; its variable name is used as the alias in queries.
     */
    public static final QLDAudioLibrary lDAudioLibrary = new QLDAudioLibrary("lDAudioLibrary");

    public final NumberPath<Integer> lid = createNumber("lid", Integer.class);

    public final StringPath name = createString("name");

    public final NumberPath<Integer> sid = createNumber("sid", Integer.class);

    public final NumberPath<Integer> sourceId = createNumber("sourceId", Integer.class);

    public final NumberPath<Long> userId = createNumber("userId", Long.class);

    /**
     * Creates a root path under its own alias, for when one query needs a second library reference
     * beside the default one.
     */
    public QLDAudioLibrary(String variable) {
        super(LDAudioLibrary.class, PathMetadataFactory.forVariable(variable));
    }

    /**
     * Copies the type and metadata of another path typed to LDAudioLibrary or a subtype.
     */
    public QLDAudioLibrary(Path<? extends LDAudioLibrary> path) {
        super(path.getType(), path.getMetadata());
    }

    public QLDAudioLibrary(PathMetadata metadata) {
        super(LDAudioLibrary.class, metadata);
    }

}
