/*
 * Adds to MessageChat the audio file's url and size, its duration, and the playback and transfer
 * state kept on each message: the playing, started, finished and failed flags, the progress value
 * and the player times.
 */
package com.br.tallania.entity;

/**
 * An audio message. The message text is the duration label; seconds holds the duration in
 * milliseconds. startTime and finalTime are the player position and length, also in milliseconds.
 */
public class MessageTypeAudio extends MessageChat {

    // Variaveis
    private String url;
    private long size;
    /**
     * As an int of milliseconds this holds up to 2,147,483,647, about 24.8 days.
     */
    private int seconds;
    private boolean playing;
    private boolean started;
    private boolean finished;
    private boolean failed;
    private long progress;
    private long startTime;
    /**
     * For example, a startTime of 15000 against a finalTime of 60000 means a quarter of the clip
     * has played.
     */
    private long finalTime;

    // Construtores
    public MessageTypeAudio(String message, boolean mine) {
        // The type is left unset, so getType reports TEXT until setType is called.
        super(message, mine);
    }

    // Getters e Setters
    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public long getSize() {
        return size;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public int getSeconds() {
        return seconds;
    }

    public void setSeconds(int seconds) {
        this.seconds = seconds;
    }

    public boolean isPlaying() {
        return playing;
    }

    public void setPlaying(boolean playing) {
        this.playing = playing;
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

    public long getStartTime() {
        return startTime;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public long getFinalTime() {
        return finalTime;
    }

    public void setFinalTime(long finalTime) {
        this.finalTime = finalTime;
    }
}
