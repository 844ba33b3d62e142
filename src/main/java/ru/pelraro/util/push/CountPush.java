package ru.pelraro.util.push;

/**
 * A push telling the unread counters: of all accounts, and of the addressed one.
 */
public class CountPush extends PushMessage {
    private static final long serialVersionUID = -2415370744915513829L;

    private int mCounter;
    private int mCounterAccount;

    public int getCounter() {
        return mCounter;
    }

    public void setCounter(int counter) {
        mCounter = counter;
    }

    public int getCounterAccount() {
        return mCounterAccount;
    }

    public void setCounterAccount(int counterAccount) {
        mCounterAccount = counterAccount;
    }
}
