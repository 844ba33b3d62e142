package ru.pelraro.ui.attachmentsgallery;

import android.animation.Animator;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;

import gmail.google.mail.app.R;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import ru.pelraro.fragments.mailbox.AccessFragment;
import ru.pelraro.mailbox.cmd.BaseCommand;
import ru.pelraro.mailbox.cmd.database.SelectMailContent;
import ru.pelraro.mailbox.cmd.server.CommandStatus;
import ru.pelraro.mailbox.cmd.server.CommandStatusHelper;
import ru.pelraro.mailbox.cmd.server.RequestInitiator;
import ru.pelraro.mailbox.content.AccessCallBackHolder;
import ru.pelraro.mailbox.content.AccessibilityException;
import ru.pelraro.mailbox.content.Attach;
import ru.pelraro.mailbox.content.AttachCloud;
import ru.pelraro.mailbox.content.AttachInformation;
import ru.pelraro.mailbox.content.AttachLink;
import ru.pelraro.mailbox.content.FragmentAccessEvent;
import ru.pelraro.mailbox.content.MailMessageContent;
import ru.pelraro.ui.AccessActivity;
import ru.pelraro.ui.BackPressHandler;
import ru.pelraro.ui.MailboxHostFragment;
import ru.pelraro.util.immerse.ImmerseEffect;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;

/**
 * The attachments of one mail, a page each, opened from the attachment row of the mail view.
 * The mail view hands over the attachments its row showed ("visible_attachments", with where each
 * thumbnail sat on screen, so the opened one flies from its row to the page) and where they lie
 * among all of the mail's attachments ("first_visible_position", "attachments_count",
 * "start_position"); the other pages wait as placeholders while the mail's content is read again
 * for the rest. The current page decides how the bars hide, and a page that closes itself because
 * the mail is gone returns RESULT_CANCELED with "mail_deleted".
 */
