/*
 * Hosts a floating menu of three buttons (a main reply button, a reply-to-sender button and a
 * forward button) whose clicks go to a ReplyMenuListener that the host activity must implement.
 * onCreateView inflates the layout and builds and adds the buttons. onResume re-applies button
 * state and registers a FloatingMenuAction with the activity's animation controller so the menu
 * slides with other animated views, and onStop unregisters it. The menu callbacks dim or restore
 * the listener's content view through one shared alpha animator. Subclasses choose reply-all mode
 * by overriding isReplyAll.
 */
package ru.pelraro.fragments.mailbox;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.graphics.drawable.VectorDrawableCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.widget.TextView;

import com.getbase.floatingactionbutton.FloatingActionButton;
import com.getbase.floatingactionbutton.FloatingActionsMenu;

import gmail.google.mail.app.R;

import ru.pelraro.fragments.view.AlphaProperty;
import ru.pelraro.ui.MailActivity;
import ru.pelraro.uikit.actionbar.ViewAnimationController;
import ru.pelraro.uikit.utils.TypefaceCache;
import ru.pelraro.uikit.view.FontTextView;
import ru.pelraro.uikit.view.Fonts;
import ru.pelraro.util.CastUtils;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

@LogConfig(logLevel = Level.D, logTag = "ReplyMenuFragment")
public class ReplyMenuFragment extends BaseMailboxFragment implements FloatingActionsMenu.b {

	/**
	 * Held only between onAttach and onDetach; click handlers and getMenuTarget read it without a
	 * null check.
	 */
	private ReplyMenuListener listener;
	/**
	 * When false, updateMenuState disables the main reply button. setEnabled2 changes it, and it
	 * is only applied on the next updateMenuState.
	 */
	private boolean enabled = true;

	/**
	 * The host activity must implement this, because onAttach casts the activity to it.
	 * getContentView supplies the view whose alpha the menu callbacks animate, and a null return
	 * skips the animation.
	 */
	public interface ReplyMenuListener {
		void onReplyAll();
		void onReply();
		void onForward();
		View getContentView();
	}

