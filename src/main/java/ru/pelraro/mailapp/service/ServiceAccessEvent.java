/*
 * Base for access events tied to MailServiceImpl. The service is held from onAttach to onDetach,
 * and once access is granted the event queues itself on that service. The field is transient, so a
 * deserialized event has no service until it is attached again.
 */
package ru.pelraro.mailapp.service;

import ru.pelraro.mailbox.content.AccessEvent;

public abstract class ServiceAccessEvent implements AccessEvent<MailServiceImpl> {

    private static final long serialVersionUID = 2240454277128901895L;
    private transient MailServiceImpl service;

    @Override
    public void onAttach(MailServiceImpl service) {
        this.service = service;
    }

    @Override
    public void onDetach() {
        this.service = null;
    }

    public MailServiceImpl getService() {
        return service;
    }

    @Override
    public boolean onCancelled() {
        return false;
    }

    @Override
    public void onAccessDenied() {}

    @Override
    public void onAccessed() {
        // An event that was detached before access was granted is dropped without being queued.
        if (service != null) {
            service.enqueue(this);
        }
    }
}
