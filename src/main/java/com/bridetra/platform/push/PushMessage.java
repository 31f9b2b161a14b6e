/*
 * Holds one push message's title, text and image url, all fixed at construction; ImageLoaderTest
 * also passes a null image url.
 */
package com.bridetra.platform.push;

/**
 * 推送消息：标题、内容和图片地址
 */
public class PushMessage {
    private final String title;
    private final String text;
    private final String imageUrl;

    public PushMessage(String title, String text, String imageUrl) {
        this.title = title;
        this.text = text;
        this.imageUrl = imageUrl;
    }

    public String getTitle() {
        return title;
    }

    public String getText() {
        return text;
    }

    public String getImageUrl() {
        return imageUrl;
    }
}
