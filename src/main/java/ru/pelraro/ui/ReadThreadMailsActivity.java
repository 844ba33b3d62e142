/*
 * Lets the mail reader jump to a separate thread screen. When thread mode is on in settings and
 * addAccessorFragment accepts the header, openSlideStack builds a MailThreadRepresentation from
 * the header and starts the thread activity. Otherwise the parent's slide stack opens the header.
 * Folder login callbacks either refresh the current header's accessor or hand the cancellation to
 * the access processor.
 */
package ru.pelraro.ui;

import android.content.Intent;
import android.os.Parcelable;

import gmail.google.mail.app.R;

import ru.pelraro.fragments.mailbox.MailViewFragment;
import ru.pelraro.fragments.mailbox.SuggestionListAdapter;
import ru.pelraro.fragments.mailbox.ThreadMailFragmentFactory;
import ru.pelraro.fragments.settings.BaseSettingsActivity;
import ru.pelraro.mailbox.content.MailBoxFolder;
import ru.pelraro.mailbox.content.MailThread;
import ru.pelraro.mailbox.content.MailThreadRepresentation;

public class ReadThreadMailsActivity extends ReadActivity {

    /**
     * Builds the view from the header's thread id only, so it is keyed to the whole thread rather
     * than to the single message.
     */
    @Override
    protected SuggestionListAdapter buildMailViewIntent(MailViewFragment.HeaderInfo<?> headerInfo) {
        return (ThreadMailFragmentFactory.create(headerInfo.getThreadId()));
    }

    @Override
    public void onFolderLoginCompleted() {
        super.onFolderLoginCompleted();
        // Refreshes the accessor of the header currently shown, after the parent's completion
        // handling has run.
        getHeaderAccessor(provideCurrentHeader()).onRefresh();
    }

    @Override
    public void onFolderLoginCancelled(MailBoxFolder mailBoxFolder) {
        // Does not call the parent; the access processor handles the cancellation on its own.
        getAccessProcessor().onFolderLoginCancelled(mailBoxFolder);
    }

    @Override
    public void openSlideStack(MailViewFragment.HeaderInfo<?> headerInfo) {
        if (BaseSettingsActivity.isThreadModeEnabled(this) && addAccessorFragment(headerInfo)) {
            startThreadView(headerInfo, toThreadRepresentation(headerInfo));
        } else {
            super.openSlideStack(headerInfo);
        }
    }

    public boolean addAccessorFragment(MailViewFragment.HeaderInfo<?> headerInfo) {
        if (headerInfo == null) {
            return false;
        }
        // With no adapter or at most one item, the header must carry thread info reporting several
        // messages. For example, a count of 1 and a single-message thread gives false, and
        // openSlideStack falls back to the parent. With two or more items the result is true
        // whatever the thread info says.
        if (getAdapter() == null || getAdapter().getCount() <= 1) {
            final MailViewFragment.HeaderInfo.ThreadInfo threadInfo = headerInfo.getAdditionalThreadInfo();
            if (threadInfo == null || !threadInfo.isThreadHasMultipleMessages()) {
                return false;
            }
        }
        return true;
    }

    private MailThreadRepresentation toThreadRepresentation(MailViewFragment.HeaderInfo headerInfo) {
        MailThread thread = new MailThread();
        thread.setId(headerInfo.getThreadId());
        thread.setAccountName(headerInfo.getAccountName());
        MailThreadRepresentation threadRepresentation = new MailThreadRepresentation();
        threadRepresentation.setMailThread(thread);
        threadRepresentation.setFolderId(headerInfo.getFolderId());
        threadRepresentation.setSubject(headerInfo.getSubject());
        threadRepresentation.setFlagged(headerInfo.isFlagged());
        threadRepresentation.setUnread(headerInfo.isNew());
        threadRepresentation.setDate(headerInfo.getDate());
        return threadRepresentation;
    }

    private void startThreadView(Parcelable selectedMail, Parcelable threadRepresentation) {
        Intent intent = new Intent(getString(R.string.action_view_thread));
        // If the target activity is already in the task, CLEAR_TOP finishes the activities above
        // it instead of stacking a new copy. The selected header is added only on two-pane
        // layouts.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        intent.putExtra("thread_representation", threadRepresentation);
        intent.putExtra("from_push", true);
        if (SlideStackActivity.hasTwoPanes(getResources())) {
            intent.putExtra("selected_mail", selectedMail);
        }
        startActivity(intent);
    }

}
