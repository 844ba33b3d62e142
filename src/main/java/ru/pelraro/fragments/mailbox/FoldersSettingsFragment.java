/*
 * Settings screen for the mail folders of one account: it lists them, with rename and delete on
 * each row and a toolbar action to add a folder. Each action opens a dialog bound to this fragment
 * with its RequestCode, and the outcome returns through onRequestResult. An OK rename, create or
 * delete reloads the list and logs an analytics action. A result code of 101 carrying an
 * extra_folder posts an UpdateFolderEvent, which runs a batched UpdateFolderCommand through
 * RequestArbitor, and then reloads. Loading goes through FolderListLoadEvent for the account name
 * read in onCreate.
 */
package ru.pelraro.fragments.mailbox;

import android.app.Activity;
import android.content.ContextWrapper;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ListView;

import gmail.google.mail.app.R;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import ru.pelraro.analytics.Analytics;
import ru.pelraro.analytics.AnalyticsHolder;
import ru.pelraro.analytics.NullContextWrapper;
import ru.pelraro.ctrl.dialogs.AddFolderDialog;
import ru.pelraro.fragments.adapter.FolderSettingsAdapter;
import ru.pelraro.mailbox.cmd.CompositeCommand;
import ru.pelraro.mailbox.cmd.database.BatchCommand;
import ru.pelraro.mailbox.cmd.database.UpdateFolderCommand;
import ru.pelraro.mailbox.content.AccessCallBackHolder;
import ru.pelraro.mailbox.content.AccessibilityException;
import ru.pelraro.mailbox.content.FragmentAccessEvent;
import ru.pelraro.mailbox.content.GetFoldersEvent;
import ru.pelraro.mailbox.content.MailBoxFolder;
import ru.pelraro.mailbox.serverapi.request.RequestArbitor;
import ru.pelraro.ui.DeleteFolderDialog;
import ru.pelraro.ui.FolderEditDialog;
import ru.pelraro.ui.RequestCode;

public class FoldersSettingsFragment extends AccessFragment implements FolderListView {

    protected Toolbar toolbar;

    private String accountName;

    private FolderSettingsAdapter adapter;

