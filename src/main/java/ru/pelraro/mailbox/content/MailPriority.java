package ru.pelraro.mailbox.content;

import gmail.google.mail.app.R;

/**
 * The importance of a message or thread; only a high or low priority shows an icon in the lists.
 */
public enum MailPriority {
    HIGH(true, R.drawable.ic_priority_high),
    NORMAL(false, 0),
    LOW(true, R.drawable.ic_priority_low);

    private final boolean mIconVisible;
    private final int mIconImageResId;

    MailPriority(boolean iconVisible, int iconImageResId) {
        mIconVisible = iconVisible;
        mIconImageResId = iconImageResId;
    }

    public boolean isIconVisible() {
        return mIconVisible;
    }

    public int getIconImageResId() {
        return mIconImageResId;
    }

    /**
     * Turns a priority number of the server or a mail header into a priority.
     */
    public interface MailPriorityParser {
        MailPriority parsePriority(int priority);
    }

    /**
     * Reads the X-Priority scale the mail lists and headers use: 1 and 2 are high, 4 and 5 low,
     * anything else (3, or none given) normal.
     */
    public static class MailsListPriorityParser implements MailPriorityParser {
        @Override
        public MailPriority parsePriority(int priority) {
            if (priority == 1 || priority == 2) {
                return HIGH;
            } else if (priority == 4 || priority == 5) {
                return LOW;
            }
            return NORMAL;
        }
    }
}
