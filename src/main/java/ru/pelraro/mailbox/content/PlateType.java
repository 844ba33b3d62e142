/*
 * Defines the fixed set of banner plates shown in a message list, each constant bundling an id, a
 * type-wide bind delegate, a tree of TupleNode steps, a shown checker, a preference key, a show
 * limit and a Strategy. A Strategy resolves, for a given Plate, which node is current, which bind
 * delegate renders it and which ShowLogicCalculator governs its display. Default walks the node
 * tree from the head along the plate's recorded answers and builds its counter from the constant's
 * prefs key and limit. Custom builds a fixed node and counter from the plate's custom info
 * instead. create maps a string id back to a constant, falling back to UNKNOWN.
 */
package ru.pelraro.mailbox.content;

import android.content.Context;
import android.support.annotation.DrawableRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.StringRes;

import gmail.google.mail.app.R;

import ru.pelraro.fragments.ShowCounter;
import ru.pelraro.fragments.adapter.PlateBindDelegate;
import ru.pelraro.fragments.adapter.PlatePendingAction;
import ru.pelraro.fragments.adapter.PlateShownChecker;
import ru.pelraro.mailapp.AppConstants;

/**
 * Constant arguments are, in order: type id, bind delegate, head node, shown checker, preference
 * key, show limit and an optional Strategy. Constants that omit the Strategy get Strategy.Default
 * from the six-argument constructor.
 */
public enum PlateType {
    //@formatter:off
    UNKNOWN(
            "unknown",
            new PlateBindDelegate.Stub(),
            null,
            new PlateShownChecker.DefaultChecker(),
            "",
            AppConstants.retryLimit
    ),
    /**
     * The only constant given Strategy.Custom. Its head is null, but Custom.getCurrent builds its
     * own node and never reads the head.
     */
    CUSTOM(
            "custom",
            new PlateBindDelegate.Stub(),
            null,
            new PlateShownChecker.DefaultChecker(),
            "",
            AppConstants.retryLimit,
            new PlateType.Strategy.Custom()
    ),
    /**
     * A single-step plate: the node has no children, so the history walk in Default.getCurrent
     * always stays on it. The eight-argument TupleNode constructor sets its cancel text to
     * R.string.cancel.
     */
    PERMISSION_CONTACTS(
            "permission_contacts",
            new PlateBindDelegate.ContactPermissions(),
            new PlateType.TupleNode(
                    null,
                    null,
                    new PlatePendingAction.RequestPermissions(
                            Permission.READ_CONTACTS),
                    new PlatePendingAction.Stub(),
                    new PlatePendingAction.DefaultClose(),
                    R.drawable.img_list_banner_contacts,
                    R.string.permission_contacts_description,
                    R.string.enable
            ),
            new PlateShownChecker.PermissionChecker(Permission.READ_CONTACTS),
            "messages_list_contact_permissions_plate",
            AppConstants.retryLimit
    ),

