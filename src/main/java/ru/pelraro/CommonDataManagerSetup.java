/*
 * Lazily provides the CommonDataManager service as a DefaultDataManagerImpl built with the login
 * held in default shared preferences, then wires that same instance into the application's
 * MailResources and lifecycle handler.
 */
package ru.pelraro;

import android.preference.PreferenceManager;

import ru.pelraro.mailbox.content.cache.MailResources;
import ru.pelraro.mailbox.content.impl.CommonDataManager;
import ru.pelraro.mailbox.content.impl.DefaultDataManagerImpl;

class CommonDataManagerSetup extends LazyServiceRegistration {

    protected CommonDataManagerSetup() {
        super(CommonDataManager.class);
    }

    @Override
    public Object create(MailApplication application) {
        return createDataManager(application);
    }

    public CommonDataManager createDataManager(MailApplication application) {
        DefaultDataManagerImpl defaultDataManagerImpl = new DefaultDataManagerImpl(application, readCurrentAccountLogin(application));
        application.setMailResources(new MailResources(defaultDataManagerImpl, application.getResources()));
        application.getLifecycleHandler().register(defaultDataManagerImpl);
        return defaultDataManagerImpl;
    }

    private String readCurrentAccountLogin(MailApplication application) {
        // Reads the "cur_account_login" preference; this is null when it has never been stored,
        // and that null goes straight to the DefaultDataManagerImpl constructor.
        return PreferenceManager.getDefaultSharedPreferences(application).getString("cur_account_login", null);
    }

}
