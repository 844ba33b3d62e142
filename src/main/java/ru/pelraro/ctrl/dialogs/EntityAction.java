package ru.pelraro.ctrl.dialogs;

import android.support.annotation.Nullable;

import ru.pelraro.ui.RequestCode;

/**
 * An action done to a mail or a thread, paired with the request code under which its dialog
 * reports back, one code per entity.
 */
public enum EntityAction {
    MOVE(RequestCode.MOVE_MAIL, RequestCode.MOVE_THREAD),
    SPAM(RequestCode.SPAM_MAIL, RequestCode.SPAM_THREAD),
    UNSPAM(RequestCode.UNSPAM_MAIL, RequestCode.UNSPAM_THREAD),
    REMOVE(RequestCode.REMOVE_MAIL, RequestCode.REMOVE_THREAD),
    REMOVE_FROM_TRASH(RequestCode.REMOVE_FROM_TRASH_MAIL, RequestCode.REMOVE_FROM_TRASH_THREAD),
    ARCHIVE(RequestCode.ARCHIVE_MAIL, RequestCode.ARCHIVE_THREAD),
    UNSUBSCRIBE(RequestCode.UNSUBSCRIBE_MAIL, RequestCode.UNSUBSCRIBE_THREAD);

    private final RequestCode mMailCode;
    private final RequestCode mThreadCode;

    EntityAction(RequestCode mailCode, RequestCode threadCode) {
        mMailCode = mailCode;
        mThreadCode = threadCode;
    }

    public RequestCode getCode(Entity entity) {
        return entity == Entity.THREAD ? mThreadCode : mMailCode;
    }

    /**
     * The action whose dialog reports under the code, or null for any other code.
     */
    @Nullable
    public static EntityAction from(RequestCode code) {
        for (EntityAction action : values()) {
            if (action.mMailCode == code || action.mThreadCode == code) {
                return action;
            }
        }
        return null;
    }

    /**
     * Whether the code is one of a mail or of a thread action; null for any other code.
     */
    @Nullable
    public static Entity getEntity(RequestCode code) {
        for (EntityAction action : values()) {
            if (action.mMailCode == code) {
                return Entity.MAIL;
            }
            if (action.mThreadCode == code) {
                return Entity.THREAD;
            }
        }
        return null;
    }

    /**
     * What an action is done to.
     */
    public enum Entity {
        MAIL,
        THREAD
    }
}
