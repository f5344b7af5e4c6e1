/*
 * Stand-in for the Umeng share SDK's com.umeng.socialize.media.UMWeb (the SDK is not served).
 * This is a stand-in: a link with a title and a description, read by ShareAction.
 */
package com.umeng.socialize.media;

public class UMWeb {
    private final String url;
    private String title;
    private String description;

    public UMWeb(String url) {
        this.url = url;
    }

    public String getUrl() {
        return url;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }
}
