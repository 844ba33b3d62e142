/*
 * Supplies the three pages of a slide stack, in order a mail list, a folders page and an accounts
 * page, plus an offset and a background for each. Pages 0 and 1 get a plain colour; page 2 gets a
 * blurred picture when its URL is known, taken from the image cache at once or loaded in the
 * background and later pushed to the view through setItemBackground, with a plain colour until
 * then. The nested observer and callback are static and keep only the application context and a
 * weak reference to the view, so a pending load holds neither the adapter nor a strong reference
 * to the view.
 */
package ru.pelraro.fragments.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.View;

import com.facebook.network.connectionclass.ConnectionQuality;

import gmail.google.mail.app.R;

import java.lang.ref.WeakReference;
import java.util.concurrent.Callable;

import ru.pelraro.ConnectionClassSelector;
import ru.pelraro.MailApplication;
import ru.pelraro.fragments.mailbox.AccountsFragment;
import ru.pelraro.fragments.mailbox.BaseMailboxFragment;
import ru.pelraro.fragments.mailbox.FoldersFragment;
import ru.pelraro.fragments.mailbox.MailsListFragment;
import ru.pelraro.mailbox.cmd.BaseCommand;
import ru.pelraro.mailbox.cmd.CommandCompleteListener2;
import ru.pelraro.mailbox.cmd.LoadBitmapCmd;
import ru.pelraro.mailbox.content.cache.MailResources;
import ru.pelraro.mailbox.serverapi.request.RequestArbitor;
import ru.pelraro.ui.PictureBackgroundLoader;
import ru.pelraro.uikit.view.BlurDrawable;
import ru.pelraro.util.bitmapfun.upgrade.AvatarImageLoader;
import ru.pelraro.util.bitmapfun.upgrade.AvatarRecord;
import ru.pelraro.view.slide.SlideFragmentAdapter;
import ru.pelraro.view.slide.SlideStackView;

public class SlideStackAdapter extends SlideFragmentAdapter {
	
	private final Context context;
	private SlideStackView stackView;
	/**
	 * Observer for the page 2 picture URL; replaced on each page 2 background request and also
	 * handed on by loadConfiguration.
	 */
	private ResourceObserver2 loadObserver;

	public SlideStackAdapter(Context context, FragmentManager fm, SlideStackView stackView) {
		super(fm);
		this.context = context;
		this.stackView = stackView;
	}

	@Override
	public Fragment getItem(int position) {
		// Positions other than 0 to 2 return null; getCount reports 3.
		BaseMailboxFragment fragment = null;
		switch (position) {
		case 0:
			fragment = new MailsListFragment();
			break;
		case 1:
			fragment = new FoldersFragment();
			break;
		case 2:
			fragment = new AccountsFragment();
			break;
		default:
			break;
		}
		return fragment;
	}

	@Override
	public int getCount() {
		return 3;
	}

	@Override
	public int getItemOffset(int position) {
		int offset = 0;
		switch (position) {
		case 1:
			// Only the folders page is offset; other positions get 0.
			offset = context.getResources().getDimensionPixelSize(R.dimen.slide_stack_folders_offset);
			break;
		}
		return offset;
	}

	@Override
	public Drawable getItemBackground(int position) {
		Drawable drawable = null;
		switch (position) {
		case 0:
		case 1:
			drawable = new ColorDrawable(context.getResources().getColor(R.color.text_primary_inverse));
			break;
		case 2:
			// Must be assigned before loadConfiguration, which passes this field on.
			loadObserver = new ResourceObserver2(position, getContext(), stackView);
			MailResources mailResources = ((MailApplication) context.getApplicationContext()).getMailResources();
			if (mailResources != null) {
				// Registered before the configuration request so a resource load it triggers can
				// reach the observer; if no URL is known yet it stays registered until
				// onFinishLoading.
				mailResources.addResourceLoadingObserver(R.drawable.picture_background,
						loadObserver);
				
				loadConfiguration();
				String imageUrl = mailResources.getDrawableUrl(R.drawable.picture_background);
				if (imageUrl != null) {
					// The URL is already known, so the observer is no longer needed and the
					// background is resolved here.
					mailResources.removeResourceLoadingObserver(R.drawable.picture_background, loadObserver);
					AvatarImageLoader imageLoader = ((MailApplication) getContext().getApplicationContext())
							.getImageLoader();
					AvatarRecord imageRecord = new AvatarRecord(imageUrl);
					// On a cache hit the blurred picture is returned at once; on a miss a load
					// starts and this call still returns the plain colour fallback below.
					BitmapDrawable tempDrawable = imageLoader.getImageCache().getCachedDrawable((Object) imageRecord.getCacheKey());
					if (tempDrawable != null) {
						BlurredBackground backgroud = BlurredBackground.create(getContext(),
								tempDrawable.getBitmap());
						drawable = backgroud; 
						attachBlurListener(backgroud, stackView);
					} else {
						loadBackground(getContext(), imageUrl, position, stackView);		
					}
				}
			}
			// Covers a missing MailResources, an unknown URL and a cache miss.
			if (drawable == null) {
				drawable = new ColorDrawable(context.getResources().getColor(R.color.main_background_color));
			}
			break;
		default:
			break;
		}
		return drawable;
	}

	/**
	 * Static and given the view explicitly, so the observer and callback can start loads without
	 * an adapter instance.
	 */
	private static void loadBackground(final Context context, final String imageUrl, final int position, final SlideStackView stackView) {

		Callable<Void> callable = new Callable<Void>() {
			@Override
			public Void call() throws Exception {
				RequestArbitor.from(context).execute3(
						new LoadBitmapCmd(context.getApplicationContext(), new LoadBitmapCmd.LoadBitmapParams(imageUrl)), 
						new CommandCallback(position, context, stackView));
				return null;
			}
		};
		
		// The load is registered only as the GOOD-quality callable; no callable is given for any
		// other connection quality. The command result goes to CommandCallback.
		new ConnectionClassSelector.Builder<Void>(context).addCallable(ConnectionQuality.GOOD, callable).build().select();
	}

