/*
 * Read-only holder of two response fields, a readiness flag and a URL; no code here assigns either
 * field.
 */
package com.dalvazo.redbeaconandroid.models;

import com.dalvazo.base.model.NetworkResponseModel;

/**
 * Model for the app block response
 */
public class ResponseAppBlock extends NetworkResponseModel
{

    private boolean ready;

    private String url;

    public boolean isNewMobileWebReady() {return ready;}

    public String getNewMobileWebUrl() {return url;}
}
