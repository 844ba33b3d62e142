package ru.pelraro.mailbox.content;

/**
 * Fails while the data manager has not finished its initialization (reading the accounts and the
 * configuration at start).
 */
public class DataManagerAccess {

    private final DataManager mDataManager;

    public DataManagerAccess(DataManager dataManager) {
        mDataManager = dataManager;
    }

    public void checkAccess() throws DataManagerNotReadyException {
        if (!mDataManager.isInitialized()) {
            throw new DataManagerNotReadyException(mDataManager);
        }
    }

    public static class DataManagerNotReadyException extends AccessibilityException {

        private static final long serialVersionUID = 3385230546281467411L;

        private final transient DataManager mDataManager;

        public DataManagerNotReadyException(DataManager dataManager) {
            super("data manager is not initialized yet");
            mDataManager = dataManager;
        }

        public DataManager getDataManager() {
            return mDataManager;
        }
    }
}
