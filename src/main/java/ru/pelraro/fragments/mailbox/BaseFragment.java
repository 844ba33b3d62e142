package ru.pelraro.fragments.mailbox;

import android.view.View;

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
}
