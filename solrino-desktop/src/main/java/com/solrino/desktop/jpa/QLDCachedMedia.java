/*
 * Querydsl metamodel for LDCachedMedia, and its path types follow the entity's Java types. Byte
 * and Integer fields become number paths, the UUID key a comparable path, the Timestamp a
 * date-time path and the Boolean flag a boolean path.
 */
package com.solrino.desktop.jpa;

import com.querydsl.core.types.Path;
import com.querydsl.core.types.PathMetadata;
import com.querydsl.core.types.PathMetadataFactory;
import com.querydsl.core.types.dsl.BooleanPath;
import com.querydsl.core.types.dsl.ComparablePath;
import com.querydsl.core.types.dsl.DateTimePath;
import com.querydsl.core.types.dsl.EntityPathBase;
import com.querydsl.core.types.dsl.NumberPath;
import com.querydsl.core.types.dsl.StringPath;

import java.sql.Timestamp;
import java.util.UUID;

/**
 * QLDCachedMedia is a Querydsl query type for LDCachedMedia
 */
public class QLDCachedMedia extends EntityPathBase<LDCachedMedia> {

    private static final long serialVersionUID = 2109180816L;

    /**
     * Default root path; its variable name is the alias in generated queries.
     */
    public static final QLDCachedMedia lDCachedMedia = new QLDCachedMedia("lDCachedMedia");

    public final NumberPath<Byte> ch = createNumber("ch", Byte.class);

    public final StringPath filename = createString("filename");

    public final NumberPath<Integer> filesize = createNumber("filesize", Integer.class);

    /**
     * The UUID key gets a comparable path, which supports equality and ordering but no arithmetic.
     */
    public final ComparablePath<UUID> id = createComparable("id", UUID.class);

    /**
     * Date-time path over the Timestamp lastAccess, which gives before and after comparisons in
     * queries.
     */
    public final DateTimePath<Timestamp> lastAccess = createDateTime("lastAccess", Timestamp.class);

    public final BooleanPath preview = createBoolean("preview");

    public final NumberPath<Byte> quality = createNumber("quality", Byte.class);

    public final NumberPath<Integer> sourceId = createNumber("sourceId", Integer.class);

    public final StringPath uid = createString("uid");

    /**
     * Root path constructor for an alias other than the default instance's.
     */
    public QLDCachedMedia(String variable) {
        super(LDCachedMedia.class, PathMetadataFactory.forVariable(variable));
    }

    public QLDCachedMedia(Path<? extends LDCachedMedia> path) {
        super(path.getType(), path.getMetadata());
    }

    public QLDCachedMedia(PathMetadata metadata) {
        super(LDCachedMedia.class, metadata);
    }

}
