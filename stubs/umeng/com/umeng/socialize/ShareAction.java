/*
 * Stand-in for the Umeng share SDK's com.umeng.socialize.ShareAction (the SDK is not served).
 * This is a stand-in: share() sends an ACTION_SEND text intent with the title, description, text
 * and link to the platform's app and reports onResult, or onError when that app is not installed.
 */
package com.umeng.socialize;

import android.app.Activity;
import android.content.Intent;

import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.media.UMWeb;

/**
 * Builds a share through chained setters, then share() sends the title, description, text and link
 * as one plain-text ACTION_SEND intent aimed at the platform's app package.
 */
public class ShareAction {
    private final Activity activity;
    private SHARE_MEDIA platform;
    private UMWeb web;
    private String text;
    private UMShareListener listener;

    public ShareAction(Activity activity) {
        this.activity = activity;
    }

    public ShareAction setPlatform(SHARE_MEDIA platform) {
        this.platform = platform;
        return this;
    }

    public ShareAction withMedia(UMWeb web) {
        this.web = web;
        return this;
    }

    public ShareAction withText(String text) {
        this.text = text;
        return this;
    }

    public ShareAction setCallback(UMShareListener listener) {
        this.listener = listener;
        return this;
    }

    /**
     * onResult fires as soon as the intent starts, and onCancel is never called, unlike the Umeng
     * SDK, which reports the outcome after the platform app returns.
     */
    public void share() {
        if (listener != null) {
            listener.onStart(platform);
        }
        StringBuilder body = new StringBuilder();
        String title = null;
        if (web != null) {
            title = web.getTitle();
            append(body, title);
            append(body, web.getDescription());
        }
        append(body, text);
        if (web != null) {
            append(body, web.getUrl());
        }

        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        if (title != null) {
            intent.putExtra(Intent.EXTRA_SUBJECT, title);
        }
        intent.putExtra(Intent.EXTRA_TEXT, body.toString());
        intent.setPackage(platform.getPackageName());

        if (intent.resolveActivity(activity.getPackageManager()) != null) {
            activity.startActivity(intent);
            if (listener != null) {
                listener.onResult(platform);
            }
        } else if (listener != null) {
            listener.onError(platform,
                    new IllegalStateException(platform.getPackageName() + " is not installed"));
        }
    }

    private static void append(StringBuilder body, String part) {
        if (part == null || part.isEmpty()) {
            return;
        }
        if (body.length() > 0) {
            body.append('\n');
        }
        body.append(part);
    }
}
