package ru.pelraro.fragments.mailbox;

import android.content.Intent;
import android.view.View;

import ru.pelraro.mailbox.content.Detachable;

/**
 * Base of the mail screens' fragments (lists, reader, accessors): an {@link AccessFragment} that
 * also tells where its messages (snackbars) are anchored.
 */
public abstract class BaseFragment extends AccessFragment {

    /**
     * The view that snackbars of this fragment attach to; by default the content view of the
     * activity.
     */
    protected View getSnackbarContainer() {
        return getActivity().findViewById(android.R.id.content);
    }

    /**
     * Takes over the detachables a result intent carries (the events {@link #prepareDetachables}
     * finds in it, as in the activity's intent at creation); reading them takes their extras out of
     * the intent, so they are handled once.
     */
    protected void copyIntentWithoutExtras(Intent data) {
        if (data == null) {
            return;
        }
        for (Detachable<?> detachable : prepareDetachables(data)) {
            addDetachable(detachable);
        }
    }
}
