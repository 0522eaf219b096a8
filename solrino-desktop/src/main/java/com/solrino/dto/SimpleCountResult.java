package com.solrino.dto;

import java.io.Serializable;

/**
 * An id with a row count, built by the JPQL constructor expression in LDAudioclipRepository.countByLibraryIds
 * (Hibernate needs exactly the constructor (Integer, Long)).
 */
public class SimpleCountResult implements Serializable {

    private static final long serialVersionUID = 1L;

    private final Integer id;
    private final Long count;

    public SimpleCountResult(Integer id, Long count) {
        this.id = id;
        this.count = count;
    }

    public Integer getId() {
        return id;
    }

    public Long getCount() {
        return count;
    }
}
