package ru.pelraro.ui;

import ru.pelraro.fragments.mailbox.AccessFragment;

/**
 * The headless fragment of an {@link AccessActivity} that its access events run through: the
 * events see the activity's access checks (data manager, PIN, authorization, permissions) and are
 * kept across the activity being recreated, all as {@link AccessFragment} does for any fragment.
 */
public class MailboxHostFragment extends AccessFragment {
}
