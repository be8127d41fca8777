package com.pelnono.chat.app.entity;

/**
 * url is a local path for one's own images and for received ones once downloaded, otherwise the
 * Storage URL. The started, finished, failed and progress fields are transfer state for the row.
 */
public class MessageTypeImage extends MessageChat {

    private String url;
    private String urlThumb;
    private long size;
    private boolean started;
    private boolean finished;
    private boolean failed;
    private long progress;

    public MessageTypeImage(String message, boolean isMine) {
        super(message, isMine);
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getUrlThumb() {
        return urlThumb;
    }

    public void setUrlThumb(String urlThumb) {
        this.urlThumb = urlThumb;
    }

    public long getSize() {
        return size;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public boolean isStarted() {
        return started;
    }

    public void setStarted(boolean started) {
        this.started = started;
    }

    public boolean isFinished() {
        return finished;
    }

    public void setFinished(boolean finished) {
        this.finished = finished;
    }

    public boolean isFailed() {
        return failed;
    }

    public void setFailed(boolean failed) {
        this.failed = failed;
    }

    public long getProgress() {
        return progress;
    }

    public void setProgress(long progress) {
        this.progress = progress;
    }

}
