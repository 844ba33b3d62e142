package ru.pelraro.util.push;

import java.sql.SQLException;

/**
 * Removes stored new-mail pushes and brings the notification bar in line.
 */
public interface NotificationCleaner {
    void clear() throws SQLException, InterruptedException;
}
