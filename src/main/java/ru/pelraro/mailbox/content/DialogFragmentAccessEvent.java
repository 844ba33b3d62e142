/*
 * Ties an access event to an AbstractAccessDialogFragment. Once access is granted, the event posts
 * itself back to the fragment. When a command completes and isLogicallyComplete holds, it removes
 * itself from the fragment's detachables. Each step checks getFragment first, so an event without
 * an attached fragment does nothing.
 */
package ru.pelraro.mailbox.content;

import ru.pelraro.ctrl.dialogs.AbstractAccessDialogFragment;
import ru.pelraro.mailbox.cmd.BaseCommand;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

/**
 * Common class implementing base functionality operation
 * with MailRu DialogFragment.
 */

@LogConfig(logLevel = Level.D, logTag = "DialogFragmentAccessEvent")
public abstract class DialogFragmentAccessEvent<T extends AbstractAccessDialogFragment> extends BaseAccessEvent<T> {

    private static final long serialVersionUID = 8114430682253075818L;

    protected DialogFragmentAccessEvent(T fragment) {
        super(fragment);
    }

    @Override
    public void onAccessed() {
        super.onAccessed();
        T frag = getFragment();
        if(frag != null) {
            frag.postAccessEvent(this);
        }
    }

    @Override
    public void onCommandComplete(BaseCommand cmd) {
        super.onCommandComplete(cmd);
        if(
                getFragment() != null &&
                isLogicallyComplete()
        ) {
            onEventComplete();
        }
    }

    @Override
    public void onEventComplete() {
        T frag = getFragment();
        if(frag != null) {
            frag.removeDetachable(this);
        }
    }
}
