package ru.pelraro;

import ru.pelraro.mailbox.content.impl.CommonDataManager;
import ru.pelraro.mailbox.content.impl.ResourceObservable;

/**
 * Registers where resource observers subscribe: the data manager, which tells them when stored
 * content changes.
 */
class ResourceObserverSetup extends LazyServiceRegistration {

    ResourceObserverSetup() {
        super(ResourceObservable.class);
    }

    @Override
    public Object create(MailApplication application) {
        return application.getLocator().locate(CommonDataManager.class);
    }
}
