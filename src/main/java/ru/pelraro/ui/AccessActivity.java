/*
 * Activity that hosts a MailboxHostFragment without a view and forwards access events to it
 * through postAccessEvent.
 */
package ru.pelraro.ui;

import android.os.Bundle;

import ru.pelraro.mailbox.content.BaseAccessEvent;

public class AccessActivity extends BaseMailActivity {
    private static final String ACCESS_FRAGMENT_TAG = "accessor_fragment";

    private MailboxHostFragment accessorFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null) {
            accessorFragment = new MailboxHostFragment();
            // executePendingTransactions attaches the fragment at once, so it is ready before
            // onCreate returns.
            getSupportFragmentManager().beginTransaction().add(accessorFragment, ACCESS_FRAGMENT_TAG).commitAllowingStateLoss();
            getSupportFragmentManager().executePendingTransactions();
        } else {
            // After recreation the FragmentManager has already restored the fragment, so it is
            // looked up by its tag instead of being added again.
            accessorFragment = (MailboxHostFragment) getSupportFragmentManager().findFragmentByTag(ACCESS_FRAGMENT_TAG);
        }
    }

    public MailboxHostFragment getAccessorFragment() {
        return accessorFragment;
    }

    public void postAccessEvent(BaseAccessEvent<?> accessEvent) {
        accessorFragment.postAccessEvent(accessEvent);
    }
}
