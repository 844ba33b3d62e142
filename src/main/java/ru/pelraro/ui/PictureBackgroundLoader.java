package ru.pelraro.ui;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.support.annotation.ColorRes;
import android.widget.ImageView;

import gmail.google.mail.app.R;

import java.lang.ref.WeakReference;

import ru.pelraro.MailApplication;
import ru.pelraro.mailbox.cmd.BaseCommand;
import ru.pelraro.mailbox.cmd.CommandCompleteListener2;
import ru.pelraro.mailbox.cmd.LoadBitmapCmd;
import ru.pelraro.mailbox.content.cache.MailResources;
import ru.pelraro.mailbox.serverapi.request.RequestArbitor;

/**
 * Shows the picture background that the server configuration names (the picture_background
 * drawable URL of {@link MailResources}) in an image view. The view shows a plain colour until
 * the picture is there; a picture that had to be downloaded fades in.
 */
public class PictureBackgroundLoader {

    private final Context mContext;
    private final WeakReference<ImageView> mViewRef;
    private final int mColor;

    private PictureBackgroundLoader(Context context, ImageView view, @ColorRes int fallbackColor) {
        mContext = context.getApplicationContext();
        mViewRef = new WeakReference<>(view);
        mColor = context.getResources().getColor(fallbackColor);
    }

    public static PictureBackgroundLoader create(Context context, ImageView view, @ColorRes int fallbackColor) {
        return new PictureBackgroundLoader(context, view, fallbackColor);
    }

    /**
     * Sets the colour at once, then the picture from the image cache, from the network, or, when
     * the configuration has no URL yet, once the configuration has been loaded.
     */
    public void loadBackground() {
        ImageView view = mViewRef.get();
        if (view == null) {
            return;
        }
        view.setImageDrawable(new ColorDrawable(mColor));
        final MailResources resources = ((MailApplication) mContext).getMailResources();
        if (resources == null) {
            return;
        }
        String imageUrl = resources.getDrawableUrl(R.drawable.picture_background);
        if (imageUrl != null) {
            loadPicture(imageUrl);
        } else {
            MailResources.ResourceLoadingObserver observer = new MailResources.ResourceLoadingObserver() {
                @Override
                public void onResourceLoaded() {
                    String url = resources.getDrawableUrl(R.drawable.picture_background);
                    if (url != null) {
                        loadPicture(url);
                    }
                }

                @Override
                public void onFinishLoading() {
                    resources.removeResourceLoadingObserver(R.drawable.picture_background, this);
                }
            };
            resources.addResourceLoadingObserver(R.drawable.picture_background, observer);
            ((MailApplication) mContext).getDataManager().getConfiguration(new ConfigCommandListener(mContext, observer));
        }
    }

    private void loadPicture(String imageUrl) {
        ImageView view = mViewRef.get();
        if (view == null) {
            return;
        }
        // LoadBitmapCmd answers from the image cache first and only downloads a missing picture.
        RequestArbitor.from(mContext).execute3(
                new LoadBitmapCmd(mContext, new LoadBitmapCmd.LoadBitmapParams(imageUrl)), new BitmapCallback(this));
    }

    void onBitmapLoaded(LoadBitmapCmd.BitmapResult result) {
        ImageView view = mViewRef.get();
        BitmapDrawable picture = result == null ? null : result.getDrawable();
        if (view == null || picture == null) {
            return;
        }
        if (result.isCached()) {
            view.setImageDrawable(picture);
        } else {
            TransitionDrawable transition = new TransitionDrawable(new Drawable[]{new ColorDrawable(mColor), picture});
            view.setImageDrawable(transition);
            transition.startTransition(500);
        }
    }

    private static class BitmapCallback implements CommandCompleteListener2 {

        private final PictureBackgroundLoader mLoader;

        BitmapCallback(PictureBackgroundLoader loader) {
            mLoader = loader;
        }

        @Override
        public void onCommandComplete(BaseCommand command) {
            if (command instanceof LoadBitmapCmd) {
                mLoader.onBitmapLoaded((LoadBitmapCmd.BitmapResult) command.getResult());
            }
        }
    }

    /**
     * Completes a configuration request for an observer of the picture background: tells it the
     * picture is known, when it is, and that loading has ended either way.
     */
    public static class ConfigCommandListener implements CommandCompleteListener2 {

        private final Context mContext;
        private final MailResources.ResourceLoadingObserver mObserver;

        public ConfigCommandListener(Context context, MailResources.ResourceLoadingObserver observer) {
            mContext = context.getApplicationContext();
            mObserver = observer;
        }

        @Override
        public void onCommandComplete(BaseCommand command) {
            MailResources resources = ((MailApplication) mContext).getMailResources();
            if (resources != null && resources.getDrawableUrl(R.drawable.picture_background) != null) {
                mObserver.onResourceLoaded();
            }
            mObserver.onFinishLoading();
        }
    }
}
