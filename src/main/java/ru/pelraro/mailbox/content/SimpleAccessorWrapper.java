package ru.pelraro.mailbox.content;

import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;

/**
 * An accessor that runs every action through the accessor it wraps and logs each action it
 * runs.
 */
@LogConfig(logLevel = Level.D, logTag = "SimpleAccessorWrapper")
public class SimpleAccessorWrapper extends SimpleAccessor {

    private static final Log LOG = Log.getLog(SimpleAccessorWrapper.class);

    private final SimpleAccessor mAccessor;

    public SimpleAccessorWrapper(SimpleAccessor accessor) {
        super(accessor.getErrorListener(), accessor.getDataManager());
        mAccessor = accessor;
    }

    @Override
    void doAccess(AccessCallBackHolder holder, AccessibilityAction action) {
        LOG.d("access " + action);
        mAccessor.doAccess(holder, action);
    }

    @Override
    AccessCallBackHolder createAccessHolder(AccessCallBack callBack) {
        return mAccessor.createAccessHolder(callBack);
    }
}
