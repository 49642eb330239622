/*
 * Holds the app availability answer from the web service. Jackson binds it to the JSON keys state,
 * title, caption, webPage and storeLink through the annotations on both the fields and the
 * accessors. RedirectTimeBomb reads state to choose a status and stores the other four strings for
 * its dialog.
 */
package com.fenvelin.libs.timebomb;

import com.fasterxml.jackson.annotation.JsonProperty;

public class AppAvailabilityResponse {

    /**
     * RedirectTimeBomb accepts "none", "optional" or "mandatory" here and treats any other value
     * as an error.
     */
    @JsonProperty("state")
    private String mState;

    @JsonProperty("title")
    private String mTitle;

    @JsonProperty("caption")
    private String mCaption;

    @JsonProperty("webPage")
    private String mWebPage;

    @JsonProperty("storeLink")
    private String mStoreLink;

    // Getters & Setters
    @JsonProperty("state")
    public String getState() {
        return mState;
    }

    @JsonProperty("state")
    public void setState(String state) {
        this.mState = state;
    }

    @JsonProperty("title")
    public String getTitle() {
        return mTitle;
    }

    @JsonProperty("title")
    public void setTitle(String title) {
        this.mTitle = title;
    }

    @JsonProperty("caption")
    public String getCaption() {
        return mCaption;
    }

    @JsonProperty("caption")
    public void setCaption(String caption) {
        this.mCaption = caption;
    }

    @JsonProperty("webPage")
    public String getWebPage() {
        return mWebPage;
    }

    @JsonProperty("webPage")
    public void setWebPage(String webPage) {
        this.mWebPage = webPage;
    }

    @JsonProperty("storeLink")
    public String getStoreLink() {
        return mStoreLink;
    }

    @JsonProperty("storeLink")
    public void setStoreLink(String storeLink) {
        this.mStoreLink = storeLink;
    }
}
