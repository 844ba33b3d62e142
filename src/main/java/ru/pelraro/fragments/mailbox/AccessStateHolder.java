package ru.pelraro.fragments.mailbox;

import ru.pelraro.mailbox.content.BaseAccessEvent;
import ru.pelraro.mailbox.content.Detachable;

/**
 * A fragment that runs access events for itself and tracks them until they complete: an event is
 * posted (checked, then run) and removed once it is done.
 */
public interface AccessStateHolder {

    /**
     * Tracks the event and runs it through the host's access checks; an event whose access was
     * denied is posted again once the access is granted.
     */
    void postAccessEvent(BaseAccessEvent event);

    void removeDetachable(Detachable detachable);
}