    private OnClickListener renameClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            // Passes a copy, so the rename dialog gets its own object and the instance the adapter
            // shows stays as it is; the full folder list goes along with it.
            MailBoxFolder folder = copyFolder((MailBoxFolder) v.getTag());
            showRenameFolderDialog(folder, adapter.getFolders());
        }
    };

    private OnClickListener deleteClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            // Delete uses the tagged folder itself, without a copy.
            MailBoxFolder folder = (MailBoxFolder) v.getTag();
            showDeleteFolderDialog(folder);
        }
    };

    /**
     * Copies field by field, so a field added to MailBoxFolder is not carried over unless it is
     * also added here.
     */
    private static MailBoxFolder copyFolder(MailBoxFolder folder) {
        MailBoxFolder newInstance = new MailBoxFolder();
        newInstance.setAccountName(folder.getAccountName());
        newInstance.setName(folder.getName());
        newInstance.setIndex(folder.getIndex());
        newInstance.setId(folder.getId());
        newInstance.setAccessType(folder.getAccessType());
        newInstance.setCollectorId(folder.getCollectorId());
        newInstance.setGeneratedId(folder.getGeneratedId());
        newInstance.setMessagesCount(folder.getMessagesCount());
        newInstance.setParentId(folder.getParentId());
        newInstance.setSubFolder(folder.isSubFolder());
        // The getter and setter names differ here: getUnreadMessagesCount feeds setUnreadCount.
        newInstance.setUnreadCount(folder.getUnreadMessagesCount());
        return newInstance;
    }

    private void showDeleteFolderDialog(MailBoxFolder folder) {
        DeleteFolderDialog dialog = DeleteFolderDialog.newInstance(folder);
        dialog.bindTarget(this, RequestCode.DELETE_FOLDER);
        // Uses the same fragment tag as the rename dialog; commitAllowingStateLoss avoids the
        // exception commit throws once the state is saved.
        getFragmentManager().beginTransaction().add(dialog, "FolderNameDialog").commitAllowingStateLoss();
    }

    public static FoldersSettingsFragment newInstance(String accountName) {
        FoldersSettingsFragment fragment = new FoldersSettingsFragment();
        Bundle args = new Bundle();
        args.putString("account_name", accountName);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        accountName = getArguments().getString("account_name");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.folders_settings, null);
        toolbar = (Toolbar) rootView.findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.folders);
        toolbar.setNavigationOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().finish();
            }
        });
        toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                boolean handled = false;
                switch (item.getItemId()) {
                    case R.id.toolbar_action_add_folder:
                        // The add dialog receives the folders currently held by the adapter.
                        showCreateFolderDialog(adapter.getFolders());
                        handled = true;
                        break;
                }
                return handled;
            }
        });
        toolbar.inflateMenu(R.menu.folders);
        ListView listView = (ListView) rootView.findViewById(R.id.listView);
        // Both row listeners read the MailBoxFolder from the clicked view's tag, so the adapter
        // must tag its buttons with their folder.
        adapter = new FolderSettingsAdapter(getActivity(), renameClickListener, deleteClickListener);
        listView.setAdapter(adapter);
        // The adapter stays empty until setFolders is called with the loaded list.
        loadFolders();
        return rootView;
    }

    private void showCreateFolderDialog(List<MailBoxFolder> folderList) {
        AddFolderDialog dialog = AddFolderDialog.newInstance(accountName, folderList);
        dialog.bindTarget(this, RequestCode.CREATE_FOLDER);
        getFragmentManager().beginTransaction().add(dialog, "create_folder_dialog_name").commitAllowingStateLoss();
    }

    private void showRenameFolderDialog(MailBoxFolder folder, List<MailBoxFolder> folderList) {
        FolderEditDialog dialog = FolderEditDialog.newInstance(folder, folderList);
        dialog.bindTarget(this, RequestCode.RENAME_FOLDER);
        getFragmentManager().beginTransaction().add(dialog, "FolderNameDialog").commitAllowingStateLoss();
    }

    @Override
    public void onRequestResult(RequestCode requestCode, int resultCode, Intent data) {
        // OK results for rename, create and delete each reload the list and log one analytics
        // action.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case RENAME_FOLDER:
                    trackRename();
                    break;
                case CREATE_FOLDER:
                    trackAdd();
                    break;
                case DELETE_FOLDER:
                    trackDelete();
                    break;
            }
        }
        // Checked apart from the block above and for any request code; since RESULT_OK is -1, a
        // result of 101 never reaches the switch.
        if (resultCode == 101) {
            if (data != null) {
                MailBoxFolder folder = (MailBoxFolder) data.getSerializableExtra("extra_folder");
                // The update and the reload are posted as two separate events, update first.
                updateFolder(folder);
                loadFolders();
            }
        }
    }

    private void updateFolder(MailBoxFolder folder) {
        postAccessEvent(new UpdateFolderEvent(this, folder));
    }

    @Analytics
    private void trackRename() {
        // Reloads first, then logs Settings_Folders_Action with Action Rename; when detached, the
        // NullContextWrapper check skips the logging.
        loadFolders();
        ContextWrapper context;
        if (isAdded()) {
            context = getActivity();
        } else {
            context = new NullContextWrapper();
        }
        Map<String, String> params = new LinkedHashMap<>();
        params.put("Action", String.valueOf("Rename"));
        if (!(context instanceof NullContextWrapper)) {
            AnalyticsHolder.getLogger(context).logEvent("Settings_Folders_Action", params);
        }
    }

    @Analytics
    private void trackAdd() {
        // Same steps as trackRename, with Action Add.
        loadFolders();
        ContextWrapper context;
        if (isAdded()) {
            context = getActivity();
        } else {
            context = new NullContextWrapper();
        }
        Map<String, String> params = new LinkedHashMap<>();
        params.put("Action", String.valueOf("Add"));
        if (!(context instanceof NullContextWrapper)) {
            AnalyticsHolder.getLogger(context).logEvent("Settings_Folders_Action", params);
        }
    }

    @Analytics
    private void trackDelete() {
        // Same steps as trackRename, with Action Delete.
        loadFolders();
        ContextWrapper context;
        if (isAdded()) {
            context = getActivity();
        } else {
            context = new NullContextWrapper();
        }
        Map<String, String> params = new LinkedHashMap<>();
        params.put("Action", String.valueOf("Delete"));
        if (!(context instanceof NullContextWrapper)) {
            AnalyticsHolder.getLogger(context).logEvent("Settings_Folders_Action", params);
        }
    }

    private void loadFolders() {
        postAccessEvent(new FolderListLoadEvent(this, accountName));
    }

    @Override
    public void setFolders(List<MailBoxFolder> folders) {
        adapter.setFolders(folders);
        // Notifies the list after replacing the data so it redraws its rows.
        adapter.notifyDataSetChanged();
    }

    private static final class FolderListLoadEvent extends GetFoldersEvent<FoldersSettingsFragment> {

        private static final long serialVersionUID = -4173138958811933024L;

        protected FolderListLoadEvent(FoldersSettingsFragment target, String accountName) {
            super(target, accountName);
        }

        @Override
        public void onEventComplete() {
            FoldersSettingsFragment target = getFragmentOrThrow();
            // Drops the finished event from the fragment's detachable list.
            target.removeDetachable(this);
        }
    }

    private static class UpdateFolderEvent extends FragmentAccessEvent<FoldersSettingsFragment> {

        private static final long serialVersionUID = -1392874882129691025L;

        /**
         * Folder carrying the changes, taken from the extra_folder of the dialog result.
         */
        private final MailBoxFolder mFolder;

        protected UpdateFolderEvent(FoldersSettingsFragment fragment, MailBoxFolder folder) {
            super(fragment);
            mFolder = folder;
        }

        @Override
        public void access(AccessCallBackHolder ui) throws AccessibilityException {

            CompositeCommand command = BatchCommand.createBatch(
                    new UpdateFolderCommand(getFragmentOrThrow().getContext(), mFolder));
            RequestArbitor arbitor = RequestArbitor.from(getAppContextOrThrow());
            arbitor.execute4(command);
            // onEventComplete runs right after execute4 returns.
            onEventComplete();
        }
    }
}
