/*
 * Immutable event naming the image file that finished uploading or downloading.
 */
package com.lormevio.accounting.event;

/**
 * 图片已上传/下载
 */
public class ImageChangeEvent {
    public final String fileName;

    public ImageChangeEvent(String fileName) {
        this.fileName = fileName;
    }
}