    /**
     * Shares the ContactPermissions bind delegate with PERMISSION_CONTACTS; only the requested
     * permission, image, text, checker and preference key differ.
     */
    PERMISSION_EXTERNAL_STORAGE(
            "permission_external_storage",
            new PlateBindDelegate.ContactPermissions(),
            new PlateType.TupleNode(
                    null,
                    null,
                    new PlatePendingAction.RequestPermissions(
                            Permission.WRITE_EXTERNAL_STORAGE),
                    new PlatePendingAction.Stub(),
                    new PlatePendingAction.DefaultClose(),
                    R.drawable.ic_prom_lock,
                    R.string.permission_external_storage_plate,
                    R.string.enable
            ),
            new PlateShownChecker.PermissionChecker(Permission.WRITE_EXTERNAL_STORAGE),
            "messages_list_external_storage_permissions_plate",
            AppConstants.retryLimit
    ),
    /**
     * Single-step plate whose agree action is EnableThreads and whose visibility is decided by
     * SettingsDisabledChecker.
     */
    THREADS(
            "threads",
            new PlateBindDelegate.Threads(),
            new PlateType.TupleNode(
                    null,
                    null,
                    new PlatePendingAction.EnableThreads(),
                    new PlatePendingAction.Stub(),
                    new PlatePendingAction.DefaultClose(),
                    R.drawable.img_list_banner_smile,
                    R.string.enable_threads_plate_text,
                    R.string.enable
            ),
            new PlateShownChecker.SettingsDisabledChecker(),
            "threads_plate_secret_prefs_key",

            AppConstants.retryLimit
    ),
    /**
     * A two-step tree. The head asks the first question with Stub agree and disagree actions, and
     * the plate's history then selects a child: entry 1 moves to the agree child holding
     * OpenMarket, and entry 0 moves to the disagree child holding OpenFeedback. Both children
     * close on either of their other two buttons.
     */
    RATE_APP(
            "rate_app",
            new PlateBindDelegate.RateApp(),
            new PlateType.TupleNode(
                    new PlateType.TupleNode(
                            null,
                            null,
                            new PlatePendingAction.OpenMarket(),
                            new PlatePendingAction.DefaultClose(),
                            new PlatePendingAction.DefaultClose(),
                            R.drawable.img_list_banner_stars,
                            R.string.rate_app_sec_step_like_message,
                            R.string.rate_app_sec_step_like_btn_ok,
                            R.string.rate_app_sec_step_like_btn_cancel
                    ),
                    new PlateType.TupleNode(
                            null,
                            null,
                            new PlatePendingAction.OpenFeedback(),
                            new PlatePendingAction.DefaultClose(),
                            new PlatePendingAction.DefaultClose(),
                            R.drawable.img_list_banner_sad,
                            R.string.rate_app_sec_step_dislike_message,
                            R.string.rate_app_sec_step_dislike_btn_ok,
                            R.string.rate_app_sec_step_dislike_btn_cancel
                    ),
                    new PlatePendingAction.Stub(),
                    new PlatePendingAction.Stub(),
                    new PlatePendingAction.DefaultClose(),
                    R.drawable.img_list_banner_smile,
                    R.string.enjoying_template,
                    R.string.rate_app_yeah,
                    R.string.rate_app_not_really
            ),
            new PlateShownChecker.BasePlateChecker(),
            "rate_app_secret_prefs_key",
            AppConstants.retryLimit
    ),
    /**
     * Single-step plate whose visibility is decided by AccountsChecker.
     */
    ADD_MAILBOX(
            "add_mailbox",
            new PlateBindDelegate.AddMailBox(),
            new PlateType.TupleNode(
                    null,
                    null,
                    new PlatePendingAction.AddMailBox(),
                    new PlatePendingAction.Stub(),
                    new PlatePendingAction.DefaultClose(),
                    R.drawable.img_list_banner_add_mailbox,
                    R.string.add_mailbox_plate_text,
                    R.string.add_mailbox_plate_button
            ),
            new PlateShownChecker.AccountsChecker(),
            "add_mailbox_prefs_key",
            AppConstants.retryLimit
    ),
    /**
     * Passes null for the message text, so only the image and button text are supplied to the
     * node.
     */
    ADD_GOOGLE(
            "add_google",
            new PlateBindDelegate.AddGoogle(),
            new PlateType.TupleNode(
                    null,
                    null,
                    new PlatePendingAction.AddGoogle(),
                    new PlatePendingAction.Stub(),
                    new PlatePendingAction.DefaultClose(),
                    R.drawable.img_list_banner_add_mailbox,
                    null,
                    R.string.add_google_plate_button
            ),
            new PlateShownChecker.ShareAppsInstalledChecker(),
            "add_google_prefs_key",
            AppConstants.retryLimit
    ),
    /**
     * Single-step plate whose visibility is decided by NoBrandChecker.
     */
    TRY_BETA(
            "try_beta",
            new PlateBindDelegate.TryBeta(),
            new PlateType.TupleNode(
                    null,
                    null,
                    new PlatePendingAction.TryBeta(),
                    new PlatePendingAction.Stub(),
                    new PlatePendingAction.DefaultClose(),
                    R.drawable.img_list_banner_beta,
                    R.string.try_beta_plate_text,
                    R.string.try_beta_plate_button
            ),
            new PlateShownChecker.NoBrandChecker(),
            "try_beta_prefs_key",
            AppConstants.retryLimit
    ),
    /**
     * Every resource id is null and both answer actions are Stub, so only DefaultClose is a
     * distinct action here.
     */
    FACEBOOK_APP(
            "facebook_app",
            new PlateBindDelegate.FacebookLike(),
            new PlateType.TupleNode(
                    null,
                    null,
                    new PlatePendingAction.Stub(),
                    new PlatePendingAction.Stub(),
                    new PlatePendingAction.DefaultClose(),
                    null,
                    null,
                    null
            ),
            new PlateShownChecker.FacebookInstalledChecker(),
            "fb_like_key",
            AppConstants.retryLimit
    ),
    /**
     * Uses the nine-argument TupleNode constructor with a null cancel text, so unlike the
     * eight-argument form the cancel text is not defaulted to R.string.cancel.
     */
    GPLUS_APP(
            "gplus_app",
            new PlateBindDelegate.GooglePlus(),
            new PlateType.TupleNode(
                    null,
                    null,
                    new PlatePendingAction.GooglePlus(),
                    new PlatePendingAction.Stub(),
                    new PlatePendingAction.DefaultClose(),
                    null,
                    null,
                    null,
                    null
            ),
            new PlateShownChecker.AccountsPresentChecker(),
            "gplus_app_prefs_key",
            AppConstants.retryLimit
    ),
    /**
     * Same tree shape as RATE_APP, but the agree child carries its own SharingDelegate through the
     * ten-argument constructor. Default.getBindDelegate prefers that node delegate over the
     * type-wide SocialSharingDelegate once the current node is that child.
     */
    INVITE_FB(
            "invite_fb",
            new PlateBindDelegate.SocialSharingDelegate(),
            new PlateType.TupleNode(
                    new PlateType.TupleNode(
                            null,
                            null,
                            new PlatePendingAction.FacebookShareAction(),
                            new PlatePendingAction.DefaultClose(),
                            new PlatePendingAction.DefaultClose(),
                            R.drawable.img_list_banner_fb_mail,
                            R.string.invite_fb_message,
                            R.string.invite_fb_button_ok,
                            R.string.cancel,
                            new PlateBindDelegate.SharingDelegate()
                    ),
                    new PlateType.TupleNode(
                            null,
                            null,
                            new PlatePendingAction.OpenFeedback(),
                            new PlatePendingAction.DefaultClose(),
                            new PlatePendingAction.DefaultClose(),
                            R.drawable.img_list_banner_sad,
                            R.string.rate_app_sec_step_dislike_message,
                            R.string.rate_app_sec_step_dislike_btn_ok,
                            R.string.rate_app_sec_step_dislike_btn_cancel
                    ),
                    new PlatePendingAction.Stub(),
                    new PlatePendingAction.Stub(),
                    new PlatePendingAction.DefaultClose(),
                    R.drawable.img_list_banner_smile,
                    R.string.enjoying_template,
                    R.string.rate_app_yeah,
                    R.string.rate_app_not_really
            ),
            new PlateShownChecker.FacebookShareChecker(),
            "invite_fb_prefs_key",
            AppConstants.retryLimit
    ),
    /**
     * Same tree as INVITE_FB except for GoogleShareAction, the agree child's image and
     * GmailBrandChecker.
     */
    INVITE_ANDROID(
            "invite_android",
            new PlateBindDelegate.SocialSharingDelegate(),
            new PlateType.TupleNode(
                    new PlateType.TupleNode(
                            null,
                            null,
                            new PlatePendingAction.GoogleShareAction(),
                            new PlatePendingAction.DefaultClose(),
                            new PlatePendingAction.DefaultClose(),
                            R.drawable.img_list_banner_hearts,
                            R.string.invite_fb_message,
                            R.string.invite_fb_button_ok,
                            R.string.cancel,
                            new PlateBindDelegate.SharingDelegate()
                    ),
                    new PlateType.TupleNode(
                            null,
                            null,
                            new PlatePendingAction.OpenFeedback(),
                            new PlatePendingAction.DefaultClose(),
                            new PlatePendingAction.DefaultClose(),
                            R.drawable.img_list_banner_sad,
                            R.string.rate_app_sec_step_dislike_message,
                            R.string.rate_app_sec_step_dislike_btn_ok,
                            R.string.rate_app_sec_step_dislike_btn_cancel
                    ),
                    new PlatePendingAction.Stub(),
                    new PlatePendingAction.Stub(),
                    new PlatePendingAction.DefaultClose(),
                    R.drawable.img_list_banner_smile,
                    R.string.enjoying_template,
                    R.string.rate_app_yeah,
                    R.string.rate_app_not_really
            ),
            new PlateShownChecker.GmailBrandChecker(),
            "invite_android_prefs_key",
            AppConstants.retryLimit
    ),
    /**
     * Same tree as INVITE_ANDROID except for IntentShareAction, its button text and
     * SharePackageChecker.
     */
    SHARE_UNIFIED(
            "share_unified",
            new PlateBindDelegate.SocialSharingDelegate(),
            new PlateType.TupleNode(
                    new PlateType.TupleNode(
                            null,
                            null,
                            new PlatePendingAction.IntentShareAction(),
                            new PlatePendingAction.DefaultClose(),
                            new PlatePendingAction.DefaultClose(),
                            R.drawable.img_list_banner_hearts,
                            R.string.invite_fb_message,
                            R.string.intent_share_button_ok,
                            R.string.cancel,
                            new PlateBindDelegate.SharingDelegate()
                    ),
                    new PlateType.TupleNode(
                            null,
                            null,
                            new PlatePendingAction.OpenFeedback(),
                            new PlatePendingAction.DefaultClose(),
                            new PlatePendingAction.DefaultClose(),
                            R.drawable.img_list_banner_sad,
                            R.string.rate_app_sec_step_dislike_message,
                            R.string.rate_app_sec_step_dislike_btn_ok,
                            R.string.rate_app_sec_step_dislike_btn_cancel
                    ),
                    new PlatePendingAction.Stub(),
                    new PlatePendingAction.Stub(),
                    new PlatePendingAction.DefaultClose(),
                    R.drawable.img_list_banner_smile,
                    R.string.enjoying_template,
                    R.string.rate_app_yeah,
                    R.string.rate_app_not_really
            ),
            new PlateShownChecker.SharePackageChecker(),
            "share_unified_prefs_key",
            AppConstants.retryLimit
    );
    //@formatter:on

