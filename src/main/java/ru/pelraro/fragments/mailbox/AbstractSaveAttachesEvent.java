/*
 * Runs a download of a message's attachments for a fragment and keeps a cancellable progress
 * dialog in step with it. access starts the load through the data manager, passing this event as
 * completion listener along with a progress handler. It then shows a dialog under
 * TAG_SAVE_ATTACHES_PROGRESS_DIALOG that holds the returned Cancelable. onComplete dismisses that
 * dialog and routes to onSuccessComplete or onErrorComplete with the save directory, while
 * onAttach and onDetach re-point the dialog's target and the progress handler so a recreated
 * fragment keeps receiving progress and results.
 */
package ru.pelraro.fragments.mailbox;

import android.annotation.SuppressLint;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.widget.Toast;

import gmail.google.mail.app.R;

import java.util.Collection;

import ru.pelraro.ctrl.dialogs.CommandCancelDialogFactory;
import ru.pelraro.ctrl.dialogs.CommandCancelDialogFragment;
import ru.pelraro.ctrl.dialogs.ProgressDialogFragment;
import ru.pelraro.mailbox.cmd.BaseCommand;
import ru.pelraro.mailbox.cmd.Cancelable;
import ru.pelraro.mailbox.cmd.server.LoadAttachesCommand;
import ru.pelraro.mailbox.cmd.server.CommandStatusHelper;
import ru.pelraro.mailbox.content.AccessCallBackHolder;
import ru.pelraro.mailbox.content.AccessibilityException;
import ru.pelraro.mailbox.content.Attach;
import ru.pelraro.mailbox.content.AttachInformation;
import ru.pelraro.mailbox.content.impl.CommonDataManager;
import ru.pelraro.ui.RequestCode;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

@LogConfig(logTag = "AbstractSaveAttachesEvent", logLevel = Level.D)
public abstract class AbstractSaveAttachesEvent<T extends AccessFragment> extends PermissionCheckEvent<T> {

    private static final long serialVersionUID = 1335363094720258491L;

    /**
     * Fragment tag shared by the show, find, dismiss and retarget steps; all of them must use the
     * same string to reach the one dialog.
     */
    public static final String TAG_SAVE_ATTACHES_PROGRESS_DIALOG = "save_all_attaches_dialog";

    private final Collection<AttachInformation> mAttaches;
    private final String mMsgId;
    private final String mFrom;
    /**
     * Directory handed to loadAttaches and later to both completion callbacks; it is null when the
     * four-argument constructor is used.
     */
    private final String mDirForSaving;

    /**
     * Built from the initial fragment and re-bound in onAttach and onDetach, so progress updates
     * reach whichever fragment is current.
     */
    private final SaveAttachesProgressHandler<T> mProgressHandler;

    protected AbstractSaveAttachesEvent(T fragment, Collection<AttachInformation> attaches, String msgId,
                                        String from, String dirForSaving) {
        super(fragment);
        mAttaches = attaches;
        mMsgId = msgId;
        mFrom = from;
        mDirForSaving = dirForSaving;
        mProgressHandler = new SaveAttachesProgressHandler<>(fragment);
    }

    protected AbstractSaveAttachesEvent(T fragment, Collection<AttachInformation> attaches, String msgId, String from) {
        this(fragment, attaches, msgId, from, null);
    }

    @Override
    public void access(AccessCallBackHolder accessCallBackHolder) throws AccessibilityException {
        super.access(accessCallBackHolder);
        // super.access runs first, so the base class's checks happen before any download starts.
        CommonDataManager dataManager = getDataManagerOrThrow();
        Cancelable cancelable = dataManager.loadAttaches(accessCallBackHolder,
                mAttaches, mFrom, mMsgId, mDirForSaving, mProgressHandler, this);
        // The dialog is shown only after loadAttaches returns, because it needs the Cancelable to
        // stop the load on request.
        showDownloadProgressDialog(getFragmentOrThrow().getResources().getText(R.string.downloading), cancelable,
                getFragmentOrThrow().getFragmentManager());
    }

