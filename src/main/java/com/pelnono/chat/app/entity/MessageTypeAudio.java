/*
 * Extends the chat line with an audio clip's source, size, transfer flags and playback position.
 * Nothing here keeps started, finished, failed and playing consistent with one another: the caller
 * sets each one separately.
 */
package com.pelnono.chat.app.entity;

/**
 * seconds holds the length in milliseconds, as MediaPlayer gives it. startTime and finalTime are
 * the play position and length while the row plays.
 */
public class MessageTypeAudio extends MessageChat {

    private String url;
    /**
     * An int, while startTime and finalTime are doubles, so copying a value between them needs a
     * cast in one direction.
     */
    private int seconds;
    private long size;
    private boolean started;
    private boolean finished;
    private boolean failed;
    private boolean playing;
    private double startTime;
    private double finalTime;
    /**
     * Write-only: there is no getter, so this value can be set but not read back through this
     * class.
     */
    private int progress;

    /**
     * As in the parent, only the text and side are fixed here; url, length and size stay null or
     * zero until their setters run.
     */
    public MessageTypeAudio(String message, boolean isMine) {
        super(message, isMine);
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public int getSeconds() {
        return seconds;
    }

    public void setSeconds(int seconds) {
        this.seconds = seconds;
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

    public boolean isPlaying() {
        return playing;
    }

    public void setPlaying(boolean playing) {
        this.playing = playing;
    }

    public double getStartTime() {
        return startTime;
    }

    public void setStartTime(double startTime) {
        this.startTime = startTime;
    }

    public double getFinalTime() {
        return finalTime;
    }

    public void setFinalTime(double finalTime) {
        this.finalTime = finalTime;
    }

    public void setProgress(int progress) {
        this.progress = progress;
    }

}
