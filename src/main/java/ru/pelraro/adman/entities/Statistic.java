package ru.pelraro.adman.entities;

/**
 * A statistic link (show, click, playback) waiting in the local database to be requested: when it
 * was made and how many requests of it have failed.
 */
public class Statistic {
    private int id;
    private final String url;
    private final long timeStamp;
    private int tryTime;

    /**
     * A new statistic, made now and not tried yet; its id is given when it is stored.
     */
    public Statistic(String url) {
        this(0, url, System.currentTimeMillis(), 0);
    }

    public Statistic(int id, String url, long timeStamp, int tryTime) {
        this.id = id;
        this.url = url;
        this.timeStamp = timeStamp;
        this.tryTime = tryTime;
    }

    public int getId() {
        return id;
    }

    public String getUrl() {
        return url;
    }

    /**
     * @return when the statistic was made, in milliseconds.
     */
    public long getTimeStamp() {
        return timeStamp;
    }

    public long getCreatedTime() {
        return timeStamp;
    }

    /**
     * @return how many requests of the link have failed.
     */
    public int getTryTime() {
        return tryTime;
    }

    public int getAttemptCount() {
        return tryTime;
    }

    public void incrementAttemptCount() {
        tryTime++;
    }
}