    @Override
    public final void onComplete(T fragment, BaseCommand command) {
        // Dismissed before branching, so the dialog closes on both the success and the error path.
        dismissProgressDialog(fragment);
        // Success needs both a LoadAttachesCommand and an OK result. Any other command type,
        // or a non-OK status, goes to onErrorComplete.
        if (command instanceof LoadAttachesCommand && CommandStatusHelper.statusOK(command.getResult())) {
            onSuccessComplete(fragment, command, mDirForSaving);
        } else {
            onErrorComplete(fragment, command, mDirForSaving);
        }
    }

    public abstract void onSuccessComplete(final T fragment,
                                           final BaseCommand downloadCommand, final String destDir);

    /**
     * The dialog's maximum is the sum of the attachment sizes narrowed to int, its results come
     * back with the PROGRESS request code, and commitAllowingStateLoss lets the add go through
     * even after the activity state is saved.
     */
    @SuppressLint("NewApi")
    protected void showAttachesDownloadProgressDialog(String title, Cancelable cancelable,
                                                      FragmentManager fragmentManager) {
        CommandCancelDialogFragment commandCancelDialogFragment = CommandCancelDialogFactory.newInstance(
                title, (int) Attach.calcTotalAttachesSize(mAttaches));
        commandCancelDialogFragment.setCommand(cancelable);
        commandCancelDialogFragment.setTargetFragment(getFragment(), RequestCode.PROGRESS.id());
        fragmentManager.beginTransaction().add(commandCancelDialogFragment, TAG_SAVE_ATTACHES_PROGRESS_DIALOG)
                .commitAllowingStateLoss();
    }

    private void showDownloadProgressDialog(CharSequence title, Cancelable cancelable,
                                            FragmentManager fragmentManager) {
        showAttachesDownloadProgressDialog(title.toString(), cancelable, fragmentManager);
    }

    /**
     * Does nothing when no fragment carries the tag or its dialog isn't showing;
     * dismissAllowingStateLoss lets this run after state is saved.
     */
    private void dismissProgressDialog(T fragment) {
        ProgressDialogFragment progressDialogFragment = findProgressDialog(fragment, TAG_SAVE_ATTACHES_PROGRESS_DIALOG);
        if (progressDialogFragment != null && progressDialogFragment.isShowingDialog()) {
            progressDialogFragment.dismissAllowingStateLoss();
        }
    }

    /**
     * Returns null when no fragment carries the tag; a fragment under that tag that isn't a
     * ProgressDialogFragment throws ClassCastException at the cast.
     */
    private ProgressDialogFragment findProgressDialog(T fragment, String tag) {
        return (ProgressDialogFragment) fragment.getFragmentManager().findFragmentByTag(tag);
    }

    private void showLoadError(FragmentActivity activity) {
        Toast.makeText(activity, activity.getString(R.string.error_loading_all_files),
                Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onAttach(T fragment) {
        super.onAttach(fragment);
        mProgressHandler.onAttach(fragment);
        attachProgressDialog(fragment);
    }

    @Override
    public void onDetach() {
        // The dialog is unhooked first, then the base class and progress handler detach; with no
        // fragment held, the dialog step is skipped.
        AccessFragment fragment = getFragment();
        if (fragment != null) {
            detachProgressDialog((T) fragment);
        }
        super.onDetach();
        mProgressHandler.onDetach();
    }

    private void attachProgressDialog(T fragment) {
        ProgressDialogFragment saveAllAttachesDialog = findProgressDialog(fragment,
                TAG_SAVE_ATTACHES_PROGRESS_DIALOG);
        if (saveAllAttachesDialog != null) {
            saveAllAttachesDialog.setTargetFragment(fragment, RequestCode.PROGRESS.id());
        }
    }

    private void detachProgressDialog(T fragment) {
        ProgressDialogFragment saveAllAttachesDialog = findProgressDialog(fragment,
                TAG_SAVE_ATTACHES_PROGRESS_DIALOG);
        if (saveAllAttachesDialog != null) {
            // A null target with the UNKNOWN request code keeps the dialog from delivering results
            // to a detached fragment.
            saveAllAttachesDialog.setTargetFragment(null, RequestCode.UNKNOWN.id());
        }
    }

    /**
     * Default error path: a short toast, skipped when the fragment has no activity.
     */
    public void onErrorComplete(final T fragment,
                                final BaseCommand downloadCommand, final String destDir) {
        FragmentActivity activity = fragment.getActivity();
        if (activity != null) {
            showLoadError(activity);
        }
    }
}