    @NonNull
    private final String mTypeId;
    /**
     * Type-wide delegate returned by Default.getBindDelegate whenever the current node has no
     * delegate of its own.
     */
    @NonNull
    private final PlateBindDelegate mPlateBindDelegate;
    /**
     * Root of the step tree; Default.getCurrent starts every history walk here.
     */
    @NonNull
    private final TupleNode mHead;
    /**
     * Paired with every counter built by createCalculator; Custom replaces it with DefaultChecker.
     */
    private PlateShownChecker mShownChecker;
    /**
     * Preference key passed to OrdinalShowCounter by createCounter; Custom ignores it and passes
     * the custom plate type in that position instead.
     */
    private String mPrefKey;
    /**
     * Show limit passed to every counter built by createCounter; every constant uses
     * AppConstants.retryLimit.
     */
    private int mShowTimesLimit;

    /**
     * Decides how the current node, delegate and calculator are resolved for plates of this type.
     */
    @NonNull
    private Strategy mStrategy;

    /**
     * Shorthand used by every constant except CUSTOM; it supplies a new Strategy.Default.
     */
    PlateType(@NonNull String typeId
            , PlateBindDelegate plateBindDelegate
            , @NonNull TupleNode head
            , PlateShownChecker checker
            , String prefKey
            , int limit) {
        this(typeId, plateBindDelegate, head, checker, prefKey, limit, new PlateType.Strategy.Default());
    }

