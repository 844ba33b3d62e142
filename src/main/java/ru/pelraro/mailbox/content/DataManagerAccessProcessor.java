package ru.pelraro.mailbox.content;

import android.content.Context;

/**
 * Holds the callbacks of actions that found the data manager not initialized and retries them
 * once it reports that initialization finished.
 */
public class DataManagerAccessProcessor extends AccessProcessor<DataManagerAccessProcessor.Host> {

    private static final long serialVersionUID = 6650935934434052405L;

    private transient boolean mWaitingInitialization;

    public void onDataManagerNotReady(AccessCallBack callBack, DataManager dataManager) {
        addAccessCallback(callBack);
        if (!mWaitingInitialization) {
            mWaitingInitialization = true;
            dataManager.addInitializedListener(new Runnable() {
                @Override
                public void run() {
                    mWaitingInitialization = false;
                    retryAccess();
                }
            });
        }
    }

    public interface Host {
        DataManager getDataManager();

        Context getContext();
    }
}
