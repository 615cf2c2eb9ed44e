/*
 * Page element with three values that only Jackson fills, from the "inform_name", "inform_url" and
 * "inform_fileId" keys. No setters exist. The description getter returns the "inform_url" value,
 * and the file id is 0 when that key is absent.
 */
package com.si.dreamland.dataobjects.pageelements;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * element, which contain information
 */
public class PageElementInformatics extends PageElementBase {

    @JsonProperty("inform_name")
    private String mInformationName;
    @JsonProperty("inform_url")
    private String mInformationDescription;
    @JsonProperty("inform_fileId")
    private int mInformationFileId;

    public String getInformationName() {
        return mInformationName;
    }

    public String getInformationDescription() {
        return mInformationDescription;
    }

    public int getInformationFileId() {
        return mInformationFileId;
    }
}
