package ru.pelraro.util;

/**
 * The application's mail helper service, registered in the Locator by MailUtilSetup.
 */
public interface MailUtil {
}
