package ru.pelraro.mailbox.content;

/**
 * Lets a visitor see the access events a component holds, each with the state of its last access
 * attempt, so that a composite processor can queue the event with the processor for that state.
 */
public interface AccessStateVisitorAcceptor {

    void acceptVisitor(Visitor visitor);

    /**
     * The outcome of the last access attempt of an event.
     */
    enum ErrorState {
        OK,
        DM_ACCESS_DENIED,
        PERMISSION_ACCESS_DENIED,
        PIN_ACCESS_DENIED,
        AUTH_ACCESS_DENIED,
        FOLDER_ACCESS_DENIED,
        ACTIVITY_NOT_RESUMED,
        FOLDER_NOT_RESOLVED,
        UNRECOVERABLE_ACCESS_ERROR
    }

    interface Visitor {
        void onAccessEventVisited(AccessEvent event, ErrorState state);
    }
}
