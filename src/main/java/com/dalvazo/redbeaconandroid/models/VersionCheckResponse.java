package com.dalvazo.redbeaconandroid.models;

import com.dalvazo.base.model.NetworkResponseModel;

/**
 * Response model for the version check
 */
public class VersionCheckResponse extends NetworkResponseModel
{

    /**
     * Whether or not the current version on the client is outdated
     */
    private boolean outdated;

    /**
     * Stays false unless the response sets outdated, because false is the boolean default.
     */
    public boolean isOutdated()
    {
        return outdated;
    }
}
