/*
 * Hosts one SearchMailsFragment and forwards activity-level events to it. The fragment is created
 * with the launch intent's extras on first start and is picked up again through onAttachFragment
 * after recreation. Results, undo intents, date ranges and back presses go to the fragment. The
 * toolbar animation controller is built lazily, and the visibility controller toggles the toolbar
 * through it. Opening the menu or cancelling a folder login closes the screen.
 */
package ru.pelraro.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.ActionMode;

import gmail.google.mail.app.R;

import java.util.Date;

import ru.pelraro.ctrl.dialogs.UndoableDialogAccessEvent;
import ru.pelraro.fragments.mailbox.MailViewFragment;
import ru.pelraro.fragments.mailbox.SearchMailsFragment;
import ru.pelraro.fragments.settings.BaseSettingsActivity;
import ru.pelraro.mailbox.content.MailBoxFolder;
import ru.pelraro.uikit.actionbar.SlideAnimationController;
import ru.pelraro.uikit.actionbar.ViewAnimationController;
import ru.pelraro.uikit.dialog.CalendarDialogFragment;

public class SearchActivity extends BaseMailActivity implements VisibilityListener,
        ToolbarHeightProvider, DateRangeListener, MailActivity, CalendarDialogFragment.RangeSelectionListener {

    /**
     * Set in onCreate on first launch and in onAttachFragment whenever the fragment attaches,
     * including after the system restores it.
     */
    private SearchMailsFragment searchFragment;

    private ViewAnimationController toolbarController;
    ViewAnimationController.VisibilityController actionBarHelper;

    public class ActionBarHelperImpl extends ViewAnimationController.BlockingVisibilityController {

        @Override
        public void setVisible(boolean visible) {
            // Passes the same flag for both arguments; toolbarController itself is created lazily
            // by getAnimationController.
            SearchActivity.this.toolbarController.setVisible(visible, visible);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.search_mails);
        // On recreation the framework restores the fragment, so adding another here would put a
        // duplicate in the container.
        if (savedInstanceState == null) {
            searchFragment = new SearchMailsFragment();
            Bundle fragArgs = buildFragmentArguments();
            searchFragment.setArguments(fragArgs);
            addFragmentToContainer(R.id.fragment_container, searchFragment);
        }
    }

    @Override
    protected void onRequestResult(RequestCode requestCode, int resultCode, Intent intent) {
        super.onRequestResult(requestCode, resultCode, intent);
        // Runs after the parent's handling; the intent reaches the fragment only if one is
        // attached.
        copyIntentWithoutExtras(intent);
    }

    private void copyIntentWithoutExtras(Intent intent) {
        if (searchFragment != null) {
            searchFragment.processResultIntent(intent);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        UndoableDialogAccessEvent.offerUndo(this, intent);

        // Only intents carrying the undo extra are forwarded; offerUndo has already seen every new
        // intent.
        if (intent.hasExtra("extra_undo") && searchFragment != null) {
            searchFragment.processResultIntent(intent);
        }
    }

    private Bundle buildFragmentArguments() {
        Bundle fragmentArguments = new Bundle();
        if (getIntent() != null) {
            // Copies every launch extra, so the fragment reads whatever the caller put on the
            // intent.
            fragmentArguments.putAll(getIntent().getExtras());
        }
        return fragmentArguments;
    }

    @Override
    public void onAttachFragment(Fragment fragment) {
        super.onAttachFragment(fragment);
        if (fragment instanceof SearchMailsFragment) {
            searchFragment = (SearchMailsFragment) fragment;
        }
    }

    @Override
    public void onBackPressed() {
        // The fragment gets the first chance; the default back action runs only when the fragment
        // reports the press as unhandled.
        if (!searchFragment.handleBackPressed()) {
            super.onBackPressed();
        }
    }

    @Override
    public void onFolderLoginCancelled(MailBoxFolder folder) {
        finish();
    }

    @Override
    public void updateToolbar() {
    }

    @Override
    public void postEvent(MailViewFragment.GetMessageEvent messageEvent) {
        handleGetMessageEvent(messageEvent);
    }

    @Override
    public void openMenu() {
        finish();
    }

    @Override
    public boolean isHeaderVisible() {
        return false;
    }

    @Override
    public int getToolbarHeight() {
        return getResources().getDimensionPixelSize(R.dimen.toolbar_min_height);
    }

    @Override
    public void refresh() {
    }

    @Override
    public ViewAnimationController getAnimationController() {
        if (toolbarController == null) {
            // Built on the first call from the container and toolbar views, with the action bar
            // mode taken from settings, then reused; it needs the layout set in onCreate.
            toolbarController = SlideAnimationController.create(
                    findViewById(R.id.fragment_container),
                    findViewById(R.id.toolbar_layout),
                    BaseSettingsActivity.getActionBarMode(this)
            );
        }
        return toolbarController;
    }

    @Override
    public ViewAnimationController.VisibilityController getVisibilityController() {
        if (actionBarHelper == null) {
            actionBarHelper = new ActionBarHelperImpl();
        }
        return actionBarHelper;
    }

    @Override
    public void onActionModeStarted(ActionMode mode) {
        super.onActionModeStarted(mode);
    }

    @Override
    public void onFolderTitleChanged(String query) {

    }

    @Override
    public void onRangeSelected(Date start, Date end) {
        if (searchFragment != null) {
            searchFragment.onRangeSelected(start, end);
        }
    }

    @Override
    public void onEditModeChanged(boolean visible) {
        // Only entering edit mode forces the toolbar visible; leaving it changes nothing. The
        // second argument is false here, whereas ActionBarHelperImpl passes the same flag twice.
        if (visible) {
            getAnimationController().setVisible(true, false);
        }
    }
}
