package ru.pelraro.mailbox.cmd;

/**
 *
 * Объект, для которого можно узнать и изменить признак непрочитанности письма.
 *
 */
public interface ReadMarkable {

    /**
     * проверка письма на непрочитанность
     * @return true, если письмо не прочитано
     */
    boolean isUnread();

    /**
     * Используется для установки непрочитанности письма
     * @param unread признак того что письмо не прочитано
     */
    void setUnread(boolean unread);

    /**
     * @return Имя поля которое хранит данные по непрочитанности
     */
    String getReadMarkableFieldName();
}
