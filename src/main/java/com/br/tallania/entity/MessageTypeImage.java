package com.br.tallania.entity;

/**
 * An image message. url and urlThumb hold a local path, or the storage URLs until the image is
 * downloaded. The state flags are not transient: the chat screen works on clones and needs them.
 */
public class MessageTypeImage extends MessageChat {

    // Variaveis
    private String url;
    private String urlThumb;
    private long size;
    private boolean started;
    private boolean finished;
    private boolean failed;
    /**
     * 0 to 100.
     */
    private long progress;

    // Construtores
    public MessageTypeImage(String message, boolean mine) {
        super(message, mine);
    }

    // Getters e Setters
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
