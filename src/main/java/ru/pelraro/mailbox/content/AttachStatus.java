package ru.pelraro.mailbox.content;

/**
 * How often an attachment was asked for and actually downloaded, counted in its row.
 */
public interface AttachStatus {

    int getTimesRequested();

    void incrementRequested();

    int getTimesDownloaded();

    void incrementDownloaded();

    /**
     * The column of the row id, to find the attachment's row.
     */
    String getIdColumn();
}
