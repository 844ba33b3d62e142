package ru.pelraro.ui;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;

import gmail.google.mail.app.R;

import ru.pelraro.ctrl.dialogs.UndoableDialogAccessEvent;
import ru.pelraro.fragments.mailbox.ContactInfoFragment;
import ru.pelraro.fragments.mailbox.MailViewFragment;
import ru.pelraro.fragments.mailbox.MailsAbstractFragment;
import ru.pelraro.fragments.mailbox.ReplyMenuFragment;
import ru.pelraro.fragments.view.RelativeLayoutPosition;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;
import ru.pelraro.view.slide.SlideStackView;

/**
 * Base of the screens with a mail list that, on a tablet in landscape, show the chosen mail in a
 * panel beside the list (the main screen and the thread screen). Elsewhere a chosen mail opens in
 * its own reader screen; a reader opened on two panes hands the mail back (RESULT_OK with
 * "current_header"), and it is shown in the panel. An action on the shown mail (move, spam,
 * remove, archive) closes the panel.
 * <p>
 * It is the host its list, mail view and reply menu fragments talk to: the toolbar animation,
 * the mail view callbacks and the edit mode of the list.
 */
@LogConfig(logLevel = Level.D, logTag = "TwoPanelActivity")
public abstract class TwoPanelActivity extends AccessActivity implements MailActivity, MailViewProvider,
        ToolbarHost, ToolbarHeightProvider, VisibilityListener, PanelStateListener, DateRangeListener,
        SlideStackView.SlideCondition {

    private static final String MAIL_VIEW_TAG = "two_panel_mail_view";
    private static final String STATE_SELECTED_HEADER = "two_panel_selected_header";

    private MailViewFragment.HeaderInfo<?> mSelectedHeader;
    private boolean mSlideEnabled = true;
    private boolean mPanelExpanded;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mSelectedHeader = savedInstanceState != null
                ? (MailViewFragment.HeaderInfo<?>) savedInstanceState.getParcelable(STATE_SELECTED_HEADER)
                : (MailViewFragment.HeaderInfo<?>) getIntent().getParcelableExtra("selected_mail");
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        setupFragments();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        UndoableDialogAccessEvent.offerUndo(this, intent);
        MailViewFragment.HeaderInfo<?> selected = intent.getParcelableExtra("selected_mail");
        if (selected != null) {
            showMail(selected);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (mSelectedHeader != null) {
            outState.putParcelable(STATE_SELECTED_HEADER, mSelectedHeader);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        updatePanelState();
    }

    /**
     * Shows the selected mail in the panel when the layout has one, and brings the panel state in
     * line with it.
     */
    public void setupFragments() {
        if (mSelectedHeader != null && canShowHeader(mSelectedHeader)) {
            showMail(mSelectedHeader);
        } else if (!isTabletLandscapeMode() && getMailViewFragment() != null) {
            closeMailView();
        }
        updatePanelState();
    }

    // ---------------------------------------------------------------- what subclasses give

    /**
     * The container of the mail panel, or null when the layout has none.
     */
    @Nullable
    protected abstract ViewGroup getMailViewContainer();

    /**
     * The layout that holds the toolbar and the mail panel.
     */
    @Nullable
    protected abstract RelativeLayoutPosition getContainerLayout();

    @Nullable
    protected abstract ReplyMenuFragment getReplyMenuFragment();

    /**
     * The mail list of the screen.
     */
    @Nullable
    protected abstract MailsAbstractFragment getMailFragment();

    /**
     * Whether a result concerns the mail in the panel, which then is closed.
     */
    protected boolean isEntityActionResult(RequestCode requestCode, int resultCode, Intent data) {
        return false;
    }

    /**
     * Whether the mail can be shown in the panel.
     */
    protected boolean canShowHeader(MailViewFragment.HeaderInfo<?> headerInfo) {
        return headerInfo != null && isTabletLandscapeMode() && getMailViewContainer() != null;
    }

    /**
     * Lets a screen open its mails as another kind of header, e.g. as mails of a thread.
     */
    protected <T extends Parcelable> MailViewFragment.HeaderInfo<T> wrapHeaderInfo(MailViewFragment.HeaderInfo<T> headerInfo) {
        return headerInfo;
    }

    /**
     * Told when a mail is shown in the panel.
     */
    protected void onMailHeaderSelected(MailViewFragment.HeaderInfo info) {
        mSelectedHeader = info;
    }

    protected boolean hasMailView() {
        return getMailViewFragment() != null;
    }

    protected boolean isSlideEnabled() {
        return mSlideEnabled;
    }

    @Override
    public boolean canSlide() {
        return isSlideEnabled();
    }

    public void setSlideEnabled(boolean enabled) {
        mSlideEnabled = enabled;
    }

    public abstract void setToolbarTag(String tag);

    // ---------------------------------------------------------------- results

    @Override
    protected void onRequestResult(RequestCode requestCode, int resultCode, Intent data) {
        super.onRequestResult(requestCode, resultCode, data);
        handleActivityResult(requestCode, resultCode, data);
    }

    protected void handleActivityResult(RequestCode requestCode, int resultCode, Intent data) {
        if (requestCode == RequestCode.READ_MAIL && resultCode == RESULT_OK && data != null) {
            MailViewFragment.HeaderInfo<?> header = data.getParcelableExtra("current_header");
            if (header != null && canShowHeader(header)) {
                showMail(header);
            }
        } else if (hasMailView() && isEntityActionResult(requestCode, resultCode, data)) {
            closeMailView();
        }
    }

    // ---------------------------------------------------------------- the panel

    /**
     * Shows the mail in the panel, replacing the one shown there.
     */
    protected void showMail(MailViewFragment.HeaderInfo<?> header) {
        ViewGroup container = getMailViewContainer();
        if (container == null) {
            return;
        }
        MailViewFragment current = getMailViewFragment();
        if (current == null || current.getHeaderInfo() == null || current.getHeaderInfo().compareTo(header) != 0) {
            getSupportFragmentManager().beginTransaction()
                    .replace(container.getId(), MailViewFragment.newInstance(header), MAIL_VIEW_TAG)
                    .commitAllowingStateLoss();
            getSupportFragmentManager().executePendingTransactions();
        }
        setToolbarTag(header.getMailMessageId());
        onMailHeaderSelected(header);
        updatePanelState();
    }

    protected void closeMailView() {
        Fragment mailView = getMailViewFragment();
        if (mailView != null) {
            getSupportFragmentManager().beginTransaction().remove(mailView).commitAllowingStateLoss();
            getSupportFragmentManager().executePendingTransactions();
        }
        mSelectedHeader = null;
        updatePanelState();
    }

    protected boolean isMailViewShown() {
        return isTabletLandscapeMode() && getMailViewContainer() != null && hasMailView();
    }

    protected boolean isTabletLandscapeMode() {
        return SlideStackActivity.hasTwoPanes(getResources())
                && getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    /**
     * The mail shown in the panel, or null.
     */
    @Nullable
    protected MailViewFragment.HeaderInfo<?> getSelectedHeaderInfo() {
        MailViewFragment mailView = getMailViewFragment();
        return mailView != null ? mailView.getHeaderInfo() : null;
    }

    /**
     * Collapses the panel when no mail is shown in it and expands it when one is.
     */
    protected void updatePanelState() {
        boolean expanded = isMailViewShown();
        if (expanded != mPanelExpanded) {
            onPanelStateChanged(!expanded);
        }
    }

    protected void setPanelExpanded(boolean expanded) {
        mPanelExpanded = expanded;
    }

    @Override
    public void onPanelStateChanged(boolean collapsed) {
        mPanelExpanded = !collapsed;
        ViewGroup container = getMailViewContainer();
        if (container != null) {
            container.setVisibility(collapsed ? View.GONE : View.VISIBLE);
        }
        onPrepareMenu();
    }

    /**
     * Moves the toolbar with the slid stack; the panel takes no touches while the stack is open.
     */
    protected void setStackOffset(int offset) {
        RelativeLayoutPosition containerLayout = getContainerLayout();
        if (containerLayout != null) {
            containerLayout.setToolbarOffset(offset);
            containerLayout.setInteractive(offset == 0);
        }
    }

    // ---------------------------------------------------------------- MailViewProvider

    @Override
    public MailViewFragment getMailViewFragment() {
        return (MailViewFragment) getSupportFragmentManager().findFragmentByTag(MAIL_VIEW_TAG);
    }

    // ---------------------------------------------------------------- VisibilityListener

    /**
     * While the list is edited, the panel takes no touches.
     */
    @Override
    public void onEditModeChanged(boolean editMode) {
        RelativeLayoutPosition containerLayout = getContainerLayout();
        if (containerLayout != null) {
            containerLayout.setInteractive(!editMode);
        }
        supportInvalidateOptionsMenu();
    }

    // ---------------------------------------------------------------- DateRangeListener

    /**
     * The list shows another folder: its name becomes the title.
     */
    @Override
    public void onFolderTitleChanged(String title) {
        setTitle(title);
    }

    // ---------------------------------------------------------------- ToolbarHeightProvider

    @Override
    public boolean isHeaderVisible() {
        return isMailViewShown();
    }

    @Override
    public void updateToolbar() {
        getAnimationController().setVisible(true, hasMailView());
    }

    /**
     * A mail chosen in the list: into the panel when there is one, else into the reader.
     */
    @Override
    public void postEvent(MailViewFragment.GetMessageEvent event) {
        MailViewFragment.HeaderInfo<?> header = wrapHeaderInfo(event.getHeaderInfo());
        if (canShowHeader(header)) {
            showMail(header);
        } else if (header == event.getHeaderInfo()) {
            handleGetMessageEvent(event);
        } else {
            openMailView(header);
        }
    }

    /**
     * The home button: a screen with a menu opens it, the others go back.
     */
    @Override
    public void openMenu() {
        if (this instanceof MenuKeyListener) {
            ((MenuKeyListener) this).onMenuKeyPressed();
        } else {
            onBackPressed();
        }
    }

    @Override
    public void refresh() {
        supportInvalidateOptionsMenu();
        updateToolbar();
    }

    @Override
    public abstract int getToolbarHeight();

    // ---------------------------------------------------------------- ToolbarHost

    @Override
    public void onMessageLoaded(String mailId) {
        onPrepareMenu();
    }

    @Override
    public void onMailViewResumed() {
        updatePanelState();
    }

    @Override
    public void onMessageLoadError(String mailId) {
        onPrepareMenu();
    }

    @Override
    public void onMessageAccessDenied(String mailId) {
        onPrepareMenu();
    }

    @Override
    public void onPrepareMenu() {
        ReplyMenuFragment replyMenu = getReplyMenuFragment();
        if (replyMenu != null && replyMenu.isAdded()) {
            replyMenu.updateMenuState();
        }
    }

    @Override
    public int getHeaderTopPadding(boolean addActionBarHeight) {
        int margin = getResources().getDimensionPixelSize(R.dimen.mailview_header_top_margin);
        return addActionBarHeight ? margin + getToolbarHeight() : margin;
    }

    @Override
    public void showContactInfo(ContactInfoFragment.ContactInfo contactInfo) {
        Intent intent = new Intent(this, ContactActivity.class);
        intent.putExtra("contactInfo", contactInfo);
        startActivity(intent);
    }
}