    PlateType(@NonNull String typeId
            , PlateBindDelegate plateBindDelegate
            , @NonNull TupleNode head
            , PlateShownChecker checker
            , String prefKey
            , int limit
            , @NonNull Strategy strategy) {
        mTypeId = typeId;
        mPlateBindDelegate = plateBindDelegate;
        mHead = head;
        mShownChecker = checker;
        mPrefKey = prefKey;
        mShowTimesLimit = limit;
        mStrategy = strategy;
    }

    /**
     * Keys the counter by this constant's own type id.
     */
    private ShowCounter createCounter(Context context, int lastShown) {
        return createCounter(context, mTypeId, lastShown);
    }

    /**
     * The id varies per call, but the preference key and show limit always come from this
     * constant.
     */
    private ShowCounter createCounter(Context context, String typeId, int lastShown) {
        return new ShowCounter.OrdinalShowCounter(context, mPrefKey, typeId, lastShown, mShowTimesLimit);
    }

    /**
     * Builds a calculator whose counter is keyed by this type's id; Strategy.Default uses this
     * overload, passing the plate's counter cast to int.
     */
    public ShowLogicCalculator createCalculator(Context context, int lastShown) {
        return new ShowLogicCalculator(createCounter(context, lastShown),
                mShownChecker);
    }

