/*
 * Downloads one mail attachment and shows it as a page of an attachment gallery. The page has a
 * status card that shows loading progress, a ready file, a failed load or denied permission, and
 * it offers open, share, save, save-as and save-to-cloud actions. Loading runs through a
 * LoadStrategy, which posts a LoadAttachEvent; the event creates the load command, passes progress
 * on through LoadProgressHandler, and calls back into onAttachLoaded, showLoadError or
 * finishDeleted. When the gallery supplies preview info, the page animates from the preview's
 * screen rectangle on entry and back again on back-press, with subclasses supplying the drawable,
 * the bounds and the layout. The attachFile field gates the file actions and the menu items, and
 * enterAnimator, exitAnimator and animateTransition decide whether visibility changes fade or
 * happen at once.
 */
package ru.pelraro.ui.attachmentsgallery;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.TypeEvaluator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Keep;
import android.support.annotation.NonNull;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.util.Property;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewPropertyAnimator;
import android.view.ViewTreeObserver;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.LinearInterpolator;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.network.connectionclass.ConnectionQuality;

import gmail.google.mail.app.R;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import javax.annotation.Nullable;

import ru.pelraro.ConnectionClassSelector;
import ru.pelraro.MailApplication;
import ru.pelraro.analytics.Analytics;
import ru.pelraro.analytics.AnalyticsHolder;
import ru.pelraro.analytics.NullContextWrapper;
import ru.pelraro.ctrl.dialogs.CloudSaveDialogFactory;
import ru.pelraro.ctrl.dialogs.SaveToCloudDialog;
import ru.pelraro.fragments.adapter.AttachmentViewBinder;
import ru.pelraro.fragments.adapter.FileTypeResolver;
import ru.pelraro.fragments.mailbox.AccessFragment;
import ru.pelraro.fragments.mailbox.PermissionCheckEvent;
import ru.pelraro.fragments.view.AnimatingView;
import ru.pelraro.fragments.view.ClipRelativeLayout;
import ru.pelraro.mailbox.cmd.BaseCommand;
import ru.pelraro.mailbox.cmd.Cancelable;
import ru.pelraro.mailbox.cmd.ClassFilterCommandGroup;
import ru.pelraro.mailbox.cmd.attachments.SaveAttachCommand;
import ru.pelraro.mailbox.cmd.server.CommandStatus;
import ru.pelraro.mailbox.cmd.server.CommandStatusHelper;
import ru.pelraro.mailbox.cmd.server.LoadAttachesCommand;
import ru.pelraro.mailbox.cmd.server.MailCommandStatus;
import ru.pelraro.mailbox.content.AccessCallBack;
import ru.pelraro.mailbox.content.AccessCallBackHolder;
import ru.pelraro.mailbox.content.AccessibilityException;
import ru.pelraro.mailbox.content.Attach;
import ru.pelraro.mailbox.content.AttachInformation;
import ru.pelraro.mailbox.content.AttachmentHelper;
import ru.pelraro.mailbox.content.FileType;
import ru.pelraro.mailbox.content.MailFeature;
import ru.pelraro.mailbox.content.Permission;
import ru.pelraro.mailbox.content.ProgressDetachable;
import ru.pelraro.mailbox.content.impl.CommonDataManager;
import ru.pelraro.ui.BackPressHandler;
import ru.pelraro.ui.MailFileBrowserActivity;
import ru.pelraro.ui.RequestCode;
import ru.pelraro.util.AndroidVersion;
import ru.pelraro.util.FileNameUtils;
import ru.pelraro.util.FileSizeFormatter;
import ru.pelraro.util.immerse.ImmerseEffect;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

/**
 * Subclasses supply the layout, the menu, the preview drawable and its bounds, the content rect,
 * the default background, and whether the enter animation runs.
 */
@LogConfig(logTag = "AttachFragment", logLevel = Level.D)
public abstract class AttachFragment extends AccessFragment implements AttachGalleryCallbacks, BackPressHandler {
    /**
     * Read from the "attach_holder" argument in onCreate; it gives the attachment, whether this
     * page is the current one, and the preview info used by the transitions.
     */
    private AttachPagerAdapter.AttachHolder attachHolder;
    private String mailId;
    private String mailFrom;
    private LoadStrategy loader;
    private TextView progressMessage;
    private View errorLoadingContainer;
    private View unknownFileContainer;
    private View permissionDeniedContainer;
    private ProgressBar progressBar;
    /**
     * Click handler for the cancel button, built around the load command by setLoadCommand; it is
     * null until a load event delivers its command, and bindCancel installs its own listener
     * directly.
     */
    private View.OnClickListener cancelListener;
    /**
     * Set by showPermissionDenied; the permission button requests exactly these and throws if it
     * is clicked while this is still null.
     */
    private List<Permission> deniedPermissions;
    private final SaveToCloudClickListener retryListener = new SaveToCloudClickListener();
    /**
     * True when onCreate received saved state; a restored page never runs the enter or exit
     * transition, because canPreview and animateTransition both require it to be false.
     */
    private boolean restoredState = false;
    private ClipRelativeLayout fakeWindowBackground;
    private AnimatingView animatingImageView;
    private ClipRelativeLayout animatingImageViewLayout;
    private ClipRelativeLayout whiteViewLayout;
    private View whiteView;

    /**
     * Set by handleBackPressed once the exit transition is requested; onSaveInstanceState stores
     * it under NEED_SHOW_ERROR_AREA, and it stops onShown from enabling the menu.
     */
    private boolean finishRequested;

    /**
     * Image attachments get ImageFragment and all others get UnknownFileFragment. Null args throw
     * IllegalArgumentException, and args must hold an AttachHolder under "attach_holder" for the
     * cast and the getAttach call to succeed.
     */
    public static AttachFragment create(Bundle args) {
        AttachFragment fragment;
        if (args == null) {
            throw new IllegalArgumentException("Arguments not found");
        }
        if (AttachmentHelper.isImage(((AttachPagerAdapter.AttachHolder) args.getSerializable("attach_holder")).getAttach())) {
            fragment = new ImageFragment();
        } else {
            fragment = new UnknownFileFragment();
        }
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Downloaded copy of the attachment, set through setDownloadedFile by onFileReady or from
     * saved state; hasFile treats null, missing and zero-length files the same, and every file
     * action checks it first.
     */
    @Nullable
    private File attachFile;

    /**
     * Looked up on the host activity in onAttach and cleared in onDetach, so it is null while the
     * fragment is detached; closeWithAnimation reads it to show the immerse effect.
     */
    @Nullable
    private AttachFragment.ImmerseEffectProvider immerseEffectProvider;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        immerseEffectProvider = FileSizeFormatter.findListener(activity, ImmerseEffectProvider.class);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        // The strategy is chosen before the arguments are read; buildEvent reads mailId, mailFrom
        // and the attachment later, when a load is actually posted.
        initLoader();
        attachHolder = (AttachPagerAdapter.AttachHolder) args.getSerializable("attach_holder");
        mailId = args.getString("mail_id");
        mailFrom = args.getString("from");
        restoredState = savedInstanceState != null;
        // The transition runs only on a fresh creation of the current page with preview info;
        // otherwise views change visibility without fading.
        if (!restoredState && getPreviewInfo() != null && isAttachCurrent()) {
            animateTransition = true;
        } else {
            animateTransition = false;
        }
        // This key ends up holding finishRequested, because it is written last in
        // onSaveInstanceState, so a page recreated after a back-press close finishes the activity
        // at once.
        if (savedInstanceState != null && savedInstanceState.getBoolean(NEED_SHOW_ERROR_AREA)) {
            getActivity().finish();
        }

    }

