/*
 * Querydsl query type for the LDAudioclip entity. Each public path field stands for one entity
 * property, so queries can filter and sort on clip attributes such as duration, sample rate or
 * category with typed expressions. The static lDAudioclip instance is the default root variable.
 * The three constructors build the same paths over a named variable, an existing path or given
 * metadata.
 */
package com.solrino.desktop.jpa;

import com.querydsl.core.types.Path;
import com.querydsl.core.types.PathMetadata;
import com.querydsl.core.types.PathMetadataFactory;
import com.querydsl.core.types.dsl.EntityPathBase;
import com.querydsl.core.types.dsl.NumberPath;
import com.querydsl.core.types.dsl.StringPath;

/**
 * QLDAudioclip is a Querydsl query type for LDAudioclip (the transient orderNum has no path).
 */
public class QLDAudioclip extends EntityPathBase<LDAudioclip> {

    private static final long serialVersionUID = 1431962551L;

    /**
     * Shared root with the variable name "lDAudioclip". A query that needs the entity twice must
     * create a second instance under another name, or both sides share one alias.
     */
    public static final QLDAudioclip lDAudioclip = new QLDAudioclip("lDAudioclip");

    public final NumberPath<Integer> bitDepth = createNumber("bitDepth", Integer.class);

    public final StringPath category = createString("category");

    public final NumberPath<Integer> categoryId = createNumber("categoryId", Integer.class);

    /**
     * A Byte path, so comparisons on it take Byte values.
     */
    public final NumberPath<Byte> channels = createNumber("channels", Byte.class);

    public final StringPath description = createString("description");

    public final NumberPath<Integer> duration = createNumber("duration", Integer.class);

    public final StringPath filename = createString("filename");

    public final NumberPath<Integer> libraryId = createNumber("libraryId", Integer.class);

    public final NumberPath<Long> lid = createNumber("lid", Long.class);

    public final StringPath localFileUri = createString("localFileUri");

    public final StringPath remoteFileUri = createString("remoteFileUri");

    public final NumberPath<Integer> sampleRate = createNumber("sampleRate", Integer.class);

    public final NumberPath<Long> sid = createNumber("sid", Long.class);

    public final NumberPath<Integer> sourceId = createNumber("sourceId", Integer.class);

    public final StringPath subcategory = createString("subcategory");

    public final NumberPath<Integer> subcategoryId = createNumber("subcategoryId", Integer.class);

    public final StringPath uid = createString("uid");

    public final NumberPath<Long> userId = createNumber("userId", Long.class);

    public QLDAudioclip(String variable) {
        super(LDAudioclip.class, PathMetadataFactory.forVariable(variable));
    }

    /**
     * Takes type and metadata from the given path, so the new instance stands for the same
     * expression.
     */
    public QLDAudioclip(Path<? extends LDAudioclip> path) {
        super(path.getType(), path.getMetadata());
    }

    /**
     * The type is fixed to LDAudioclip, and only the metadata varies.
     */
    public QLDAudioclip(PathMetadata metadata) {
        super(LDAudioclip.class, metadata);
    }

}