    /**
     * Same as the other overload, but lets the caller key the counter by a specific plate id
     * instead of the type id.
     */
    public ShowLogicCalculator createCalculator(Context context, String plateId, int lastShown) {
        return new ShowLogicCalculator(createCounter(context, plateId, lastShown),
                mShownChecker);
    }

    /**
     * Private but reachable from the nested Strategy classes, which are the only readers of the
     * head.
     */
    private TupleNode getHead() {
        return mHead;
    }

    public String getPrefKey() {
        return mPrefKey;
    }

    @NonNull
    public Strategy getStrategy() {
        return mStrategy;
    }

    /**
     * Matches against toString, which upper-cases the type id, and compares ignoring case, so
     * "rate_app" and "RATE_APP" both return RATE_APP. A null or unmatched id falls through to
     * UNKNOWN, because equalsIgnoreCase returns false for null.
     */
    public static PlateType create(String id) {
        for (PlateType ev : PlateType.values()) {
            if (ev.toString().equalsIgnoreCase(id)) {
                return ev;
            }
        }
        return UNKNOWN;
    }

    /**
     * For every constant the upper-cased id equals the constant name, so this matches name() and
     * create can round-trip it.
     */
    @Override
    public String toString() {
        return mTypeId.toUpperCase();
    }

    /**
     * Fallback for Default.getBindDelegate when the current node carries no delegate of its own.
     */
    @NonNull
    private PlateBindDelegate getBindDelegate() {
        return mPlateBindDelegate;
    }

    /**
     * One step of a plate: optional agree and disagree children leading to follow-up steps, the
     * three button actions, image and text resource ids, and an optional delegate that overrides
     * the type's delegate for this step. A node with both children null is a leaf; the history
     * walk cannot leave it.
     */
    public static class TupleNode {
        /**
         * Child reached by history entry 1; also exposed as getRightChild.
         */
        private final TupleNode mAgree;
        /**
         * Child reached by history entry 0; also exposed as getLeftChild.
         */
        private final TupleNode mDisagree;
        @NonNull
        private final PlatePendingAction mAgreeAction;
        @NonNull
        private final PlatePendingAction mDisagreeAction;
        @NonNull
        private final PlatePendingAction mCloseAction;
        @NonNull
        private final Integer mImgId;
        @NonNull
        private final Integer mTextMsgId;
        @NonNull
        private final Integer mBtnOkTextId;
        @NonNull
        private final Integer mBtnCancelTextId;
        /**
         * When non-null, Default.getBindDelegate uses this instead of the plate type's delegate.
         */
        @Nullable
        private final PlateBindDelegate mNodeBindDelegate;

        /**
         * Eight-argument form: the cancel button text is set to R.string.cancel and no node
         * delegate is set.
         */
        public TupleNode(@Nullable TupleNode agree
                , @Nullable TupleNode disagree
                , @NonNull PlatePendingAction agreeAction
                , @NonNull PlatePendingAction disagreeAction
                , @NonNull PlatePendingAction closeAction
                , @DrawableRes Integer imgId
                , @StringRes Integer textMsgId
                , @StringRes Integer btnOkTextId) {
            this(agree, disagree
                    , agreeAction
                    , disagreeAction
                    , closeAction
                    , imgId
                    , textMsgId
                    , btnOkTextId
                    , Integer.valueOf(R.string.cancel)
                    , null);
        }

        /**
         * Nine-argument form: the cancel text is taken as given, even when null, and no node
         * delegate is set.
         */
        public TupleNode(@Nullable TupleNode agree
                , @Nullable TupleNode disagree
                , @NonNull PlatePendingAction agreeAction
                , @NonNull PlatePendingAction disagreeAction
                , @NonNull PlatePendingAction closeAction
                , @DrawableRes Integer imgId
                , @StringRes Integer textMsgId
                , @StringRes Integer btnOkTextId
                , @StringRes Integer btnCancelTextId) {
            this(agree, disagree
                    , agreeAction
                    , disagreeAction
                    , closeAction
                    , imgId
                    , textMsgId
                    , btnOkTextId
                    , btnCancelTextId
                    , null);
        }

