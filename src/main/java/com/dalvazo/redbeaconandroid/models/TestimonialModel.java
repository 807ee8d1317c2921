package com.dalvazo.redbeaconandroid.models;

import java.io.Serializable;

/**
 * One testimonial on a pro's profile. Serializable because ProviderModelV2 travels as a
 * Serializable extra.
 */
public class TestimonialModel implements Serializable {
    private static final long serialVersionUID = 1L;

    private String author;
    private String content;

    public String getAuthor() {
        return author;
    }

    public String getContent() {
        return content;
    }
}
