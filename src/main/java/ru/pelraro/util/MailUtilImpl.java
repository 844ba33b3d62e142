package ru.pelraro.util;

/**
 * The mail helper service of the application (see {@link MailUtil}).
 */
public class MailUtilImpl implements MailUtil {
}