        /**
         * Full constructor that the shorter forms delegate to; it stores every argument unchanged.
         */
        public TupleNode(@Nullable TupleNode agree
                , @Nullable TupleNode disagree
                , @NonNull PlatePendingAction agreeAction
                , @NonNull PlatePendingAction disagreeAction
                , @NonNull PlatePendingAction closeAction
                , @DrawableRes Integer imgId
                , @StringRes Integer textMsgId
                , @StringRes Integer btnOkTextId
                , @StringRes Integer btnCancelTextId
                , @Nullable PlateBindDelegate nodeBindDelegate) {
            mAgree = agree;
            mDisagree = disagree;
            mAgreeAction = agreeAction;
            mDisagreeAction = disagreeAction;
            mCloseAction = closeAction;
            mImgId = imgId;
            mTextMsgId = textMsgId;
            mBtnOkTextId = btnOkTextId;
            mBtnCancelTextId = btnCancelTextId;
            mNodeBindDelegate = nodeBindDelegate;
        }

        /**
         * Alias of getAgree; Default.getCurrent follows it for history entry 1.
         */
        public TupleNode getRightChild() {
            return mAgree;
        }

        /**
         * Alias of getDisagree; Default.getCurrent follows it for history entry 0.
         */
        public TupleNode getLeftChild() {
            return mDisagree;
        }

        /**
         * Alias of getAgreeAction.
         */
        @NonNull
        public PlatePendingAction getRightAction() {
            return mAgreeAction;
        }

        /**
         * Alias of getDisagreeAction.
         */
        @NonNull
        public PlatePendingAction getLeftAction() {
            return mDisagreeAction;
        }

        @NonNull
        public PlatePendingAction getCloseAction() {
            return mCloseAction;
        }

        public TupleNode getAgree() {
            return mAgree;
        }

        public TupleNode getDisagree() {
            return mDisagree;
        }

        @NonNull
        public PlatePendingAction getAgreeAction() {
            return mAgreeAction;
        }

        @NonNull
        public PlatePendingAction getDisagreeAction() {
            return mDisagreeAction;
        }

        @NonNull
        public Integer getImgId() {
            return mImgId;
        }

        @NonNull
        public Integer getTextMsgId() {
            return mTextMsgId;
        }

        @NonNull
        public Integer getBtnOkTextId() {
            return mBtnOkTextId;
        }

        @NonNull
        public Integer getBtnCancelTextId() {
            return mBtnCancelTextId;
        }

        @Nullable
        public PlateBindDelegate getNodeBindDelegate() {
            return mNodeBindDelegate;
        }

        /**
         * Compares both children recursively and the four resource ids, but not the actions or the
         * node delegate. Two nodes that differ only in their actions therefore compare equal.
         */
        @Override
        public boolean equals(Object o) {
            if (this == o)
                return true;
            if (!(o instanceof TupleNode))
                return false;

            TupleNode node = (TupleNode) o;

            // Each clause is a null-safe equality test: both null, or non-null and equal.
            return !(mAgree != null ? !mAgree.equals(node.mAgree) : node.mAgree != null)
                    && !(mDisagree != null ? !mDisagree.equals(node.mDisagree) : node.mDisagree != null)
                    && !(mImgId != null ? !mImgId.equals(node.mImgId) : node.mImgId != null)
                    && !(mTextMsgId != null ? !mTextMsgId.equals(node.mTextMsgId) : node.mTextMsgId != null)
                    && !(mBtnOkTextId != null ? !mBtnOkTextId.equals(node.mBtnOkTextId) : node.mBtnOkTextId != null)
                    && !(mBtnCancelTextId != null ? !mBtnCancelTextId.equals(node.mBtnCancelTextId) : node.mBtnCancelTextId != null);
        }

        /**
         * Hashes the same fields as equals in the same order, recursing into children, so equal
         * nodes hash equally.
         */
        @Override
        public int hashCode() {
            int result = mAgree != null ? mAgree.hashCode() : 0;
            result = 31 * result + (mDisagree != null ? mDisagree.hashCode() : 0);
            result = 31 * result + (mImgId != null ? mImgId.hashCode() : 0);
            result = 31 * result + (mTextMsgId != null ? mTextMsgId.hashCode() : 0);
            result = 31 * result + (mBtnOkTextId != null ? mBtnOkTextId.hashCode() : 0);
            result = 31 * result + (mBtnCancelTextId != null ? mBtnCancelTextId.hashCode() : 0);
            return result;
        }
    }

