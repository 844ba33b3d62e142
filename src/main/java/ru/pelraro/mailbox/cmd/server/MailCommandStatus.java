/*
 * Groups mail-specific failure statuses, each a subclass of CommandStatus.ERROR that differs only
 * in its type and in the data passed to the base constructor. Statuses without a payload pass
 * null; ERROR_FOLDER_NOT_EXIST carries a folder id, which MailListRequestCommand fills with the
 * requested folder; NO_MSG carries account parameters; the thread statuses carry an optional
 * message. Callers tell these failures apart by subclass.
 */
package ru.pelraro.mailbox.cmd.server;

public class MailCommandStatus {
    public static class ERROR_FOLDER_NOT_EXIST extends CommandStatus.ERROR<Long> {
        public ERROR_FOLDER_NOT_EXIST(Long data) {
            super(data);
        }
    }

    public static class ERROR_ATTACH_NOT_FOUND extends CommandStatus.ERROR<Void> {
        public ERROR_ATTACH_NOT_FOUND() {
            super(null);
        }
    }

    public static class NO_MSG extends CommandStatus.ERROR<AccountIdParams<String>> {
        /**
         * Takes the raw AccountIdParams type, so any type argument is accepted although the status
         * declares AccountIdParams<String>.
         */
        public NO_MSG(AccountIdParams param) {
            super(param);
        }
    }

    public static class NO_BODY extends CommandStatus.ERROR<Void> {
        public NO_BODY() {
            super(null);
        }
    }

    public static class INVALID_THREAD extends CommandStatus.ERROR<String> {
        public INVALID_THREAD() {
            super(null);
        }

        public INVALID_THREAD(String message) {
            super(message);
        }
    }

    public static class THREAD_NOT_EXIST extends CommandStatus.ERROR<String> {
        public THREAD_NOT_EXIST() {
            super(null);
        }

        public THREAD_NOT_EXIST(String message) {
            super(message);
        }
    }

    public static class MESSAGE_NOT_IN_THREAD extends CommandStatus.ERROR<String> {
        public MESSAGE_NOT_IN_THREAD(String message) {
            super(message);
        }
    }

    public static class ERROR_CLOUD_IS_FULL extends CommandStatus.ERROR<Void> {
        public ERROR_CLOUD_IS_FULL() {
            super(null);
        }
    }

    public static class SWITCH_TO_IMAP extends CommandStatus.ERROR<Void> {
        public SWITCH_TO_IMAP() {
            super(null);
        }
    }

    public static class NO_HEADER extends CommandStatus.ERROR<Void> {
        public NO_HEADER() {
            super(null);
        }
    }
}