	private FloatingActionsMenu menu;
	private ReplyButton replyButton;
	private FloatingActionButton replySenderButton;
	private FloatingActionButton forwardButton;
	/**
	 * Created lazily on the first a() call with a target and reused afterwards. c() reverses it
	 * only if it exists, so a c() before any a() leaves the content view's alpha as it is.
	 */
	private ObjectAnimator animator;
	/**
	 * Created lazily when registering and set to null in onStop, so each resume registers a fresh
	 * instance with the margin read again.
	 */
	private FloatingMenuAction floatingMenuAction;
	private View rootView;
	/**
	 * Together with isReplyAll, decides whether the reply-to-sender button is shown; a change
	 * takes effect on the next updateMenuState.
	 */
	private boolean visible = true;

	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		// Inflated without a parent, so layout params declared on the layout's root element are
		// not applied.
		rootView = inflater.inflate(R.layout.reply_menu_fragment, null);
		initMenu();
		new ReplyMenuLockedState(this);
		return rootView;
	}

	private void initMenu() {
		replyButton = new ReplyButton(getActivity());
		replySenderButton = new ReplySenderButton(getActivity());
		forwardButton = new ForwardButton(getActivity());
		menu = (FloatingActionsMenu) rootView.findViewById(R.id.floating_menu);
		menu.a(this);
		menu.a(replyButton);
		menu.b(forwardButton);
		menu.b(replySenderButton);
		// With saving off, the framework does not restore the menu's own view state on recreation;
		// updateMenuState rebuilds the button state on resume instead.
		menu.setSaveEnabled(false);
		// applyFont does nothing for a button whose fab_label tag holds no TextView.
		applyFont(replyButton, Fonts.FONT_ROBOTO_MEDIUM);
		applyFont(forwardButton, Fonts.FONT_ROBOTO_MEDIUM);
		applyFont(replySenderButton, Fonts.FONT_ROBOTO_MEDIUM);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		listener = CastUtils.castTo(activity, ReplyMenuListener.class);
	}

	@Override
	public void onDetach() {
		super.onDetach();
		listener = null;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Each resume re-applies the button state and registers again the slide animation that
		// onStop removed.
		updateMenuState();
		registerMenuAction();
	}

	public void registerMenuAction() {
		final MailActivity activity = (MailActivity) getActivity();

		// Registration is skipped when the fragment is not added or the activity has no animation
		// controller yet. The cast assumes the host is a MailActivity.
		if (isAdded() && activity != null && activity.getAnimationController() != null) {
			activity.getAnimationController().addSecondaryItem(getFloatingMenuAction());
		}
	}

	/**
	 * Returns the cached action, building it from the current resources on first use or after
	 * onStop has cleared it.
	 */
	private FloatingMenuAction getFloatingMenuAction() {
		if (floatingMenuAction == null) {
			floatingMenuAction = new FloatingMenuAction(getResources());
		}
		return floatingMenuAction;
	}

	@Override
	public void onStop() {
		super.onStop();
		// Unregisters only when an action was created since the last stop, then drops it so the
		// next resume creates a new one.
		if (floatingMenuAction != null) {
			((MailActivity) getActivity()).getAnimationController().removeItem(floatingMenuAction);
			floatingMenuAction = null;
		}
	}

	/**
	 * Does nothing before onCreateView has built the menu, when the fragment is not added, or
	 * while getMenu().f() is true. The sender button is shown only when reply-all mode is on and
	 * visible is true; for example, reply-all true with visible false gives GONE. When disabled,
	 * menu.b() runs if e() is true, and only then is the main button disabled.
	 */
	public void updateMenuState() {
		if (isAdded() && getMenu() != null) {
			if (!getMenu().f()) {
				getReplySenderButton().setVisibility(isReplyAll() && isMenuShown() ? View.VISIBLE : View.GONE);
				getReplyButton().updateLabels();
				if (!isEnabled() && getMenu().e()) {
					getMenu().b();
				}
				getReplyButton().setEnabled(isEnabled());
			}
		}
	}

	protected boolean isEnabled() {
		return enabled;
	}

	/**
	 * Only stores the flag; call updateMenuState afterwards so the buttons reflect it.
	 */
	public void setEnabled2(boolean enabled) {
		this.enabled = enabled;
	}

	/**
	 * Does nothing before onCreateView has assigned menu.
	 */
	public void collapseMenu() {
		if (menu != null) {
			menu.b();
		}
	}

	/**
	 * Its label, tag and icon follow isReplyAll, so updateLabels must run again whenever that
	 * result can change; updateMenuState does this.
	 */
	public class ReplyButton extends MenuButton {

		public ReplyButton(Context context) {
			super(context);
			updateLabels();
		}

		public void updateLabels() {
			boolean isReplyAll = isReplyAll();
			// Example: reply-all true gives the reply-to-all label, tag and ic_action_reply_all
			// icon, while false gives the reply-to-sender label, tag and ic_action_reply icon.
			a(getString(isReplyAll ? R.string.mailbox_reply_all_to_all : R.string.mailbox_reply_all_to_sender));
			setTag(getString(isReplyAll ? R.string.tag_reply_to_all : R.string.tag_reply_to_sender));
			int resId = isReplyAll ? R.drawable.ic_action_reply_all : R.drawable.ic_action_reply;
			a(VectorDrawableCompat.create(getResources(), resId, null));
		}

		@Override
		public void onClick(View view) {
			// The base onClick runs first. The listener call is then chosen by isReplyAll at click
			// time, which can differ from the labels if updateLabels has not run since.
			super.onClick(view);
			if (isReplyAll()) {
				listener.onReplyAll();
			} else {
				listener.onReply();
			}
		}
	}

	/**
	 * Always calls onReply. updateMenuState hides it unless reply-all mode is on, because in the
	 * other mode the main button already replies to the sender.
	 */
	public class ReplySenderButton extends MenuButton {

		public ReplySenderButton(Context context) {
			super(context);
			a(getString(R.string.mailbox_reply_all_to_sender));
			setTag(getString(R.string.tag_reply_to_sender));
			a(VectorDrawableCompat.create(getResources(), R.drawable.ic_action_reply_small, null));
			a(1);
		}

		@Override
		public void onClick(View view) {
			super.onClick(view);
			listener.onReply();
		}
	}

	public class ForwardButton extends MenuButton {

		public ForwardButton(Context context) {
			super(context);
			a(getString(R.string.mailbox_mailmessage_action_move_forvard));
			setTag(getString(R.string.tag_forward));
			a(VectorDrawableCompat.create(getResources(), R.drawable.ic_action_forward_small, null));
			a(1);
		}

		@Override
		public void onClick(View view) {
			super.onClick(view);
			listener.onForward();
		}
	}

	/**
	 * Shared base for the three buttons: it sets their colors and registers itself as its own
	 * click listener. Every subclass onClick calls this one first, so each click calls menu.b()
	 * before reaching the listener. It reads the fragment's menu field, which initMenu assigns
	 * right after constructing the buttons.
	 */
	public class MenuButton extends FloatingActionButton implements View.OnClickListener {

		public MenuButton(Context context) {
			super(context);
			b(R.color.action_bar_bg);
			g(R.color.action_bar_bg);
			d(R.color.state_pressed);
			f(getResources().getColor(R.color.btn_primary_ripple));
			setOnClickListener(this);
		}

		@Override
		public void onClick(View view) {
			menu.b();
		}
	}

	/**
	 * Builds the asset path as "fonts/" plus the font's file name and loads it through
	 * TypefaceCache.
	 */
	private void applyFont(FloatingActionButton fabButton, Fonts font) {
		TextView textView = (TextView) fabButton.getTag(R.id.fab_label);
		if (textView != null) {
			textView.setTypeface(TypefaceCache.getTypeface(getActivity(), "fonts/" + FontTextView.getFontFileName(font)));
		}
	}

	/**
	 * Animates the target through AlphaProperty from 1.0 to 0.3, linearly over 100 ms; reverse()
	 * goes from 0.3 back to 1.0.
	 */
	private ObjectAnimator createAnimator(View target) {
		ObjectAnimator animator = ObjectAnimator.ofFloat(target, new AlphaProperty(), 1.0F, 0.3F);
		animator.setInterpolator(new LinearInterpolator());
		animator.setDuration(100);
		return animator;
	}

	// Menu expanded: dims the listener's content view
	@Override
	public void a() {
		// The target is set again on every call because the listener may return a different
		// content view than the one the animator was created with.
		View target = getMenuTarget();
		if (target != null) {
			if (animator == null) {
				animator = createAnimator(target);
			}
			animator.setTarget(target);
			animator.start();
		}
		new ReplyMenuPresenter(this);
	}

	/**
	 * Reads listener, so it may only be called while the fragment is attached.
	 */
	private View getMenuTarget() {
		return listener.getContentView();
	}

	/**
	 * b() and d() both only re-run updateMenuState.
	 */
	@Override
	public void b() {
		updateMenuState();
	}

	// Menu collapsed: restores the content view's alpha
	@Override
	public void c() {
		View target = getMenuTarget();
		if (target != null && animator != null) {
			animator.setTarget(target);
			animator.reverse();
		}
		new ReplyMenuLockedState(this);
	}

	@Override
	public void d() {
		updateMenuState();
	}

	public FloatingActionsMenu getMenu() {
		return menu;
	}

	public ReplyButton getReplyButton() {
		return replyButton;
	}

	public FloatingActionButton getForwardButton() {
		return forwardButton;
	}

	public FloatingActionButton getReplySenderButton() {
		return replySenderButton;
	}

	public View getRootView() {
		return rootView;
	}

	/**
	 * The base class always reports reply-all mode, so the main button shows the reply-to-all
	 * variant and the sender button depends only on visible.
	 */
	protected boolean isReplyAll() {
		return true;
	}

	private boolean isMenuShown() {
		return visible;
	}

	public void setVisible(boolean visible) {
		this.visible = visible;
	}

	/**
	 * Gives the animation controller vertical translation animators for the menu: shown at offset
	 * 0, hidden at the main button's height plus reply_menu_margin. Example: a 56 px button with a
	 * 16 px margin gives a hidden offset and travel distance of 72 px.
	 */
	@LogConfig(logLevel = Level.D, logTag = "FloatingMenuAction")
	public class FloatingMenuAction implements ViewAnimationController.AnimatorProvider {

		private final int margin;

		public FloatingMenuAction(Resources res) {
			margin = res.getDimensionPixelSize(R.dimen.reply_menu_margin);
		}

		@Override
		public Animator createShowAnimator(int duration) {
			return ViewAnimationController.createTranslationAnimator(menu, getShownY(), getTravelDistance(), duration);
		}

		@Override
		public Animator createHideAnimator(int duration) {
			menu.b();
			return ViewAnimationController.createTranslationAnimator(menu, getHiddenY(), getTravelDistance(), duration);
		}

		private float getTravelDistance() {
			return Math.abs(getHiddenY() - getShownY());
		}

		private float getShownY() {
			return 0;
		}

		private float getHiddenY() {
			// Read when the animator is created. A button that has not been laid out yet has
			// height 0, so the hidden offset is the margin alone.
			return replyButton.getHeight() + margin;
		}
	}
}