    /**
     * Holder pairing a show counter with a shown checker; it holds no logic of its own.
     */
    public static class ShowLogicCalculator {
        private final ShowCounter mCounter;
        private final PlateShownChecker mChecker;

        public ShowLogicCalculator(ShowCounter counter, PlateShownChecker checker) {
            mCounter = counter;
            mChecker = checker;
        }

        public PlateShownChecker getChecker() {
            return mChecker;
        }

        public ShowCounter getCounter() {
            return mCounter;
        }
    }

    /**
     * Per-type policy that resolves a Plate's current node, bind delegate and show calculator.
     */
    public abstract static class Strategy {
        @NonNull
        public abstract TupleNode getCurrent(Plate plate);

        @NonNull
        public abstract PlateBindDelegate getBindDelegate(Plate plate);

        @NonNull
        public abstract ShowLogicCalculator getCalculator(Context context, Plate plate);

        /**
         * Navigates the constant's static node tree and uses the constant's own counter settings.
         */
        public static class Default extends PlateType.Strategy {
            @Override
            @NonNull
            public TupleNode getCurrent(Plate plate) {
                // Every call restarts from the head and replays the whole history.
                TupleNode current = plate.getType().getHead();
                // Entry 0 moves to the disagree child and 1 to the agree child. A missing child,
                // or any other value, leaves the node unchanged. For RATE_APP, history [1, 0]
                // moves to the OpenMarket node on 1, then stays there on 0 because that node has
                // no children.
                for (Integer direction : plate.getHistory()) {
                    if (direction == 0 && current.getLeftChild() != null) {
                        current = current.getLeftChild();
                    } else if (direction == 1 && current.getRightChild() != null) {
                        current = current.getRightChild();
                    }
                }
                return current;
            }

            @NonNull
            @Override
            public PlateBindDelegate getBindDelegate(Plate plate) {
                // For INVITE_FB with the agree child as the current node, this yields
                // SharingDelegate; at the head it falls back to SocialSharingDelegate.
                PlateBindDelegate nodeDelegate = plate.getCurrentNode().getNodeBindDelegate();
                return nodeDelegate == null ? plate.getType().getBindDelegate() : nodeDelegate;
            }

            @Override
            @NonNull
            public ShowLogicCalculator getCalculator(Context context, Plate plate) {
                // Narrows the plate's counter to int and keys the calculator by the type's own id.
                return plate.getType().createCalculator(context, (int) plate.getCounter());
            }
        }

        /**
         * Ignores the enum's tree, delegate, preference key and limit, and builds everything from
         * fixed values and the plate's custom info.
         */
        public static class Custom extends PlateType.Strategy {

            @Override
            @NonNull
            public TupleNode getCurrent(Plate plate) {
                // A new leaf node on every call. CustomPlateAction receives 1 for agree and 0 for
                // disagree, matching the direction codes Default uses. The eight-argument
                // constructor sets the cancel text to R.string.cancel.
                return new TupleNode(
                        null,
                        null,
                        new PlatePendingAction.CustomPlateAction(1),
                        new PlatePendingAction.CustomPlateAction(0),
                        new PlatePendingAction.DefaultClose(),
                        null,
                        null,
                        null);
            }

            @NonNull
            @Override
            public PlateBindDelegate getBindDelegate(Plate plate) {
                // A new delegate instance on every call; nothing from the plate is passed in.
                return new PlateBindDelegate.Custom();
            }

            @Override
            @NonNull
            public ShowLogicCalculator getCalculator(Context context, Plate plate) {
                // The plate's custom type goes in the slot where createCounter passes the
                // preference key, and the fixed string goes in the id slot. The limit is 1, and
                // DefaultChecker replaces the type's checker.
                String type = plate.getCustomPlateInfo().getType();
                ShowCounter counter = new ShowCounter.OrdinalShowCounter(
                        context, type, "with_rules_counter_last_visible_plate_id", (int) plate.getCounter(), 1);
                return new PlateType.ShowLogicCalculator(counter, new PlateShownChecker.DefaultChecker());
            }

        }
    }
}