	private void loadConfiguration() {
		((MailApplication) context.getApplicationContext()).getDataManager().getConfiguration(
				new PictureBackgroundLoader.ConfigCommandListener(context, loadObserver));
	}
	
	/**
	 * Each layout change with a non-zero size recomputes the blur scale from the stack view's
	 * height and width; a null view gets no listener.
	 */
	private static void attachBlurListener(final BlurredBackground blurred, final SlideStackView stackView) {
		if (stackView != null) {
			stackView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
				@Override
				public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
					if (stackView.getWidth() != 0 && stackView.getHeight() != 0) {
						blurred.updateScale(stackView.getHeight(), stackView.getWidth());
					}
				}
			});
		}
	}

	protected Context getContext() {
		return context;
	}

	/**
	 * Blurred bitmap whose source rect is a centred crop sized to the drawable bounds times scale.
	 */
	private static class BlurredBackground extends BlurDrawable {

		/**
		 * Longer side of the bitmap in pixels.
		 */
		private int size;

		/**
		 * Bitmap pixels per view pixel along the longer view side; 0 until updateScale runs.
		 */
		private float scale;

		public static BlurredBackground create(Context context, Bitmap bitmap) {
			return new BlurredBackground(bitmap, context.getResources());
		}

		private BlurredBackground(Bitmap bitmap, Resources resources) {
			super(bitmap, resources);
			size = Math.max(bitmap.getHeight(), bitmap.getWidth());
		}

		// Centered part of the bitmap that matches the scaled bounds
		@Override
		protected Rect getSourceRect() {
			// E.g. an 800x800 bitmap, scale 0.5 and bounds 1000 wide by 1600 high give 500x800
			// with left offset 150 and top offset 0, so Rect(150, 0, 650, 800).
			int scaledHeight = (int) (getBounds().height() * scale);
			int scaledWidth = (int) (getBounds().width() * scale);
			int topOffset = (size - scaledHeight) / 2;
			int leftOffset = (size - scaledWidth) / 2;

			return new Rect(leftOffset, topOffset, scaledWidth + leftOffset,
					scaledHeight + topOffset);
		}

		public void updateScale(int height, int width) {
			// E.g. size 800 with height 1600 and width 1000 gives 0.5.
			scale = ((float) size) / Math.max(height, width);
		}
	}
	
	/**
	 * Waits for the picture URL on behalf of page 2 and starts the load once it appears, as long
	 * as the view is still reachable.
	 */
	private static class ResourceObserver2 implements MailResources.ResourceLoadingObserver {

		private final int position;
		private Context appContext;
		private WeakReference<SlideStackView> viewRef;
		private MailResources resources;

		private ResourceObserver2(int position, Context context, SlideStackView slideStackView) {
			this.position = position;
			this.appContext = context.getApplicationContext();
			this.viewRef = new WeakReference<SlideStackView>(slideStackView);
			this.resources = ((MailApplication) appContext.getApplicationContext()).getMailResources();
		}
		
		@Override
		public void onResourceLoaded() {
			// resources is null when MailApplication has none, and then nothing happens.
			if (appContext != null && resources != null) {
				String imageUrl = resources
						.getDrawableUrl(R.drawable.picture_background);
				SlideStackView slideStackView = viewRef.get();
				if (imageUrl != null && slideStackView != null) {
					loadBackground(appContext, imageUrl, position, slideStackView);
				}
			}
		}

		@Override
		public void onFinishLoading() {
			if (resources != null) {
				// Removes itself once loading finishes, whether or not a URL was found.
				resources.removeResourceLoadingObserver(R.drawable.picture_background, this);
			}
		}
	}

	/**
	 * Receives the bitmap load result and installs a blurred background on the page.
	 */
	private static class CommandCallback implements CommandCompleteListener2{

		private final int position;
		private Context appContext;
		private WeakReference<SlideStackView> viewRef;

		public CommandCallback(int position, Context context, SlideStackView view) {
			this.position = position;
			appContext = context.getApplicationContext();
			this.viewRef = new WeakReference<SlideStackView>(view);
		}
		
		@Override
		public void onCommandComplete(final BaseCommand command) {
			if (command instanceof LoadBitmapCmd) {
				final Context context = this.appContext;
				final LoadBitmapCmd.BitmapResult result = (LoadBitmapCmd.BitmapResult) ((LoadBitmapCmd) command).getResult();
				final BitmapDrawable drawable = result.getDrawable();
				SlideStackView slideStackView = viewRef.get();
				// Skips the update when the view has been collected or has no children yet.
				if (context != null && slideStackView != null && slideStackView.getChildCount() > 0) {
					if (drawable != null) {
						BlurredBackground backgroud = BlurredBackground.create(context,
								drawable.getBitmap());
						
						// A cached bitmap replaces the background directly; a freshly loaded one
						// fades in from the plain colour over 500 ms.
						if (result.isCached()) {
							slideStackView.setItemBackground(position, backgroud);
						} else {
							TransitionDrawable res = new TransitionDrawable(new Drawable[] { new ColorDrawable(
									appContext.getResources().getColor(R.color.main_background_color)), backgroud });
							slideStackView.setItemBackground(position, res);
							res.startTransition(500);
						}
						slideStackView.invalidate();
						// The new drawable needs its own scale listener; until the next layout
						// change its scale stays 0.
						attachBlurListener(backgroud, slideStackView);
					}
				}
			}
		}
	}
}
