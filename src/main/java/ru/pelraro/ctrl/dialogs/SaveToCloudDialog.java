/*
 * Saves attachments to the cloud as a headless action and reports the outcome. startAction posts
 * an access event carrying the subclass's attachments. On completion the event hands the command
 * back, the dialog shows a snackbar or toast and sends a result code, and then it is dismissed.
 * Subclasses supply the attachments, snackbar anchor, duration and completion text. The snackbar
 * action opens the saved folder in the cloud app when it can be resolved, and otherwise starts a
 * service with a banner-click intent.
 */
package ru.pelraro.ctrl.dialogs;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.annotation.IdRes;
import android.support.design.widget.Snackbar;
import android.view.View;
import android.widget.Toast;

import gmail.google.mail.app.R;

import java.util.Collection;

import ru.pelraro.adman.entities.Banner;
import ru.pelraro.fragments.utils.PackageRequests;
import ru.pelraro.mailbox.cmd.BaseCommand;
import ru.pelraro.mailbox.cmd.server.CommandStatus;
import ru.pelraro.mailbox.cmd.server.CommandStatusHelper;
import ru.pelraro.mailbox.cmd.server.MailCommandStatus;
import ru.pelraro.mailbox.cmd.server.SaveAttachmentsToCloudCommand;
import ru.pelraro.mailbox.content.AccessCallBackHolder;
import ru.pelraro.mailbox.content.AccessibilityException;
import ru.pelraro.mailbox.content.Attach;
import ru.pelraro.mailbox.content.DialogFragmentAccessEvent;
import ru.pelraro.mailbox.content.impl.CommonDataManager;

public abstract class SaveToCloudDialog extends ActionDialog {

    protected SaveToCloudDialog() {
    }

    @Override
    protected void startAction() {
        // getAttaches is evaluated once here, so the event keeps the collection that existed when
        // the action started.
        postAccessEvent(new SaveAttachesAccessEvent(this, getAttaches()));
    }

    private static class SaveAttachesAccessEvent extends DialogFragmentAccessEvent<SaveToCloudDialog> {

        private static final long serialVersionUID = -8745089087503422957L;

        private final Collection<Attach> mAttaches;

        protected SaveAttachesAccessEvent(SaveToCloudDialog target, Collection<Attach> attaches) {
            super(target);
            mAttaches = attaches;
        }

        @Override
        public void access(AccessCallBackHolder holder) throws AccessibilityException {
            getDataManagerOrThrow().saveAttachmentToCloud(holder, this, mAttaches);
        }

        @Override
        public void onComplete(SaveToCloudDialog dialog, BaseCommand cmd) {
            // The result is handled first, while the dialog still has its activity for the
            // snackbar, toast and strings. dismissAllowingStateLoss lets dismissal proceed even
            // after instance state has been saved.
            dialog.handleCommandResult(cmd);
            dialog.dismissAllowingStateLoss();
        }
    }

    private void handleCommandResult(BaseCommand cmd) {
        Object result = cmd.getResult();
        // There are three outcomes. An OK status carrying a SaveResult shows the snackbar and
        // sends RESULT_OK. A cloud-full status shows a toast and sends RESULT_CANCELED. Any other
        // result sends RESULT_CANCELED with a "retry" extra of true, which the receiver can check
        // to tell it apart from the cloud-full case.
        if (CommandStatusHelper.statusOK(result)) {
            showCompletionSnackbar((SaveAttachmentsToCloudCommand.SaveResult) ((CommandStatus.OK) result).getData());
            sendResultCode(Activity.RESULT_OK);
        } else if (result instanceof MailCommandStatus.ERROR_CLOUD_IS_FULL) {
            showCloudFullToast();
            sendResultCode(Activity.RESULT_CANCELED);
        } else {
            deliverResult(Activity.RESULT_CANCELED, new Intent().putExtra("retry", true));
        }
    }

    private void showCloudFullToast() {
        // The quantity is the current attachment count, so one attachment and several pick
        // different plural forms.
        CharSequence text = getResources().getQuantityText(R.plurals.cloud_mail_ru_is_full, getAttaches().size());
        Toast.makeText(getActivity(), text, Toast.LENGTH_SHORT).show();
    }

    private void showCompletionSnackbar(SaveAttachmentsToCloudCommand.SaveResult cloudLinkInfo) {
        final View.OnClickListener clickListener = new SaveToCloudDialog.CloudLinkClickListener(cloudLinkInfo.getFolderName(),
                getActivity());
        // The anchor is looked up in the activity window's decor view by the subclass's id.
        // Snackbar.make needs that lookup to return a view, so the id must exist in the current
        // layout.
        Snackbar snackbar = Snackbar.make(
                getActivity().getWindow().getDecorView().findViewById(getAnchorId()), getCompletionMessage(cloudLinkInfo),
                getSnackbarDuration(cloudLinkInfo));
        snackbar.setAction(getString(R.string.view), clickListener);
        snackbar.show();
    }

    protected abstract int getSnackbarDuration(SaveAttachmentsToCloudCommand.SaveResult cloudLinkInfo);

    protected abstract String getCompletionMessage(SaveAttachmentsToCloudCommand.SaveResult cloudLinkInfo);

    protected abstract Collection<Attach> getAttaches();

    @IdRes
    protected abstract int getAnchorId();

    /**
     * Click handler holding a context and the folder name, which is stored in the field called
     * login. That value becomes the folder path segment, while the account parameter comes from
     * the current profile login.
     */
    private static class CloudLinkClickListener implements View.OnClickListener {
        private final String login;
        private final Context context;

        public CloudLinkClickListener(String login, Context context) {
            this.login = login;
            this.context = context;
        }

        @Override
        public void onClick(View v) {
            if (isCloudInstalled()) {
                openCloudApp();
            } else {
                openBannerLink();
            }
        }

        private void openBannerLink() {
            Banner banner = new Banner();
            banner.setTrackingLink(getContext().getString(R.string.cloud_link));

            Intent intent = new Intent();
            intent.setAction("ru.pelraro.adman.BANNER_ON_CLICK");
            intent.putExtra("banner", banner);
            intent.setPackage(getContext().getPackageName());
            intent.putExtra("process_click", true);
            getContext().startService(intent);
        }

        private void openCloudApp() {
            Intent readIntent = new Intent();
            Uri folderUri = buildFolderUri(CommonDataManager.from(getContext()).getMailboxContext().getProfile().getLogin(), login);
            readIntent.setAction(Intent.ACTION_VIEW);
            readIntent.setPackage("ru.pelraro.cloud");
            readIntent.setData(folderUri);
            // Even with the app installed, if no activity resolves this view intent or resolution
            // fails, the banner link is opened instead.
            ComponentName componentName = (ComponentName) PackageRequests.createPackageRequests(getContext()).resolveActivityComponent(readIntent).onErrorReturn(null).get();
            if (componentName == null) {
                openBannerLink();
            } else {
                getContext().startActivity(readIntent);
            }
        }

        private static Uri buildFolderUri(String accountName, String folderId) {
            return new Uri.Builder().scheme("content").authority("ru.pelraro.cloud.filestructure").appendPath("openfolder").appendPath(folderId).appendQueryParameter("account", accountName).build();
        }

        private boolean isCloudInstalled() {
            return PackageRequests.createPackageRequests(getContext())
                    .getLaunchIntent("ru.pelraro.cloud")
                    .onErrorReturn(null)
                    .get() != null;
        }

        private Context getContext() {
            return context;
        }
    }
}