@LogConfig(logLevel = Level.D, logTag = "AttachmentGalleryActivity")
public class AttachmentGalleryActivity extends AccessActivity implements Animator.AnimatorListener,
        AttachFragment.ImmerseEffectProvider, ViewPager.OnPageChangeListener {

    private static final Log LOG = Log.getLog(AttachmentGalleryActivity.class);

    public static final String EXTRA_VISIBLE_ATTACHMENTS = "visible_attachments";
    public static final String EXTRA_MAIL_ID = "mail_id";
    public static final String EXTRA_FROM = "from";
    public static final String EXTRA_START_POSITION = "start_position";
    public static final String EXTRA_ATTACHMENTS_COUNT = "attachments_count";
    public static final String EXTRA_FIRST_VISIBLE_POSITION = "first_visible_position";

    private static final String STATE_HOLDERS = "attach_holders";

    /**
     * Where an attachment's thumbnail was on screen when the gallery was opened: its top-left
     * corner in window coordinates and size, and the part of it that was visible (in the
     * thumbnail's own coordinates).
     */
    public static class PreviewInfo implements Serializable {

        private static final long serialVersionUID = 2786342517623961372L;

        public int startX;
        public int startY;
        public int width;
        public int height;
        public int left;
        public int top;
        public int right;
        public int bottom;
    }

    private Toolbar mToolbar;
    private ViewPager mPager;
    private AttachPagerAdapter<?> mAdapter;

    @Nullable
    private ImmerseEffect mImmerseEffect;
    @Nullable
    private Object mEffectOwner;

    private final Runnable mApplyPageEffect = new Runnable() {
        @Override
        public void run() {
            applyCurrentPageEffect();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The picture flies from the mail's row; a window animation would run over it.
        overridePendingTransition(0, 0);
        setContentView(R.layout.attachments_gallery);
        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        mPager = (ViewPager) findViewById(R.id.attachments_pager);

        Intent intent = getIntent();
        List<AbstractAttachHolder> holders = savedInstanceState == null
                ? null : readHolders(savedInstanceState.getSerializable(STATE_HOLDERS));
        if (holders == null) {
            holders = buildHolders(readHolders(intent.getSerializableExtra(EXTRA_VISIBLE_ATTACHMENTS)),
                    intent.getIntExtra(EXTRA_FIRST_VISIBLE_POSITION, 0),
                    intent.getIntExtra(EXTRA_ATTACHMENTS_COUNT, 0));
        }
        mAdapter = new AttachPagerAdapter<>(getSupportFragmentManager(), holders,
                intent.getStringExtra(EXTRA_MAIL_ID), intent.getStringExtra(EXTRA_FROM));
        mPager.setAdapter(mAdapter);
        mPager.addOnPageChangeListener(this);
        if (savedInstanceState == null) {
            int start = intent.getIntExtra(EXTRA_START_POSITION, 0);
            mPager.setCurrentItem(Math.max(0, Math.min(start, holders.size() - 1)), false);
        }
        updateTitle(mPager.getCurrentItem());
        mPager.post(mApplyPageEffect);

        if (hasPlaceholders(holders)) {
            postAccessEvent(new LoadAttachmentsEvent(getAccessorFragment(), intent.getStringExtra(EXTRA_MAIL_ID)));
        }
    }

    @SuppressWarnings("unchecked")
    @Nullable
    private static List<AbstractAttachHolder> readHolders(@Nullable Serializable value) {
        return value instanceof List ? new ArrayList<>((List<AbstractAttachHolder>) value) : null;
    }

    /**
     * A page per attachment of the mail: placeholders before and after the attachments the row
     * showed, which keep their own places.
     */
    static List<AbstractAttachHolder> buildHolders(@Nullable List<AbstractAttachHolder> visible, int firstVisible,
                                                   int count) {
        List<AbstractAttachHolder> holders = new ArrayList<>();
        int visibleCount = visible == null ? 0 : visible.size();
        int first = Math.max(0, firstVisible);
        int total = Math.max(count, first + visibleCount);
        for (int i = 0; i < first; i++) {
            holders.add(new AttachPagerAdapter.EmptyHolder());
        }
        if (visible != null) {
            holders.addAll(visible);
        }
        while (holders.size() < total) {
            holders.add(new AttachPagerAdapter.EmptyHolder());
        }
        return holders;
    }

    private static boolean hasPlaceholders(List<AbstractAttachHolder> holders) {
        for (AbstractAttachHolder holder : holders) {
            if (holder.getType() == AbstractAttachHolder.Type.EMPTY) {
                return true;
            }
        }
        return false;
    }

    /**
     * The attachments in the order the mail view lists them: the files, then the links, then the
     * cloud files. Inline parts are not shown.
     */
    static List<AttachInformation> collectAttachments(MailMessageContent content) {
        List<AttachInformation> attachments = new ArrayList<>();
        for (Attach attach : content.getAttachList()) {
            if (attach.getDisposition() == Attach.Disposition.ATTACHMENT) {
                attachments.add(attach);
            }
        }
        for (AttachLink link : content.getAttachLinksList()) {
            attachments.add(link);
        }
        for (AttachCloud cloud : content.getAttachmentsCloud()) {
            attachments.add(cloud);
        }
        return attachments;
    }

    /**
     * Fills each placeholder with its attachment. If the mail no longer has as many attachments
     * as the row counted, the placeholders go away instead, since their places are unknown.
     */
    void onAttachmentsLoaded(MailMessageContent content) {
        List<AttachInformation> attachments = collectAttachments(content);
        List<AbstractAttachHolder> current = mAdapter.getAttachHolders();
        if (attachments.size() != current.size()) {
            LOG.w("Attachments count changed: " + current.size() + " -> " + attachments.size());
            dropPlaceholders();
            return;
        }
        List<AbstractAttachHolder> holders = new ArrayList<>(current.size());
        for (int i = 0; i < current.size(); i++) {
            AbstractAttachHolder holder = current.get(i);
            holders.add(holder.getType() == AbstractAttachHolder.Type.EMPTY
                    ? new AttachPagerAdapter.AttachHolder(attachments.get(i), null, false) : holder);
        }
        mAdapter.setAttachHolders(holders);
        updateTitle(mPager.getCurrentItem());
    }

    /**
     * Only the attachments the row showed stay; the current one stays current.
     */
    void dropPlaceholders() {
        List<AbstractAttachHolder> current = mAdapter.getAttachHolders();
        int currentItem = mPager.getCurrentItem();
        List<AbstractAttachHolder> holders = new ArrayList<>();
        int newCurrent = 0;
        for (int i = 0; i < current.size(); i++) {
            AbstractAttachHolder holder = current.get(i);
            if (holder.getType() != AbstractAttachHolder.Type.EMPTY) {
                if (i <= currentItem) {
                    newCurrent = holders.size();
                }
                holders.add(holder);
            }
        }
        if (holders.isEmpty()) {
            finish();
            return;
        }
        mAdapter.setAttachHolders(holders);
        mPager.setCurrentItem(newCurrent, false);
        updateTitle(mPager.getCurrentItem());
        mPager.post(mApplyPageEffect);
    }

    private void updateTitle(int position) {
        if (getSupportActionBar() == null || position < 0 || position >= mAdapter.getCount()) {
            return;
        }
        getSupportActionBar().setTitle(mAdapter.getAttachNameAt(position));
        getSupportActionBar().setSubtitle(String.format(Locale.getDefault(), "%d / %d", position + 1, mAdapter.getCount()));
    }

    /**
     * The current page decides how the bars hide; when another page becomes current, the bars of
     * the previous one are shown again and its effect is let go.
     */
    private void applyCurrentPageEffect() {
        Object primary = mAdapter.getPrimaryItem();
        if (primary == null || primary == mEffectOwner || isFinishing()) {
            return;
        }
        releaseImmerseEffect();
        mEffectOwner = primary;
        mImmerseEffect = ((AttachGalleryCallbacks) primary).getImmerseEffect();
        mImmerseEffect.attach(this, getSupportActionBar());
        mImmerseEffect.applyInsets(this, mToolbar, mPager);
    }

    private void releaseImmerseEffect() {
        if (mImmerseEffect != null) {
            mImmerseEffect.show();
            mImmerseEffect.detach();
            mImmerseEffect = null;
        }
        mEffectOwner = null;
    }

    @Nullable
    @Override
    public ImmerseEffect getImmerseEffect() {
        return mImmerseEffect;
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
        updateTitle(position);
        // The adapter learns its new primary page on the pager's next layout pass.
        mPager.post(mApplyPageEffect);
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        if (state == ViewPager.SCROLL_STATE_IDLE) {
            applyCurrentPageEffect();
        }
    }

    @Override
    public void onAnimationStart(Animator animation) {
        // The toolbar would hang over the flying picture.
        mToolbar.setVisibility(View.INVISIBLE);
    }

    @Override
    public void onAnimationEnd(Animator animation) {
        showToolbar();
    }

    /**
     * Also called with null by a page that set up its content without flying in.
     */
    @Override
    public void onAnimationCancel(@Nullable Animator animation) {
        showToolbar();
    }

    @Override
    public void onAnimationRepeat(Animator animation) {
    }

    private void showToolbar() {
        // After the exit animation the page has already finished the activity.
        if (!isFinishing()) {
            mToolbar.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * The current page may fly back to the mail's row first; it finishes the activity itself then.
     */
    @Override
    public void onBackPressed() {
        Object primary = mAdapter.getPrimaryItem();
        if (primary instanceof BackPressHandler && ((BackPressHandler) primary).handleBackPressed()) {
            return;
        }
        super.onBackPressed();
    }

    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(0, 0);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable(STATE_HOLDERS, new ArrayList<>(mAdapter.getAttachHolders()));
    }

    @Override
    protected void onDestroy() {
        mPager.removeCallbacks(mApplyPageEffect);
        releaseImmerseEffect();
        super.onDestroy();
    }

    /**
     * Reads the mail again for all of its attachments; the result goes to the activity that is
     * there when it arrives.
     */
    private static class LoadAttachmentsEvent extends FragmentAccessEvent<MailboxHostFragment> {

        private static final long serialVersionUID = -6190212245935433113L;

        private final String mMailId;

        LoadAttachmentsEvent(MailboxHostFragment fragment, String mailId) {
            super(fragment);
            mMailId = mailId;
        }

        @Override
        public void access(AccessCallBackHolder holder) throws AccessibilityException {
            getDataManagerOrThrow().getMailMessage(holder, mMailId, false, this, RequestInitiator.STANDARD,
                    new SelectMailContent.ContentType[0]);
        }

        @Override
        public void onComplete(MailboxHostFragment fragment, BaseCommand command) {
            if (!(fragment.getActivity() instanceof AttachmentGalleryActivity)) {
                return;
            }
            AttachmentGalleryActivity activity = (AttachmentGalleryActivity) fragment.getActivity();
            Object result = command.getResult();
            if (CommandStatusHelper.statusOK(result)
                    && ((CommandStatus.OK<?>) result).getData() instanceof MailMessageContent) {
                activity.onAttachmentsLoaded((MailMessageContent) ((CommandStatus.OK<?>) result).getData());
            } else {
                activity.dropPlaceholders();
            }
        }
    }
}