    /**
     * When the measured quality is ConnectionQuality.GOOD, the eager strategy is chosen unless
     * AndroidVersion.getVersion() is at most 2013, in which case the deferred one is. The fallback
     * callable also installs the deferred strategy. Eager posts a load as soon as restoreState
     * calls onStart, while deferred waits for onShown.
     */
    private void initLoader() {
        Callable goodConnectionCallable = new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                loader = AndroidVersion.getVersion() <= 2013 ? new DeferredLoadStrategy(AttachFragment.this) : new EagerLoadStrategy(AttachFragment.this);
                return null;
            }
        };
        Callable fallbackCallable = new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                loader = new DeferredLoadStrategy(AttachFragment.this);
                return null;
            }
        };
        new ConnectionClassSelector.Builder<>(getContext())
                .setFallback(fallbackCallable)
                .addCallable(ConnectionQuality.GOOD, goodConnectionCallable)
                .build()
                .select();
    }

    @Override
    public void onDetach() {
        immerseEffectProvider = null;
        super.onDetach();
    }

    protected boolean isAttachCurrent() {
        return attachHolder.isCurrent();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        // The subclass layout must contain every id used in bindViews, plus attach_container and
        // preview_container.
        final View root = inflater.inflate(getLayoutResId(), container, false);
        bindViews(root);
        final View attachContainer = root.findViewById(R.id.attach_container);
        AttachmentViewBinder binder = new AttachmentViewBinder(getActivity());
        binder.bindView(attachContainer, getAttach2());

        // The animated entry needs both a transition request and a thumbnail that is already
        // bound. The pre-draw listener waits for layout, so that computeStartRect reads valid
        // screen positions, and removes itself so the animation starts once.
        if (animateTransition && binder.isThumbnailLoaded(attachContainer, getAttach2())) {
            final View previewContainer = root.findViewById(R.id.preview_container);
            previewContainer.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {

                @Override
                public boolean onPreDraw() {
                    previewContainer.getViewTreeObserver().removeOnPreDrawListener(this);
                    startEnterAnimation(root, savedInstanceState);
                    return true;
                }
            });
        } else {
            // Without a transition, the content is set up at once and the menu is enabled; on the
            // animated path, setupContent runs later from resetToPreview or startEnterAnimation.
            setupContent(savedInstanceState, root);
            enableOptionsMenu();
        }


        return root;
    }

    /**
     * When the subclass disables animation, the content is set up directly; animateTransition
     * stays true here, so the views shown by setupContent fade in.
     */
    private void startEnterAnimation(View root, Bundle savedInstanceState) {
        if (isAnimationEnabled()) {
            runEnterAnimation();
        } else {
            setupContent(savedInstanceState, root);
        }
    }

    /**
     * startRect is the preview's screen rectangle relative to the animating layout, and endRect is
     * the subclass content rect; captureBounds refreshes both, and they are passed to the enter
     * and exit animator lists.
     */
    private Rect startRect;
    private Rect endRect;

    protected void captureBounds() {
        startRect = computeStartRect();
        endRect = getContentRect();
    }

    /**
     * The bounds must be captured first, because setPreviewLayout places whiteView at startRect
     * before the clip is applied.
     */
    private void prepareEnter() {
        captureBounds();
        setPreviewImage();
        setPreviewLayout(startRect);
        applyClipBounds();
    }

    /**
     * The decor view background is cleared so that only fakeWindowBackground's animated color
     * shows behind the page. Whenever the AnimatingView reports a bounds change, onEnterFinished
     * recaptures the bounds and snaps the preview to endRect.
     */
    protected void beginEnterTransition() {
        setWindowBackground(COLOR_TRANSPARENT);
        prepareEnter();
        getAnimatingView().setListener(new AnimatingView.Listener() {

            @Override
            public void onBoundsChanged(int left, int top, int right, int bottom) {
                onEnterFinished();
            }
        });
    }

    @SuppressLint("NewApi")
    protected void applyClipBounds() {
        whiteViewLayout.setClipBounds(getClipRect());
    }

    /**
     * The clip spans from x 0 and the toolbar's minimum height down to the right and bottom edges
     * of the animating layout's visible rect. For example, a visible rect of (0,0,1080,1920) with
     * a toolbar height of 168 px gives Rect(0,168,1080,1920).
     */
    protected Rect getClipRect() {
        Rect rect = new Rect();
        animatingImageViewLayout.getGlobalVisibleRect(rect);
        return new Rect(0, getResources().getDimensionPixelSize(R.dimen.toolbar_min_height), rect.right, rect.bottom);
    }

    /**
     * Converts the preview's absolute screen position into coordinates local to the animating
     * layout. For example, a start of (300,500) and a layout at (0,80) with a 200×150 preview give
     * Rect(300,420,500,570).
     */
    private Rect computeStartRect() {
        int[] location = new int[2];
        this.animatingImageViewLayout.getLocationOnScreen(location);
        int left = getPreviewInfo().startX - location[0];
        int top = getPreviewInfo().startY - location[1];
        return new Rect(left, top, getPreviewInfo().width + left, getPreviewInfo().height + top);
    }

    /**
     * Reads the current color of fakeWindowBackground, so the exit fade starts wherever the enter
     * fade stopped. A missing drawable or a color of -1 falls back to the subclass default. The
     * cast requires a ColorDrawable background.
     */
    private int getBackgroundColor() {
        ColorDrawable backgroundColor = (ColorDrawable) fakeWindowBackground.getBackground();
        return backgroundColor == null || backgroundColor.getColor() == -1 ? getDefaultBackground() : backgroundColor.getColor();
    }

    /**
     * Sizes whiteView to the rect and positions it through its left and top margins. For example,
     * Rect(300,420,500,570) gives a 200×150 view at margins 300 and 420.
     */
    private void setPreviewLayout(Rect rect) {
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(rect.right - rect.left, rect.bottom - rect.top);
        layoutParams.setMargins(rect.left, rect.top, 0, 0);
        whiteView.setLayoutParams(layoutParams);
    }

    /**
     * When the exit animation cancels this set, the Animator contract still calls onAnimationEnd
     * after onAnimationCancel. The cancelled flag stops resetToPreview from rebuilding content in
     * that case, and the isAdded check covers a detached fragment.
     */
    private void runEnterAnimation() {
        beginEnterTransition();
        enterAnimator = new AnimatorSet();
        enterAnimator.addListener(new AnimatorListenerAdapter() {
            private boolean cancelled = false;

            @Override
            public void onAnimationEnd(Animator animation) {
                if (!cancelled && isAdded()) {
                    AttachFragment.this.resetToPreview();
                }
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                cancelled = true;
            }
        });
        // The host activity must implement Animator.AnimatorListener; otherwise this cast throws.
        enterAnimator.addListener((Animator.AnimatorListener) getActivity());
        enterAnimator.playTogether(createEnterAnimators(startRect, endRect));
        // Records how far the enter animation got, which getExitDuration uses to shorten the
        // reverse animation.
        interpolator = new TrackingInterpolator();
        enterAnimator.setInterpolator(interpolator);
        enterAnimator.setDuration(getAnimationDuration());
        enterAnimator.start();
    }

    protected long getAnimationDuration() {
        return ANIMATION_DURATION;
    }

    /**
     * By default, the only animation fades fakeWindowBackground from transparent white to the
     * subclass default color; the rects are there for overrides that also move the preview.
     */
    protected List<Animator> createEnterAnimators(Rect startRect, Rect endRect) {
        return Arrays.asList(
                createBackgroundAnimator(Color.argb(0, 255, 255, 255), getDefaultBackground(), getAnimationDuration()));
    }

    /**
     * The "backgroundColor" property name resolves to setBackgroundColor on the layout.
     * ColorEvaluator replaces the integer evaluator that ofInt would otherwise use.
     */
    protected ObjectAnimator createBackgroundAnimator(int startColor, int endColor, long duration) {
        ObjectAnimator bgAnim = ObjectAnimator.ofInt(fakeWindowBackground, "backgroundColor", startColor, endColor);
        bgAnim.setEvaluator(new ColorEvaluator());
        bgAnim.setDuration(duration);
        return bgAnim;
    }

    protected void bindViews(View root) {
        errorLoadingContainer = root.findViewById(R.id.error_loading_container);
        permissionDeniedContainer = root.findViewById(R.id.permission_denied_container);
        progressBar = (ProgressBar) root.findViewById(R.id.determinate_progress);
        progressMessage = (TextView) root.findViewById(R.id.progress_message);
        unknownFileContainer = root.findViewById(R.id.unknown_file_container);
        whiteView = root.findViewById(R.id.white_view);
        fakeWindowBackground = (ClipRelativeLayout) root.findViewById(R.id.fake_window_background);
        animatingImageView = (AnimatingView) root.findViewById(R.id.animating_image_view);
        animatingImageViewLayout = (ClipRelativeLayout) root.findViewById(R.id.animating_image_view_layout);
        whiteViewLayout = (ClipRelativeLayout) root.findViewById(R.id.white_view_layout);
    }

    /**
     * The window turns black only for the current page or a restored one. restoreDownloaded runs
     * before restoreState, so that hasFile sees the restored file. The last call reports
     * onAnimationCancel(null) to the same activity listener that the animator sets notify.
     */
    protected void setupContent(final Bundle savedInstanceState, View root) {
        if (isAttachCurrent() || savedInstanceState != null) {
            setWindowBackground(Color.BLACK);
        }
        bindFileInfo();
        bindButtons();
        restoreSavedState(savedInstanceState);
        updateAttachLinkIcon(root);
        ((Animator.AnimatorListener) getActivity()).onAnimationCancel(null);
    }

    protected void setWindowBackground(int color) {
        Drawable colorDrawable = new ColorDrawable(color);
        getActivity().getWindow().getDecorView().setBackgroundDrawable(colorDrawable);
    }

    /**
     * The subclass menu is inflated first, then the shared gallery items.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(getMenuResId(), menu);
        inflater.inflate(R.menu.attachments_gallery_additional, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * Items that need a downloaded file are enabled only while hasFile is true. The cloud item is
     * removed entirely when the account lacks MailFeature.SAVE_TO_CLOUD.
     */
    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        for (int position = 0; position < menu.size(); position++) {
            if (isFileDependentItem(menu.getItem(position).getItemId())) {
                menu.getItem(position).setEnabled(hasFile());
            }
        }
        MenuItem item = menu.findItem(R.id.toolbar_action_save_to_cloud);
        if (item != null && !CommonDataManager.from(getActivity()).isFeatureSupported(MailFeature.SAVE_TO_CLOUD)) {
            menu.removeItem(item.getItemId());
        }
    }

    /**
     * True for every item except the three listed, which work without a downloaded copy.
     */
    private static boolean isFileDependentItem(int itemId) {
        return !Arrays.asList(
                R.id.toolbar_action_save_to_cloud,
                R.id.toolbar_action_share_all_attachments,
                R.id.toolbar_action_save_all_attachments).contains(itemId);
    }

    /**
     * Save writes straight to the default attachment directory. Save-as, share and open go through
     * permission-checked events whose access step calls saveAs, share or openExternal. Unhandled
     * ids are passed to super, but false is returned whatever super gives.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean res = true;
        switch (item.getItemId()) {
            case R.id.toolbar_action_save_to_cloud:
                saveToCloud();
                break;
            case R.id.toolbar_action_save_attach:
                final String directory = AttachmentHelper.getDefaultAttachDirectory();
                saveAttachTo(directory);
                break;
            case R.id.toolbar_action_save_as:
                postAccessEvent(new SaveAsEvent(this));
                break;
            case R.id.toolbar_action_share:
                postAccessEvent(new ShareEvent(this));
                break;
            case R.id.toolbar_action_open:
                postAccessEvent(new OpenExternalEvent(this));
                break;
            default:
                res = false;
                super.onOptionsItemSelected(item);
                break;
        }
        return res;
    }

    /**
     * The tag lookup keeps repeated taps from adding a second dialog. commitAllowingStateLoss lets
     * the call succeed after state is saved, for example when it comes from the retry snackbar.
     * Only Attach instances can be saved to the cloud; other types get a toast. Analytics is
     * logged only while the fragment is added, and NullContextWrapper marks the detached case.
     */
    @Analytics
    private void saveToCloud() {
        if (getAttach2() instanceof Attach) {
            SaveToCloudDialog dialogFragment = (SaveToCloudDialog) getFragmentManager().findFragmentByTag("SAVE_ATTACH_TO_CLOUD");
            if (dialogFragment == null) {
                dialogFragment = CloudSaveDialogFactory.newInstance((Attach) getAttach2());
                dialogFragment.bindTarget(this, RequestCode.SAVE_TO_CLOUD);
                getFragmentManager().beginTransaction().add(dialogFragment, "SAVE_ATTACH_TO_CLOUD").commitAllowingStateLoss();
            }
        } else {
            Toast.makeText(getActivity(), R.string.save_to_cloud_unsupported_attachments_one, Toast.LENGTH_SHORT).show();
        }
        ContextWrapper wrapper;
        if (isAdded()) {
            wrapper = getActivity();
        } else {
            wrapper = new NullContextWrapper();
        }
        final Map<String, String> extraParams = new LinkedHashMap<>();
        extraParams.put("Action", String.valueOf("SaveToCloud"));
        if (!(wrapper instanceof NullContextWrapper)) {
            AnalyticsHolder.getLogger(wrapper).logEvent("Message_Attach_Action", extraParams);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The key written here is overwritten four lines below, so only finishRequested is kept
        // under NEED_SHOW_ERROR_AREA.
        outState.putBoolean(NEED_SHOW_ERROR_AREA, isErrorVisible());
        outState.putBoolean(LOADING_PROCESSED, isProgressVisible());
        // A File is Serializable, so the path of the downloaded copy survives recreation;
        // restoreDownloaded drops it if the file has since vanished or is empty.
        outState.putSerializable(NEW_SUCCESS_DOWNLOAD_FOR_FILE, attachFile);
        outState.putBoolean(NEED_SHOW_ERROR_AREA, finishRequested);
    }

    /**
     * Opens the file in another app through an ACTION_VIEW intent. Without a file, it refreshes
     * the menu and shows the failed state. The analytics step follows the same added-only pattern
     * as saveToCloud.
     */
    @Analytics
    public void openExternal() {
        if (hasFile()) {
            openFile(createViewIntent(attachFile));
        } else {
            showFallbackView();
        }
        ContextWrapper wrapper;
        if (isAdded()) {
            wrapper = getActivity();
        } else {
            wrapper = new NullContextWrapper();
        }
        final Map<String, String> extraParams = new LinkedHashMap<>();
        extraParams.put("Action", String.valueOf("OpenExternal"));
        if (!(wrapper instanceof NullContextWrapper)) {
            AnalyticsHolder.getLogger(wrapper).logEvent("Message_Attach_Action", extraParams);
        }
    }

    /**
     * Sends the file through an ACTION_SEND chooser-free intent. Without a file, it falls back to
     * the failed state, then logs "Share".
     */
    @Analytics
    public void share() {
        if (hasFile()) {
            openFile(createShareIntent(attachFile));
        } else {
            showFallbackView();
        }
        ContextWrapper wrapper;
        if (isAdded()) {
            wrapper = getActivity();
        } else {
            wrapper = new NullContextWrapper();
        }
        final Map<String, String> extraParams = new LinkedHashMap<>();
        extraParams.put("Action", String.valueOf("Share"));
        if (!(wrapper instanceof NullContextWrapper)) {
            AnalyticsHolder.getLogger(wrapper).logEvent("Message_Attach_Action", extraParams);
        }
    }

    /**
     * The destination keeps only the last name component of the attachment. The save itself runs
     * in SaveToFolderEvent after its permission check, and a missing file shows the failed state
     * instead.
     */
    @Analytics
    public void saveAttachTo(String dirPath) {
        if (hasFile()) {
            File destinationFile = buildTargetFile(dirPath, getAttach2());
            postAccessEvent(new SaveToFolderEvent(AttachFragment.this, new File(dirPath), attachFile, destinationFile));
        } else {
            showFallbackView();
        }
        ContextWrapper wrapper;
        if (isAdded()) {
            wrapper = getActivity();
        } else {
            wrapper = new NullContextWrapper();
        }
        final Map<String, String> extraParams = new LinkedHashMap<>();
        extraParams.put("Action", String.valueOf("Save"));
        if (!(wrapper instanceof NullContextWrapper)) {
            AnalyticsHolder.getLogger(wrapper).logEvent("Message_Attach_Action", extraParams);
        }
    }

    /**
     * Opens the file browser limited to folder selection. The chosen folder comes back through
     * onRequestResult as SAVE_ATTACHMENT, with EXT_FOLDER_FOR_SAVE, and goes to saveAttachTo.
     */
    @Analytics
    public void saveAs() {
        Intent intent = new Intent(getActivity(), MailFileBrowserActivity.class);
        intent.putExtra("extra_only_folder", true);
        startActivityWithCode(intent, RequestCode.SAVE_ATTACHMENT);
        getActivity().overridePendingTransition(R.anim.open_up_activity, R.anim.close_up_activity);
        ContextWrapper wrapper;
        if (isAdded()) {
            wrapper = getActivity();
        } else {
            wrapper = new NullContextWrapper();
        }
        final Map<String, String> extraParams = new LinkedHashMap<>();
        extraParams.put("Action", String.valueOf("SaveAs"));
        if (!(wrapper instanceof NullContextWrapper)) {
            AnalyticsHolder.getLogger(wrapper).logEvent("Message_Attach_Action", extraParams);
        }
    }

    @Override
    public void onRequestResult(RequestCode requestCode, int resultCode, Intent data) {
        super.onRequestResult(requestCode, resultCode, data);
        switch (requestCode) {
            case SAVE_ATTACHMENT:
                if (resultCode == Activity.RESULT_OK) {
                    saveAttachTo(data.getStringExtra("EXT_FOLDER_FOR_SAVE"));
                }
                break;
            case SAVE_TO_CLOUD:
                // The cloud dialog reports a failed upload as RESULT_CANCELED with a "retry"
                // extra; a plain cancel shows nothing.
                if (resultCode == Activity.RESULT_CANCELED && (data != null && data.getBooleanExtra("retry", false))) {
                    showRetrySnackbar();
                }
                break;
        }
    }

    /**
     * The snackbar is anchored to the activity content view, and its action runs saveToCloud again
     * through retryListener.
     */
    private void showRetrySnackbar() {
        String message = getString(R.string.save_to_cloud_unable_to_upload_one);
        Snackbar.make(getActivity().getWindow().getDecorView().findViewById(android.R.id.content), message, Snackbar.LENGTH_SHORT)
                .setAction(getString(R.string.retry), retryListener)
                .show();
    }

    /**
     * A zero-length file counts as absent, so an interrupted download never enables the file
     * actions.
     */
    public boolean hasFile() {
        return attachFile != null && attachFile.exists() && attachFile.length() > 0;
    }

    /**
     * The page left the screen: a page that shows a zoomable image returns it to its initial
     * scale. Pages without an image have nothing to restore.
     */
    public void restoreImage() {
    }

    /**
     * Skipped while the fragment has no activity.
     */
    public void enableOptionsMenu() {
        if (getActivity() != null) {
            setHasOptionsMenu(true);
        }
    }

    /**
     * Reads the same key that onCreate checks; with a null bundle it is false.
     */
    protected boolean shouldShowError(Bundle savedInstanceState) {
        return savedInstanceState != null && savedInstanceState.getBoolean(NEED_SHOW_ERROR_AREA, false);
    }

    private boolean isProgressVisible() {
        return progressBar != null && progressBar.getVisibility() == View.VISIBLE;
    }

    protected AttachInformation getAttach2() {
        return attachHolder.getAttach();
    }

    protected View getUnknownFileContainer() {
        return unknownFileContainer;
    }

    /**
     * Shows the file card with its size and hides every other state. hideOpenButton passes false
     * to updateOpenVisibility, which forces unknownFormat to false, so the open button becomes
     * visible and the unsupported-format message hidden.
     */
    protected void showUnknownFile() {
        setVisibilityAnimated(true, unknownFileContainer);
        setVisibilityAnimated(false, errorLoadingContainer, permissionDeniedContainer, progressBar, progressMessage);
        View unknownFileFileSize = unknownFileContainer.findViewById(R.id.unknown_file_size);
        setVisibilityAnimated(true, unknownFileFileSize);
        View cancelButton = unknownFileContainer.findViewById(R.id.cancel_btn);
        setVisibilityAnimated(false, cancelButton);
        hideOpenButton();
    }

    /**
     * Shows the error container together with the file card, with only the title area left; the
     * open and cancel buttons, the progress and the format message are all hidden.
     */
    protected void showOpenFailed() {
        View openButton = unknownFileContainer.findViewById(R.id.open_btn);
        View cancelButton = unknownFileContainer.findViewById(R.id.cancel_btn);
        View unknownFormat = unknownFileContainer.findViewById(R.id.unsupported_file_format_message);
        setVisibilityAnimated(true, errorLoadingContainer, unknownFileContainer);
        setVisibilityAnimated(false, progressBar, progressMessage, permissionDeniedContainer, openButton, cancelButton, unknownFormat);
    }

    /**
     * Keeps the list for the permission button, then shows the denial panel over the file card.
     */
    protected void showPermissionDenied(List<Permission> deniedPermissions) {
        this.deniedPermissions = deniedPermissions;
        View openButton = unknownFileContainer.findViewById(R.id.open_btn);
        View cancelButton = unknownFileContainer.findViewById(R.id.cancel_btn);
        View unknownFormat = unknownFileContainer.findViewById(R.id.unsupported_file_format_message);
        setVisibilityAnimated(true, unknownFileContainer, permissionDeniedContainer);
        setVisibilityAnimated(false, errorLoadingContainer, progressBar, progressMessage, openButton, cancelButton, unknownFormat);
    }

    /**
     * Builds on showUnknownFile, then swaps in the progress views and the cancel button, and hides
     * the size, the open button and the format message.
     */
    protected void showLoading() {
        showUnknownFile();
        updateProgress();

        setVisibilityAnimated(true, progressBar, progressMessage);
        View openButton = unknownFileContainer.findViewById(R.id.open_btn);
        View cancelButton = unknownFileContainer.findViewById(R.id.cancel_btn);
        View unknownFileFileSize = unknownFileContainer.findViewById(R.id.unknown_file_size);
        View unknownFormat = unknownFileContainer.findViewById(R.id.unsupported_file_format_message);
        setVisibilityAnimated(true, cancelButton);
        setVisibilityAnimated(false, unknownFileFileSize, openButton, unknownFormat);
    }

    protected View getErrorContainer() {
        return errorLoadingContainer;
    }

    /**
     * The menu is invalidated so that onPrepareOptionsMenu enables the file-dependent items now
     * that attachFile is set.
     */
    protected void onFileReady(File file) {
        setDownloadedFile(file);
        invalidateMenu();
        showUnknownFile();
    }

    protected void invalidateMenu() {
        if (getActivity() != null) {
            getActivity().invalidateOptionsMenu();
        }
    }

    /**
     * Calls load directly, so a retry posts a new load event whichever strategy is in use.
     */
    private void retryLoad() {
        showLoading();
        if (getAttach2() != null) {
            getLoader().load();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Retries only for this request code with the single storage permission; grantResults is
        // not read.
        if (requestCode == RequestCode.LOAD_ATTACH_PERMISSION.id() && permissions.length == 1 && Permission.WRITE_EXTERNAL_STORAGE.getName().equals(permissions[0])) {
            retryLoad();
        }
    }

    private void restoreDownloaded(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            final File lastDownloadedFile = (File) savedInstanceState.getSerializable(NEW_SUCCESS_DOWNLOAD_FOR_FILE);
            if (lastDownloadedFile != null) {
                // A saved file that no longer exists or is empty is restored as null, so hasFile
                // stays false.
                setDownloadedFile(!lastDownloadedFile.exists() || lastDownloadedFile.length() <= 0 ? null : lastDownloadedFile);
            }
        }
    }

    /**
     * Three cases: no error flag and a file present shows the file card; no error flag and no file
     * starts loading through the strategy; an error flag shows the failed state. resetToPreview
     * passes null, which always clears the error flag.
     */
    private void restoreState(Bundle savedInstanceState) {
        if (!shouldShowError(savedInstanceState) && hasFile()) {
            showUnknownFile();
        } else if (!shouldShowError(savedInstanceState)) {
            showLoading();
            getLoader().onStart();
        } else {
            showOpenFailed();
        }
    }

    private void bindCancelButton() {
        Button cancelButton = (Button) unknownFileContainer.findViewById(R.id.cancel_btn);
        cancelButton.setOnClickListener(cancelListener);
    }

    private void bindRetryButton() {
        Button retryButton = (Button) errorLoadingContainer.findViewById(R.id.retry_loading_btn);
        retryButton.setOnClickListener(new RetryLoadClickListener());
    }

    private void bindOpenButton() {
        Button openButton = (Button) unknownFileContainer.findViewById(R.id.open_btn);
        openButton.setOnClickListener(new OpenFileClickListener());
    }

    private void bindPermissionButton() {
        Button button = (Button) permissionDeniedContainer.findViewById(R.id.request_permission_btn);
        button.setOnClickListener(new RequestPermissionClickListener());
    }

    /**
     * Wraps the command so that cancelListener can cancel it; bindCancelButton reads this field.
     */
    private void setLoadCommand(Cancelable loadCommand) {
        cancelListener = new CancelClickListener(loadCommand);
    }

    private void hideOpenButton() {
        updateOpenVisibility(false);
    }

    /**
     * unknownFormat is true only when visible is requested and the attachment format is
     * unsupported; in that case the message replaces the open button. openFile passes true after
     * no app can handle the intent.
     */
    private void updateOpenVisibility(boolean visible) {
        boolean unknownFormat = AttachmentHelper.isUnsupportedAttachFormat(getActivity(), getAttach2()) && visible;
        View openButton = unknownFileContainer.findViewById(R.id.open_btn);
        View unknownFormatMessageView = unknownFileContainer.findViewById(R.id.unsupported_file_format_message);
        setVisibilityAnimated(!unknownFormat, openButton);
        setVisibilityAnimated(unknownFormat, unknownFormatMessageView);
    }

    /**
     * Resets the text to zero of the total size. For example, a 3 MB attachment shows "0/3072 KB",
     * since formatSize uses KB up to 5 MB.
     */
    private void updateProgress() {
        progressMessage.setText(buildProgressText(getAttach2()));
        progressBar.setProgress(0);
    }

    private boolean isErrorVisible() {
        return errorLoadingContainer.getVisibility() == View.VISIBLE;
    }

    protected LoadStrategy getLoader() {
        return loader;
    }

    @Keep
    @SuppressWarnings("unused")
    private String getContentType() {
        return getAttach2().getContentType();
    }

    /**
     * The icon shows only for link attachments and cloud attachments.
     */
    private void updateAttachLinkIcon(View root) {
        ImageView attachLinkIcon = (ImageView) root.findViewById(R.id.unknown_file_attachlink_icon);
        setVisibilityAnimated(AttachmentHelper.isAttachLink(getAttach2()) || AttachmentHelper.isCloudAttach(getAttach2()), attachLinkIcon);
    }

    /**
     * When the resolved type has no icon resource (0), the extension text is shown instead. When
     * it has an icon and the extension is known, the icon's top margin is set to 0.
     */
    private void bindFileInfo() {
        String formattedSize = formatSize(getAttach2().getFileSizeInBytes());
        TextView title = (TextView) unknownFileContainer.findViewById(R.id.unknown_file_title);
        TextView fileSize = (TextView) unknownFileContainer.findViewById(R.id.unknown_file_size);
        title.setText(getAttach2().getFullName());
        fileSize.setText(formattedSize);

        FileTypeResolver typeResolver = new FileTypeResolver();
        FileType fileType = (FileType) typeResolver.resolveType(AttachmentHelper.getExtension(getAttach2()), getActivity());
        RelativeLayout iconContainer = (RelativeLayout) unknownFileContainer.findViewById(R.id.unknown_file_icon_container);
        iconContainer.setBackgroundResource(fileType.getBackground());
        ImageView attachIcon = (ImageView) unknownFileContainer.findViewById(R.id.attachment_attach_icon);
        TextView attachExtension = (TextView) unknownFileContainer.findViewById(R.id.attachment_attach_extension);
        if (fileType.getRes() == 0) {
            attachIcon.setVisibility(View.INVISIBLE);
            attachExtension.setVisibility(View.VISIBLE);
            attachExtension.setText(AttachmentViewBinder.getExtensionWithoutDot(getAttach2()));
        } else {
            attachIcon.setVisibility(View.VISIBLE);
            attachExtension.setVisibility(View.INVISIBLE);
            attachIcon.setImageResource(fileType.getRes());
            if (FileTypeResolver.isKnownExtension(AttachmentHelper.getExtension(getAttach2()), getActivity())) {
                final RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) attachIcon.getLayoutParams();
                layoutParams.setMargins(layoutParams.leftMargin, 0, layoutParams.rightMargin, layoutParams.bottomMargin);
                attachIcon.setLayoutParams(layoutParams);
            }
        }
    }

    /**
     * Each button is bound to its own listener; the cancel button gets whatever cancelListener
     * holds at this moment.
     */
    private void bindButtons() {
        bindRetryButton();
        bindOpenButton();
        bindCancelButton();
        bindPermissionButton();
    }

    private void restoreSavedState(Bundle savedInstanceState) {
        restoreDownloaded(savedInstanceState);
        restoreState(savedInstanceState);
    }

    /**
     * RESULT_CANCELED with MAIL_DELETED tells the caller that the attachment no longer exists on
     * the server.
     */
    private void finishDeleted() {
        final Intent intent = new Intent().putExtra(MAIL_DELETED, true);
        getActivity().setResult(Activity.RESULT_CANCELED, intent);
        getActivity().finish();
    }

    /**
     * Does nothing while detached. The no-network toast is added on top of the usual failed state.
     */
    private void showLoadError() {
        if (getActivity() != null) {
            if (!FileSizeFormatter.hasNetwork(getActivity())) {
                Toast.makeText(getActivity(), R.string.mapp_restore_inet, Toast.LENGTH_SHORT).show();
            }
            showFallbackView();
        }
    }

    private void showFallbackView() {
        invalidateMenu();
        showOpenFailed();
    }

    /**
     * The result map is keyed by attachment, so the file for this page is looked up by its own
     * AttachInformation; a missing entry or file counts as a load error.
     */
    private void onAttachLoaded(Map<AttachInformation, File> results) {
        File file = results.get(attachHolder.getAttach());
        if (file != null && file.exists()) {
            if (hasMemoryHeadroom(0.9)) {
                clearImageCache();
            }
            onFileReady(file);
        } else {
            showLoadError();
        }
    }

    /**
     * True when the heap already allocated exceeds the given fraction of the maximum. For example,
     * with a 256 MB maximum and 240 MB allocated, 240 > 230.4, so the image cache is cleared.
     */
    private boolean hasMemoryHeadroom(double percents) {
        long max = Runtime.getRuntime().maxMemory();
        return Runtime.getRuntime().totalMemory() > max * percents;
    }

    private void clearImageCache() {
        ((MailApplication) getContext().getApplicationContext()).getImageLoader().getImageCache().clear();
    }

    /**
     * A total of 0 is ignored, which avoids dividing by zero. For example, 524288 of 2097152 bytes
     * gives 100*524288/2097152 = 25 percent, and the product is computed in long before the cast.
     */
    private void updateDownloadProgress(long loaded, long total) {
        if (progressBar == null || total == 0) {
            return;
        }
        String current = FileSizeFormatter.format(getActivity(), loaded);
        String max = FileSizeFormatter.format(getActivity(), total);
        String progressText = String.format("%s / %s", current, max);
        progressMessage.setText(progressText);
        if (total > 0) {
            int progress = (int) (100 * loaded / total);
            progressBar.setProgress(progress);
        }
    }

    /**
     * The menu is refreshed once a command exists so that its item states match the loading phase.
     */
    private void onLoadCommandCreated(Cancelable loadCommand) {
        bindCancel(loadCommand);
        invalidateMenu();
    }

    private void setDownloadedFile(File downloadedFile) {
        attachFile = downloadedFile;
    }

    /**
     * Installs a cancel listener for this command, replacing the one bindCancelButton set, and
     * switches to the loading state.
     */
    private void bindCancel(Cancelable loadCommand) {
        Button cancelButton = (Button) unknownFileContainer.findViewById(R.id.cancel_btn);
        cancelButton.setOnClickListener(new CancelClickListener(loadCommand));
        showLoading();
    }

    /**
     * When no app can handle the intent, the open button may be swapped for the unsupported-format
     * message. A SecurityException only produces the toast.
     */
    private void openFile(Intent intent) {
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(getActivity(), R.string.application_unavailable_to_open_this_file, Toast.LENGTH_SHORT).show();
            updateOpenVisibility(true);
        } catch (SecurityException e) {
            Toast.makeText(getActivity(), R.string.application_unavailable_to_open_this_file, Toast.LENGTH_SHORT).show();
        }
    }

    private static String buildProgressText(AttachInformation attach) {
        // A null attachment gives an empty string.
        return attach == null ? "" : String.format("0/%s", formatSize(attach.getFileSizeInBytes()));
    }

    /**
     * Sizes above 5 MB are shown in MB and the rest in KB, both rounded. For example, 10485760
     * bytes gives "10 MB", and exactly 5 MB gives "5120 KB".
     */
    private static String formatSize(double bytes) {
        return bytes > 5 * MEGABYTE ? String.valueOf(Math.round(bytes / MEGABYTE)) + " MB" : String.valueOf(Math.round(bytes / KILOBYTE)) + " KB";
    }

    /**
     * Path parts in the attachment name are dropped. For example, "docs/report.pdf" saved to
     * "/sdcard/Download" becomes "/sdcard/Download/report.pdf".
     */
    private static File buildTargetFile(String dirPath, AttachInformation attach) {
        StringBuilder sb = new StringBuilder(dirPath);
        sb.append(File.separator).append(new File(attach.getFullName()).getName());
        return new File(sb.toString());
    }

    /**
     * Animates a drawable's bounds from startRect to endRect through BoundsProperty and
     * RectEvaluator, eased in and out.
     */
    protected ObjectAnimator createBoundsAnimator(Drawable target, Rect startRect, Rect endRect, long duration) {
        ObjectAnimator animator = ObjectAnimator.ofObject(target, new BoundsProperty(), new RectEvaluator(), startRect, endRect);
        animator.setInterpolator(new AccelerateDecelerateInterpolator());
        animator.setDuration(duration);
        return animator;
    }

    /**
     * Uses a wildcard MIME type with the file URI as EXTRA_STREAM, and logs
     * "Sharing_Provider_Action" with empty params only while the fragment is added.
     */
    @Analytics
    private Intent createShareIntent(@NonNull File file) {
        Uri shareUri = FileNameUtils.getUri(getContext(), file);
        Intent shareIntent = new Intent();
        shareIntent.setAction(Intent.ACTION_SEND);
        shareIntent.putExtra(Intent.EXTRA_STREAM, shareUri);
        shareIntent.setType("*/*");
        ContextWrapper contextWrapper;
        if (isAdded()) {
            contextWrapper = getActivity();
        } else {
            contextWrapper = new NullContextWrapper();
        }
        Map<String, String> params = new LinkedHashMap<>();
        if (!(contextWrapper instanceof NullContextWrapper)) {
            AnalyticsHolder.getLogger(contextWrapper).logEvent("Sharing_Provider_Action", params);
        }
        return shareIntent;
    }

    private Intent createViewIntent(@NonNull File file) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // The flag grants the receiving app read access to the URI from FileNameUtils.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.setDataAndType(FileNameUtils.getUri(getContext(), file),
                FileNameUtils.getMimeType(file, false, null));
        return intent;
    }

    /**
     * Back is consumed only when the page came from a preview and was not restored; otherwise
     * false lets the caller handle it.
     */
    @Override
    public boolean handleBackPressed() {
        boolean handled;

        if (canPreview()) {
            finishRequested = true;
            closeWithAnimation();
            final View previewContainer = getView().findViewById(R.id.preview_container);
            // The exit animation starts on the next pre-draw pass, once the menu and immerse
            // changes are laid out; the listener removes itself so it runs once.
            previewContainer.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {

                @Override
                public boolean onPreDraw() {
                    previewContainer.getViewTreeObserver().removeOnPreDrawListener(this);
                    runExitAnimation();
                    return true;
                }
            });
            // The exit animation starts on the next pre-draw pass
            previewContainer.invalidate();
            handled = true;
        } else {
            handled = false;
        }
        return handled;
    }

    /**
     * Turns the menu back on and shows the provider's immerse effect if one is present.
     */
    protected void closeWithAnimation() {
        enableOptionsMenu();
        ImmerseEffectProvider immerseEffectProvider = getImmerseProvider();
        if (immerseEffectProvider != null && immerseEffectProvider.getImmerseEffect() != null) {
            immerseEffectProvider.getImmerseEffect().show();
        }
    }

    /**
     * Builds the exit set only once, so repeated back presses do not restart it. It then cancels a
     * running enter set; the enter listener's cancelled flag stops resetToPreview. Because
     * prepareExit runs first, it still sees enterAnimator set and keeps the in-flight enter
     * layout. When the exit ends, the activity is finished if the fragment is still added.
     */
    protected void runExitAnimation() {
        if (exitAnimator == null) {
            animateTransition = true;
            prepareExit();
            exitAnimator = new AnimatorSet();
            exitAnimator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    if (isAdded()) {
                        AttachFragment.this.getActivity().finish();
                    }
                }
            });
            exitAnimator.addListener((Animator.AnimatorListener) getActivity());
            exitAnimator.playTogether(createExitAnimators(startRect, endRect));
            exitAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
            exitAnimator.setDuration(getExitDuration());
            exitAnimator.start();
        }
        if (enterAnimator != null) {
            enterAnimator.cancel();
            enterAnimator = null;
        }
    }

    /**
     * The enter interpolator's last input, from 0 to 1, or 1 when no enter animation ran.
     */
    protected float getAnimationScale() {
        return interpolator == null ? 1.0f : interpolator.getLastInput();
    }
    
    /**
     * If no enter animation exists, the preview state is rebuilt and snapped to endRect, so that
     * the exit starts from the content position.
     */
    protected void prepareExit() {
        setWindowBackground(COLOR_TRANSPARENT);
        if (enterAnimator == null) {
            prepareEnter();
            setPreviewBounds(endRect);
        }
    }

    /**
     * Null or empty view lists are ignored. Once the exit animation has started, only hiding is
     * applied. Showing fades in, but only for views not already visible and only while
     * animateTransition is true; all other cases set VISIBLE or INVISIBLE at once.
     */
    protected void setVisibilityAnimated(boolean visibility, View... views) {
        if ((views != null)
                && (views.length > 0)
                && (exitAnimator == null || !visibility)) {

            for (final View view : views) {
                if (visibility && animateTransition) {
                    if (view.getVisibility() != View.VISIBLE) {
                        fadeIn(view);
                    }
                } else {
                    view.setVisibility(visibility ? View.VISIBLE : View.INVISIBLE);
                }
            }
        }
    }

    /**
     * Fades to alpha 0 over 200 ms and only then makes the view INVISIBLE.
     */
    protected void fadeOut(final View view) {
        view.setAlpha(1f);
        ViewPropertyAnimator animator = view.animate().alpha(0f);
        animator.setDuration(200L);
        animator.setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                view.setVisibility(View.INVISIBLE);
            }
        });
        animator.start();
    }

    /**
     * view.animate() returns the same animator for a view, so setting this empty listener replaces
     * one a pending fadeOut left, and that fadeOut will not hide the view afterwards.
     */
    private void fadeIn(final View view) {
        view.setVisibility(View.VISIBLE);
        view.setAlpha(0f);
        ViewPropertyAnimator animator = view.animate().alpha(1f);
        animator.setDuration(ANIMATION_DURATION);
        animator.setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
            }

            @Override
            public void onAnimationStart(Animator animation) {
            }
        });
        animator.start();
    }

    /**
     * The menu is enabled here only when no transition is running and no close was requested. For
     * a visible page, onStop is where the deferred strategy posts its load.
     */
    public void onShown() {
        if (!animateTransition && !finishRequested) {
            enableOptionsMenu();
        }
        if (isVisible()) {
            getLoader().onStop();
        }
    }

    /**
     * setupContent runs while animateTransition is still true, so its views fade in; the flag is
     * cleared afterwards.
     */
    protected void resetToPreview() {
        setupContent(null, getView());
        animateTransition = false;
    }

    protected AttachmentGalleryActivity.PreviewInfo getPreviewInfo() {
        return attachHolder.getPreviewInfo();
    }

    /**
     * Both the preview info and a fresh, non-restored creation are needed for the back-press
     * transition.
     */
    public boolean canPreview() {
        return getPreviewInfo() != null && !restoredState;
    }

    protected void setPreviewImage() {
        animatingImageView.setDrawable(getPreviewDrawable());
    }

    /**
     * The exit is scaled by how far the enter got. For example, an enter stopped at input 0.4
     * gives an 80 ms exit, and no enter gives 200 ms.
     */
    protected long getExitDuration() {
        return (long) (ANIMATION_DURATION * getAnimationScale());
    }

    /**
     * Fades the background from its current color to transparent white.
     */
    protected List<Animator> createExitAnimators(Rect startRect, Rect endRect) {
        return Arrays.asList(
            createBackgroundAnimator(getBackgroundColor(), Color.argb(0, 255, 255, 255), getExitDuration()));
    }

    public AnimatingView getAnimatingView() {
        return animatingImageView;
    }

    public ClipRelativeLayout getAnimatingLayout() {
        return animatingImageViewLayout;
    }

    public ClipRelativeLayout getBackgroundLayout() {
        return fakeWindowBackground;
    }

    /**
     * Recaptures the bounds, since layout may have moved, then snaps the preview to the content
     * rect.
     */
    protected void onEnterFinished() {
        captureBounds();
        setPreviewBounds(endRect);
    }


    @Override
    public ImmerseEffect getImmerseEffect() {
        return ImmerseEffect.obtainFallback();
    }

    @Nullable
    public ImmerseEffectProvider getImmerseProvider() {
        return immerseEffectProvider;
    }

    /**
     * Drawable shown in the animating view during the transitions.
     */
    protected abstract Drawable getPreviewDrawable();

    /**
     * Places the preview at the given bounds; called with endRect when the entry finishes or when
     * an exit starts without an entry.
     */
    protected abstract void setPreviewBounds(Rect bounds);

    /**
     * When false, the entry skips animation and the content is set up directly.
     */
    protected abstract boolean isAnimationEnabled();

    protected abstract int getDefaultBackground();

    abstract int getMenuResId();

    /**
     * Target rectangle of the enter animation and start of the exit, in the same coordinates as
     * computeStartRect.
     */
    protected abstract Rect getContentRect();

    protected abstract int getLayoutResId();

    /**
     * Implemented by the host activity, which onAttach looks up; may return null.
     */
    public interface ImmerseEffectProvider {
        @Nullable
        public ImmerseEffect getImmerseEffect();
    }

    /**
     * Loads only when the page is shown: onStart does nothing and onStop posts an event. loaded
     * turns true only when the posted event already reports a created command on return; until
     * then, each onShown posts another event.
     */
    private static class DeferredLoadStrategy extends LoadStrategy {

        public DeferredLoadStrategy(AttachFragment fragment) {
            super(fragment);
        }

        @Override
        public void onStart() {
        }

        @Override
        public void onStop() {
            if (!loaded && buildEvent().isCommandCreated()) {
                loaded = true;
            }
        }
    }

    /**
     * Posts the load as soon as restoreState calls onStart; onShown then does nothing.
     */
    private static class EagerLoadStrategy extends LoadStrategy {

        public EagerLoadStrategy(AttachFragment fragment) {
            super(fragment);
        }

        @Override
        public void onStart() {
            buildEvent();
        }

        @Override
        public void onStop() {
        }
    }

    /**
     * Holds the fragment and builds load events for it; load always posts a new event, whatever
     * the subclass timing.
     */
    protected static abstract class LoadStrategy {
        private AttachFragment fragment;
        protected boolean loaded = false;

        public LoadStrategy(AttachFragment fragment) {
            this.fragment = fragment;
        }

        public void load() {
            buildEvent();
        }

        /**
         * Each call creates and posts a new event with the fragment's mail id, attachment and
         * sender, and returns it so callers can check isCommandCreated.
         */
        protected LoadAttachEvent buildEvent() {
            LoadAttachEvent event = new LoadAttachEvent(getFragment2(),
                    getFragment2().mailId, getFragment2().getAttach2(), getFragment2().mailFrom);
            getFragment2().postAccessEvent(event);
            return event;
        }

        protected AttachFragment getFragment2() {
            return fragment;
        }

        public abstract void onStart();

        public abstract void onStop();
    }

    /**
     * Permission-checked event that starts the download. It outlives fragment recreation,
     * delivering progress and the command to whichever fragment is attached.
     */
    private static class LoadAttachEvent extends PermissionCheckEvent<AttachFragment> {
        private static final long serialVersionUID = 939329304102791265L;

        private final LoadProgressHandler mProgressHandler;
        /**
         * Boxed so that null, before any command exists, reads as false in isCommandCreated.
         */
        private Boolean mIsCommandCreated;
        /**
         * Transient, so it is not serialized with the event; after deserialization it is null
         * until access runs again.
         */
        private transient Cancelable loadCommand;
        private final String mMailId;
        private final String mFrom;
        private final AttachInformation mAttach;

        protected LoadAttachEvent(AttachFragment fragment, String mailId, AttachInformation attach, String from) {
            super(fragment);
            mAttach = attach;
            mMailId = mailId;
            mFrom = from;
            mProgressHandler = new LoadProgressHandler(fragment);
        }

        @Override
        public boolean onCancelled() {
            return false;
        }

        /**
         * After the permission check passes, the command is created and handed to the fragment,
         * first as cancelListener and then through bindCancel with the loading view.
         */
        @Override
        public void access(AccessCallBackHolder holderCallback) throws AccessibilityException {
            super.access(holderCallback);
            loadCommand = loadAttaches(holderCallback, getDataManagerOrThrow());
            deliverCommand(getFragmentOrThrow());
            getFragmentOrThrow().onLoadCommandCreated(loadCommand);
        }

        /**
         * An OK status carries a map from attachment to file. ERROR_ATTACH_NOT_FOUND closes the
         * gallery as deleted, and any other status shows the load error.
         */
        @Override
        public void onComplete(AttachFragment fragment, BaseCommand command) {
            Object status = command.getResult();
            if (CommandStatusHelper.statusOK(status)) {
                fragment.onAttachLoaded((Map<AttachInformation, File>) ((CommandStatus.OK) status).getData());
            } else if (status instanceof MailCommandStatus.ERROR_ATTACH_NOT_FOUND) {
                fragment.finishDeleted();
            } else {
                fragment.showLoadError();
            }
        }

        @Override
        public void onDetach() {
            super.onDetach();
            mProgressHandler.onDetach();
        }

        /**
         * Re-links the progress handler and passes the command to a recreated fragment, so that
         * its cancel button can stop the running download.
         */
        @Override
        public void onAttach(AttachFragment target) {
            super.onAttach(target);
            mProgressHandler.onAttach(target);
            deliverCommand(target);
        }

        /**
         * Requests just this one attachment, with this event as the completion receiver and the
         * progress handler for updates.
         */
        private Cancelable loadAttaches(AccessCallBackHolder accessCallBackHolder, CommonDataManager dataManager)
                throws AccessibilityException {
            Cancelable command = dataManager.loadAttaches(accessCallBackHolder, Collections.singletonList(mAttach),
                    mFrom, mMailId, null, mProgressHandler, this);
            setCommandCreated(true);
            return command;
        }

        private boolean isCommandCreated() {
            return mIsCommandCreated != null && mIsCommandCreated;
        }

        private void setCommandCreated(boolean isCommandCreated) {
            mIsCommandCreated = isCommandCreated;
        }

        private void deliverCommand(AttachFragment target) {
            if (isCommandCreated()) {
                target.setLoadCommand(loadCommand);
            }
        }

        /**
         * Does nothing if the fragment is already gone; otherwise it shows the denial panel with
         * the missing permissions.
         */
        @Override
        public void onPermissionDenied(AccessCallBack accessCallBack, List<Permission> permissions) {
            AttachFragment fragment = getFragment();
            if (fragment != null) {
                fragment.showPermissionDenied(permissions);
            }
        }
    }

    /**
     * Forwards each progress step's downloaded and total byte counts to the fragment currently
     * attached as the target.
     */
    @LogConfig(logTag = "ProgressHandler", logLevel = Level.D)
    private static class LoadProgressHandler extends ProgressDetachable<AttachFragment, LoadAttachesCommand.AttachProgress> {
        private static final long serialVersionUID = 6840020622746984536L;

        public LoadProgressHandler(AttachFragment target) {
            super(target);
        }

        @Override
        protected void onProgressUpdate(final LoadAttachesCommand.AttachProgress progress) {
            getProgressTarget().updateDownloadProgress(progress.getDownloadedSize(), progress.getTotalSize());
        }
    }

    /**
     * Runs share only after the permission check in super.access succeeds, then marks the event
     * done.
     */
    private static class ShareEvent extends PermissionCheckEvent<AttachFragment> {
        private static final long serialVersionUID = -7996211981407718899L;

        protected ShareEvent(AttachFragment fragment) {
            super(fragment);
        }

        @Override
        public void access(AccessCallBackHolder holderCallback) throws AccessibilityException {
            super.access(holderCallback);
            AttachFragment fragment = getFragmentOrThrow();
            fragment.share();
            onEventComplete();
        }
    }

    /**
     * Same permission-gated pattern as ShareEvent, ending in openExternal.
     */
    private static class OpenExternalEvent extends PermissionCheckEvent<AttachFragment> {
        private static final long serialVersionUID = 3188967210413881025L;

        protected OpenExternalEvent(AttachFragment fragment) {
            super(fragment);
        }

        @Override
        public void access(AccessCallBackHolder holderCallback) throws AccessibilityException {
            super.access(holderCallback);
            getFragmentOrThrow().openExternal();
            onEventComplete();
        }
    }

    /**
     * Copies the downloaded file to the destination after the permission check; the result arrives
     * later through onCommandComplete.
     */
    private static class SaveToFolderEvent extends PermissionCheckEvent<AttachFragment> {
        private static final long serialVersionUID = -3213112158164842131L;
        private final File mTargetDir;
        private final File mSource;
        private final File mDest;

        SaveToFolderEvent(AttachFragment fragment, File targetDir, File source, File destination) {
            super(fragment);
            mTargetDir = targetDir;
            mSource = source;
            mDest = destination;
        }

        @Override
        public void access(AccessCallBackHolder holderCallback) throws AccessibilityException {
            super.access(holderCallback);
            // The command is built with the application context, not the activity, and the event
            // completes as soon as it is submitted.
            Context context = getFragmentOrThrow().getActivity().getApplicationContext();
            getDataManagerOrThrow().submitRequest(buildCommand(context), this);
            onEventComplete();
        }

        @Override
        public void onCommandComplete(BaseCommand command) {
            super.onCommandComplete(command);
            showSaveResult((CommandStatus<File>) command.getResult());
        }

        /**
         * The destination is split into its name and parent folder for SaveAttachParams; the
         * downloaded file is the source.
         */
        private BaseCommand<?, ?> buildCommand(Context appContext) {
            SaveAttachCommand.SaveAttachParams saveAttachParams =
                    new SaveAttachCommand.SaveAttachParams(mDest.getName(), mDest.getParentFile().getAbsolutePath(), mSource);
            SaveAttachCommand saveAttachCommand = new SaveAttachCommand(appContext, saveAttachParams);
            return new SaveAttachContainer(saveAttachCommand);
        }

        /**
         * Toasts the saved path on success, or the target folder with the loading error text on
         * failure; skipped when no fragment is added.
         */
        private void showSaveResult(CommandStatus<File> status) {
            Fragment fragment = getFragment();
            if (fragment != null && fragment.isAdded()) {
                boolean statusOK = CommandStatusHelper.statusOK(status);
                String toastMessage = fragment.getString(statusOK ? R.string.file_saved_in_folder : R.string.error_file_loading, statusOK ? status.getData().getAbsolutePath() : mTargetDir.getAbsolutePath());
                Toast.makeText(fragment.getActivity(), toastMessage, Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Command group filtered to SaveAttachCommand that takes the result of each executed command
     * as its own, so onCommandComplete reads the save status from the group.
     */
    private static class SaveAttachContainer extends ClassFilterCommandGroup {

        public SaveAttachContainer(SaveAttachCommand command) {
            super(command.getContext(), null, SaveAttachCommand.class);
            addCommand(command);
        }

        @Nullable
        @Override
        @SuppressWarnings("unchecked")
        protected <T> T onExecuteCommand(BaseCommand<?, T> command) {
            T result = super.onExecuteCommand(command);
            setResult(result);
            return result;
        }
    }

    private static class SaveAsEvent extends PermissionCheckEvent<AttachFragment> {
        private static final long serialVersionUID = -1424307030847684984L;

        SaveAsEvent(AttachFragment fragment) {
            super(fragment);
        }

        @Override
        public void access(AccessCallBackHolder holderCallback) throws AccessibilityException {
            super.access(holderCallback);
            getFragmentOrThrow().saveAs();
            onEventComplete();
        }
    }

    private class CancelClickListener implements View.OnClickListener {
        private final Cancelable cancelable;

        public CancelClickListener(Cancelable cancelable) {
            this.cancelable = cancelable;
        }

        /**
         * The failed state is shown before cancelling, so the card already offers retry when the
         * command stops.
         */
        @Override
        public void onClick(View v) {
            showOpenFailed();
            cancelable.cancel();
        }
    }

    private class OpenFileClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            postAccessEvent(new OpenExternalEvent(AttachFragment.this));
        }
    }

    /**
     * Requests the stored denied permissions with LOAD_ATTACH_PERMISSION, which
     * onRequestPermissionsResult matches to retry the load.
     */
    private class RequestPermissionClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            if (deniedPermissions == null) {
                throw new IllegalStateException("We shouldn't show Request Permission button if mDeniedPermissions is null");
            }
            requestPermissionsCompat(deniedPermissions, RequestCode.LOAD_ATTACH_PERMISSION);
        }
    }

    private class RetryLoadClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            retryLoad();
        }
    }

    private class SaveToCloudClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            saveToCloud();
        }
    }

    /**
     * Linear interpolator that also remembers the last input fraction it was given, read by
     * getAnimationScale.
     */
    private static class TrackingInterpolator extends LinearInterpolator {

    private float lastInput;
    
        @Override
        public float getInterpolation(float input) {
            this.lastInput = input;
            return super.getInterpolation(input);
        }
        
            public float getLastInput() {
        return lastInput;
    }
    
    }

    protected static class RectEvaluator implements TypeEvaluator<Rect> {

        @Override
        public Rect evaluate(float fraction, Rect startValue, Rect endValue) {
            return interpolate(fraction, startValue, endValue);
        }

        /**
         * Interpolates each edge linearly and rounds it. For example, a left edge going from 0 to
         * 100 at fraction 0.5 gives 50.
         */
        public Rect interpolate(float fraction, Rect startValue, Rect endValue) {
            int left = Math.round(startValue.left + (endValue.left - startValue.left) * fraction);
            int top = Math.round(startValue.top + (endValue.top - startValue.top) * fraction);
            int right = Math.round(startValue.right + (endValue.right - startValue.right) * fraction);
            int bottom = Math.round(startValue.bottom + (endValue.bottom - startValue.bottom) * fraction);
            return new Rect(left, top, right, bottom);
        }
        
    }

    /**
     * Animator property over a drawable's bounds; set calls invalidateSelf so that each frame
     * redraws.
     */
    private static class BoundsProperty extends Property<Drawable, Rect> {
        public BoundsProperty() {
            super(Rect.class, "bounds");
        }

        @Override
        public Rect get(Drawable d) {
            return getBounds(d);
        }

        public Rect getBounds(Drawable d) {
            return d.getBounds();
        }

        @Override
        public void set(Drawable d, Rect bounds) {
            setBounds(d, bounds);
        }

        public void setBounds(Drawable d, Rect bounds) {
            d.setBounds(bounds);
            d.invalidateSelf();
        }
    }

    /**
     * Saved-state key for the downloaded File, read back by restoreDownloaded.
     */
    private static final String NEW_SUCCESS_DOWNLOAD_FOR_FILE = "new_success_download_for_file_custom";

    /**
     * Saved-state key that onCreate and shouldShowError read; onSaveInstanceState stores
     * finishRequested under it.
     */
    private static final String NEED_SHOW_ERROR_AREA = "need_show_error_area";

    private static final String LOADING_PROCESSED = "loading_processed";

    /**
     * Result extra that finishDeleted sets to report an attachment missing on the server.
     */
    private static final String MAIL_DELETED = "mail_deleted";

    /**
     * Binary unit sizes used by formatSize.
     */
    public static final double KILOBYTE = 1024.;
    public static final double MEGABYTE = 1024. * 1024.;
    /**
     * ARGB 0, a fully transparent color, used for the decor view during transitions.
     */
    private static final int COLOR_TRANSPARENT = 0;
    /**
     * Duration in milliseconds of the enter animation, the fade-ins, and the unscaled exit.
     */
    private static final int ANIMATION_DURATION = 200;
    /**
     * enterAnimator is non-null while the entry exists and not yet cancelled. exitAnimator stays
     * set once an exit starts, which blocks further showing in setVisibilityAnimated.
     */
    private AnimatorSet enterAnimator;
    private AnimatorSet exitAnimator;
    /**
     * While true, setVisibilityAnimated fades views in instead of showing them at once.
     */
    private boolean animateTransition;
    private TrackingInterpolator interpolator;

}
