/*
 * Item decoration that paints two views straight onto the list canvas without adding them as
 * items: a status header for loading, no connection or a connection error, and a centred empty
 * placeholder. Each show call goes through showState, which on the first activation schedules a
 * fade-in. The next offset or draw pass starts that fade-in, and getItemOffsets pushes item 0 down
 * by the header height. The header stays until both the fade-in has ended and onLoadFinished has
 * been called, then fades out. Each animation frame is passed to the callback so the owner can
 * redraw, and onDraw publishes the visible state as tags on the RecyclerView.
 */
package ru.pelraro.fragments.mailbox;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import gmail.google.mail.app.R;

import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

/**
 * Header for mails list: shown during search.
 * Shows progress or error state.
 * If there is no progress anymore and the list is empty shows empty placeholder.
 */
@LogConfig(logLevel = Level.D, logTag = "MailsDecoration")
public class MailsListDecoration extends RecyclerView.ItemDecoration
		implements Animator.AnimatorListener, ValueAnimator.AnimatorUpdateListener {

	/**
	 * Both views are inflated once, then re-bound and re-measured on every use.
	 */
	private View headerView;
	private View emptyView;
	private int emptyIconRes;
	private int emptyTextRes;
	/**
	 * Animator frames do not redraw the list by themselves, so the owner is told about each frame
	 * and each animation end.
	 */
	private HeaderAnimationCallback callback;
	private ValueAnimator showAnimator, hideAnimator;

	/**
	 * When true - current state is shown.
	 */
	private boolean stateActive;

	/**
	 * Will finish the state as soon as current animation will end.
	 */
	private boolean pendingHide;

	/**
	 * When new state is set - we must reset animation and show it to user.
	 */
	private boolean needsHeaderReset;

	/**
	 * Header content of the current state, set by showState.
	 */
	private int iconRes;
	private int messageRes;
	/**
	 * errorTextRes is appended to every header message; errorIconRes is used only by
	 * showConnectionError.
	 */
	private int errorIconRes;
	private int errorTextRes;

	/**
	 * Set to 0 to show the empty placeholder instantly,
	 * -1 means no anchor has been set.
	 */
	private long anchorId = -1;

	/**
	 * Added to the placeholder's centring area, and used as the header's top when the list has no
	 * children.
	 */
	private int extraOffset = 0;
	/**
	 * Captured on draw, so anchor changes made before the first draw cause no redraw.
	 */
	private View recyclerView;

	/**
	 * Suppresses animation callbacks while item offsets are being computed.
	 */
	private boolean suppressCallback = false;

	/**
	 * Private: instances come from the factory methods, which fix the placeholder and error
	 * resources.
	 */
	private MailsListDecoration(int emptyIconRes, int emptyTextRes, int errorIconRes, int errorTextRes) {
		this.emptyIconRes = emptyIconRes;
		this.emptyTextRes = emptyTextRes;
		this.errorIconRes = errorIconRes;
		this.errorTextRes = errorTextRes;
	}

	public static MailsListDecoration forSearch() {
		MailsListDecoration mailsListDecoration = new MailsListDecoration(R.drawable.error_search,
				R.string.mapp_search_list_nothing_found, R.drawable.search_connection_error, R.string.offline_search_result);
		// Anchor 0 makes the placeholder show at once, even before any state is set.
		mailsListDecoration.setAnchor(0L);
		return mailsListDecoration;
	}

	public static MailsListDecoration forMailsList() {
		return forEmptyFolder(R.string.mapp_mails_list_no_mails_message);
	}

	public static MailsListDecoration forThread() {
		return forEmptyFolder(R.string.thread_no_mails_message);
	}

	public static MailsListDecoration forThreads() {
		return forEmptyFolder(R.string.no_threads_in_this_folder);
	}

	/**
	 * The anchor stays -1 here, so the placeholder appears only while a state is active and the
	 * list is empty.
	 */
	public static MailsListDecoration forEmptyFolder(int messageRes) {
		return new MailsListDecoration(R.drawable.empty_folder, messageRes,
				R.drawable.virtual_connection_error, R.string.offline_virtual_result);
	}

	public static MailsListDecoration forMails() {
		return forMessage(R.string.mapp_mails_list_no_mails_message);
	}

	public static MailsListDecoration forMessage(int messageRes) {
		return MailsListDecoration.forEmptyFolder(messageRes);
	}

	public void setOffset(int offset) {
		this.extraOffset = offset;
	}

	@Override
	public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
		// Keeps onAnimationUpdate from calling the owner while offsets are computed, since
		// getHeaderView may start the fade-in inside this layout pass.
		suppressCallback = true;
		super.getItemOffsets(outRect, view, parent, state);
		int position = parent.getChildViewHolder(view).getPosition();
		// Only item 0 gets a top inset equal to the header height, leaving room for the header
		// above it.
		if (isActive() && position == 0) {
			View headerView = getHeaderView(parent);
			outRect.top = headerView.getHeight();
		}
		suppressCallback = false;
	}

	@Override
	public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
		super.onDraw(c, parent, state);
		// The placeholder is centred in the list height plus the extra offset plus the header.
		// Example: a list of 1000, offset 0, a header of 120 and a placeholder of 300 give (1120 -
		// 300) / 2 = 410.
		int emptyViewAreaHeight = parent.getHeight() + extraOffset;
		if (isActive()) {
			View header = getHeaderView(parent);
			emptyViewAreaHeight += header.getHeight();
			drawHeader(c, parent, header);
		}
		this.recyclerView = parent;
		// Shown either when the anchor is 0 or when a state is active and the adapter has no
		// items.
		boolean showEmptyView = isReset() || isEmptyList(parent);
		if (showEmptyView) {
			View emptyView = getEmptyView(parent);
			int top = (emptyViewAreaHeight - emptyView.getHeight()) / 2;
			drawViewAt(c, emptyView, top);
		}
		tagRecycler(parent, showEmptyView);
	}

	private boolean isReset() {
		return anchorId == 0L;
	}

	private boolean isEmptyList(RecyclerView parent) {
		return stateActive && parent.getLayoutManager().getItemCount() == 0;
	}

	private void tagRecycler(RecyclerView parent, boolean showEmptyView) {
		parent.setTag(R.id.mails_recycler_tag_key, showEmptyView);
		// True only after showNoConnection, while its state is still active.
		parent.setTag(R.id.no_connection_header_shown, stateActive && iconRes == R.drawable.search_no_connection);
		parent.setTag(R.id.messages_loading_error, stateActive);
	}

	public boolean isActive() {
		// Stays true while either animator exists, so the header is still inset and drawn during
		// the fade-out after the state has ended.
		return stateActive || showAnimator != null || hideAnimator != null;
	}

	private void drawHeader(Canvas c, RecyclerView parent, View headerView) {
		// The header is drawn just above item 0 only while item 0 is the first child, so it
		// scrolls away with the list; with no children it sits at the extra offset.
		if (parent.getChildCount() > 0) {
			View child = parent.getChildAt(0);
			if (parent.getChildViewHolder(child).getPosition() == 0) {
				drawViewAt(c, headerView, child.getTop() - headerView.getHeight());
			}
		} else {
			drawViewAt(c, headerView, extraOffset);
		}
	}

	private void drawViewAt(Canvas c, View view, int top) {
		// save/translate/restore draws the detached view at a vertical position without shifting
		// later drawing.
		c.save();
		c.translate(0, top);
		view.draw(c);
		c.restore();
	}

	private View getHeaderView(RecyclerView parent) {
		if (headerView == null) {
			headerView = LayoutInflater.from(parent.getContext()).inflate(R.layout.search_mails_header, parent, false);
		}
		// The fade-in starts here rather than in showState because the header view may not be
		// inflated until this point.
		if (needsHeaderReset) {
			needsHeaderReset = false;
			startFadeIn();
		}
		((ImageView) headerView.findViewById(R.id.image)).setImageResource(iconRes);
		((TextView) headerView.findViewById(R.id.message)).setText(buildMessage(parent.getContext()));
		// The view gets the exact parent width and its natural height, is laid out at the origin,
		// and is placed by translation at draw time.
		headerView.measure(
				View.MeasureSpec.makeMeasureSpec(parent.getWidth(), View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(parent.getHeight(), View.MeasureSpec.UNSPECIFIED));
		headerView.layout(0, 0, headerView.getMeasuredWidth(), headerView.getMeasuredHeight());
		return headerView;
	}

	private void startFadeIn() {
		View view = headerView.findViewById(R.id.header_view);
		view.setLayerType(View.LAYER_TYPE_SOFTWARE, new Paint());
		// Alpha 0 keeps the header hidden during the 350 ms start delay of the 500 ms fade-in.
		view.setAlpha(0);
		showAnimator = ObjectAnimator.ofFloat(view, View.ALPHA, 0, 1);
		showAnimator.setDuration(500);
		showAnimator.setStartDelay(350);
		showAnimator.addUpdateListener(this);
		showAnimator.addListener(this);
		showAnimator.start();
	}

	private void startFadeOut() {
		// Cleared so that onLoadFinished cannot start a second fade-out.
		pendingHide = false;
		View view = headerView.findViewById(R.id.header_view);
		view.setLayerType(View.LAYER_TYPE_SOFTWARE, new Paint());
		hideAnimator = ObjectAnimator.ofFloat(view, View.ALPHA, 1, 0);
		hideAnimator.setDuration(500);
		hideAnimator.setStartDelay(500);
		hideAnimator.addUpdateListener(this);
		hideAnimator.addListener(this);
		hideAnimator.start();
	}

	private View getEmptyView(RecyclerView parent) {
		if (emptyView == null) {
			emptyView = LayoutInflater.from(parent.getContext()).inflate(R.layout.search_mails_empty_view, parent, false);
		}
		((ImageView) emptyView.findViewById(R.id.image)).setImageResource(emptyIconRes);
		((TextView) emptyView.findViewById(R.id.text)).setText(emptyTextRes);
		emptyView.measure(
				View.MeasureSpec.makeMeasureSpec(parent.getWidth(), View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(parent.getHeight(), View.MeasureSpec.UNSPECIFIED));
		emptyView.layout(0, 0, emptyView.getMeasuredWidth(), emptyView.getMeasuredHeight());
		return emptyView;
	}

	private Spannable buildMessage(Context context) {
		String mainMessage = context.getString(messageRes);
		// Example: "Searching" (length 9) gets the primary inverse colour over 0..9, and the
		// appended error text keeps the default colour.
		Spannable spannable = new SpannableString(mainMessage + " " + context.getString(errorTextRes));
		ForegroundColorSpan colorSpan = new ForegroundColorSpan(context.getResources().getColor(R.color.text_primary_inverse_normal));
		spannable.setSpan(colorSpan, 0, mainMessage.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		return spannable;
	}

	public void setAnchor(long anchor) {
		updateAnchor(anchor);
	}

	public void refreshAnchor(long anchor) {
		// Only lists that already have an anchor take a new one, so an anchor of -1 is never
		// replaced here.
		if (anchorId != -1) {
			updateAnchor(anchor);
		}
	}

	private void updateAnchor(long anchor) {
		// Redraws only when the value changes.
		if (this.anchorId != anchor) {
			this.anchorId = anchor;
			invalidateDecoration();
		}
	}

	public void onLoadFinished() {
		stateActive = false;
		// Starts the fade-out only if the fade-in has already ended while the state was active; if
		// it is still running, onAnimationEnd starts the fade-out instead.
		if (showAnimator == null && pendingHide) {
			startFadeOut();
		}
	}

	public void showLoading() {
		showState(R.drawable.search_result_loading, R.string.offline_search_searching);
	}

	public void showNoConnection() {
		showState(R.drawable.search_no_connection, R.string.offline_search_no_connection);
		resetMarker();
	}

	public void showConnectionError() {
		showState(errorIconRes, R.string.offline_search_connection_error);
		resetMarker();
	}

	private void resetMarker() {
		// Forces the placeholder on right away after a connection problem.
		anchorId = 0L;
		invalidateDecoration();
	}

	private void invalidateDecoration() {
		if (recyclerView != null) {
			recyclerView.invalidate();
		}
	}

	private void showState(int iconRes, int message) {
		// Only the change from inactive cancels animators and schedules a new fade-in; switching
		// between states while active just swaps the icon and text in place.
		if (!stateActive) {
			cancelAnimators();
			needsHeaderReset = true;
		}
		stateActive = true;
		this.iconRes = iconRes;
		this.messageRes = message;
	}

	private void cancelAnimators() {
		if (showAnimator != null) {
			showAnimator.cancel();
			showAnimator = null;
		}
		if (hideAnimator != null) {
			hideAnimator.cancel();
			hideAnimator = null;
		}
	}

	public void setCallback(HeaderAnimationCallback headerAnimationCallback) {
		this.callback = headerAnimationCallback;
	}

	public void clearCallback() {
		callback = null;
	}

	@Override
	public void onAnimationUpdate(ValueAnimator animation) {
		if (callback != null && !suppressCallback) {
			callback.onAnimationUpdate();
		}
	}

	@Override
	public void onAnimationStart(Animator animation) {

	}

	@Override
	public void onAnimationEnd(Animator animation) {
		// When the fade-in ends during an active state, the fade-out is deferred through
		// pendingHide; if loading has already finished, the fade-out starts now.
		if (animation == showAnimator) {
			showAnimator = null;
			if (stateActive) {
				pendingHide = true;
			} else {
				startFadeOut();
			}
		} else if (animation == hideAnimator) {
			hideAnimator = null;
		}
		// Called after every end, so the final frame is drawn too.
		if (callback != null) {
			callback.onAnimationUpdate();
		}
	}

	@Override
	public void onAnimationCancel(Animator animation) {

	}

	@Override
	public void onAnimationRepeat(Animator animation) {

	}

	/**
	 * Drops the owner callback and stops both animations.
	 */
	public void release() {
		clearCallback();
		cancelAnimators();
	}

	/**
	 * Implemented by the owner to redraw the list on each header animation frame.
	 */
	public interface HeaderAnimationCallback {
		void onAnimationUpdate();
	}
}
