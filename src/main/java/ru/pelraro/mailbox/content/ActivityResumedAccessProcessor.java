package ru.pelraro.mailbox.content;

/**
 * Holds the callbacks of actions that needed a resumed activity and retries them when the
 * activity is resumed.
 */
public class ActivityResumedAccessProcessor extends AccessProcessor<ActivityResumedAccessProcessor.Host> {

    private static final long serialVersionUID = -1979240307740271153L;

    public void onActivityNotResumed(AccessCallBack callBack) {
        addAccessCallback(callBack);
        if (isStateGoodEnoughForProblemResolve()) {
            retryAccess();
        }
    }

    public void onActivityResumed() {
        retryAccess();
    }

    @Override
    protected boolean isStateGoodEnoughForProblemResolve() {
        return super.isStateGoodEnoughForProblemResolve() && getHost().isActivityResumed();
    }

    public interface Host {
        boolean isActivityResumed();
    }
}
