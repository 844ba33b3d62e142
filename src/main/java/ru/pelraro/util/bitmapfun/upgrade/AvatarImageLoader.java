/*
 * Loads images into AvatarImageTarget views by pairing an AvatarRecord key with an ImageDownloader
 * and passing both to the inherited loadBitmap, or to getBitmapDrawable when a drawable is
 * returned directly. The public entry points differ mainly in which downloader they pick: an
 * anonymous one that decodes any content or file URI, MediaStoreDownloader for device files,
 * ContentUriDownloader that first turns a content URI into a file path, LoadPreviewDownloader for
 * server previews, NetworkDownloader for plain URLs, and AvatarDownloader for contact avatars.
 * Contact avatars get their URL from AvatarUrlCreator, are tied to an account found through the
 * account manager, and are requested as an avatarSize square. Each downloader writes JPEG bytes
 * into the given stream and reports success as a boolean.
 */
package ru.pelraro.util.bitmapfun.upgrade;

import android.accounts.Account;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.widget.ImageView;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;

import gmail.google.mail.app.R;
import ru.pelraro.MailApplication;
import ru.pelraro.auth.AccountManagerFacade;
import ru.pelraro.filemanager.media.BitmapUtils;
import ru.pelraro.filemanager.media.BitmapWrapper;
import ru.pelraro.fragments.utils.BaseRequest;
import ru.pelraro.mailbox.cmd.resize.ImageResizeUtils;
import ru.pelraro.mailbox.cmd.resize.UriInputStreamWrapper;
import ru.pelraro.mailbox.content.MailboxProfile;
import ru.pelraro.mailbox.content.Permission;
import ru.pelraro.util.DecodeBitmapFileMemoryError;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

@LogConfig(logLevel = Level.D, logTag = "MailImageLoader")
public class AvatarImageLoader extends BaseImageLoader {

    /**
     * Pixel size of the default_avatar_size dimension, read once in the constructor; it is used as
     * both width and height for contact avatars and is passed to AvatarUrlCreator.
     */
    private final int avatarSize;

    public AvatarImageLoader(Context context) {
        super(context);
        avatarSize = context.getResources().getDimensionPixelSize(R.dimen.default_avatar_size);
    }

    /**
     * The downloader reads the image bounds first, derives a sample size from them, then decodes
     * for real at that size. It reports no cache metadata: null expiry and etag, max age 0, not a
     * local avatar.
     */
    public void loadUri(String from, AvatarImageTarget target, int requestedWidth, int requestedHeight, Context context) {
        ImageDownloader downloader = new ImageDownloader() {

            @Override
            public boolean downloadToStream(AvatarRecord avatarRecord, ByteArrayOutputStream stream, Context context, int requestedWidth, int requestedHeight) {
                InputStream inputStream = null;
                try {
                    // Bounds-only read of the image behind the record's URI, which the downloader
                    // gets back through toString().
                    BitmapFactory.Options imageOptions = ImageResizeUtils.readImageBounds(
                            new UriInputStreamWrapper(avatarRecord.toString(), 0L), context);

                    // A sample size above 1 makes BitmapFactory return a proportionally smaller
                    // bitmap, so a large photo is not decoded at full resolution.
                    imageOptions.inSampleSize = BitmapFileDecoder.calculateInSampleSize(
                            imageOptions, requestedWidth, requestedHeight);
                    // Must be cleared, or BitmapFactory would only fill in the dimensions and
                    // return no bitmap.
                    imageOptions.inJustDecodeBounds = false;
                    // A separate stream is opened for the full decode, apart from the one used for
                    // the bounds read.
                    inputStream = context.getContentResolver().openInputStream(Uri.parse(avatarRecord.toString()));
                    Bitmap result = BitmapFactory.decodeStream(inputStream, null, imageOptions);
                    if (result != null) {
                        // Recompressed as JPEG at quality 80. An undecodable image gives a null
                        // result, and a missing file or read error is swallowed, so each of these
                        // ends in false.
                        result.compress(Bitmap.CompressFormat.JPEG, 80, stream);
                        return true;
                    }
                } catch (FileNotFoundException ignored) {
                } catch (IOException ignored) {
                }
                return false;
            }

            @Override
            public Date getExpiredDate() {
                return null;
            }

            @Override
            public boolean isLocalAvatar() {
                return false;
            }

            @Override
            public long getMaxAge() {
                return 0L;
            }

            @Override
            public String getEtag() {
                return null;
            }
        };
        loadBitmap(new AvatarRecord(from), target, requestedWidth, requestedHeight, downloader, context);
    }

    /**
     * Shows the avatar of the address in the view.
     */
    public void loadAvatar(ImageView imageView, String email, String name, Context context) {
        setAvatar(imageView, email, name, context);
    }

    public void loadAvatar(ImageView imageView, String email, String name, Context context, AvatarImageTarget target) {
        setAvatar(imageView, email, name, context, target);
    }

    public void loadAvatar(ImageView imageView, String email, String name, Context context, String url, AvatarImageTarget target) {
        setAvatar(imageView, email, name, context, url, target);
    }

    /**
     * Loads the image file at the path (e.g. a picked avatar).
     */
    public void loadImage(String path, AvatarImageTarget target, int requestedWidth, int requestedHeight, Context context) {
        // Turns the path into a file URI so the URI downloader can open it through the
        // ContentResolver.
        loadUri(Uri.fromFile(new java.io.File(path)).toString(), target, requestedWidth, requestedHeight, context);
    }

    /**
     * Loads the thumbnail of an attachment opened through a content URI.
     */
    public void loadRemoteAttach(String uri, AvatarImageTarget target, int requestedHeight, int requestedWidth, Context context) {
        // These parameters arrive as height then width and are forwarded in width, height order.
        loadUri(uri, target, requestedWidth, requestedHeight, context);
    }

    public void loadCloudFile(String uri, AvatarImageTarget target, int requestedHeight, int requestedWidth, Context context) {
        // Same height-then-width parameter order as loadRemoteAttach.
        loadUri(uri, target, requestedWidth, requestedHeight, context);
    }

    /**
     * Loads the thumbnail of a file on the device, from the media store when it knows the file.
     */
    public void loadLocalFile(String path, AvatarImageTarget target, int requestedHeight, int requestedWidth, Context context) {
        // Goes through MediaStoreDownloader, so a file unknown to the media store is still decoded
        // straight from the path, and nothing loads without the storage permission.
        loadMediaStore(path, target, requestedWidth, requestedHeight, context);
    }

    /**
     * Loads an attachment preview from the mail server, with the session of the current account.
     */
    public void loadUrl(String url, AvatarImageTarget target, int requestedHeight, int requestedWidth, Context context) {
        // Height and width are swapped into width, height order here too.
        loadBitmap(new AvatarRecord(url), target, requestedWidth, requestedHeight, new LoadPreviewDownloader(), context);
    }

    public void loadDefault(String from, AvatarImageTarget target, int requestedWidth, int requestedHeight, Context context) {
        loadBitmap(new AvatarRecord(from), target, requestedWidth, requestedHeight, new NetworkDownloader(), context);
    }

    public void loadMediaStore(String from, AvatarImageTarget target, int requestedWidth, int requestedHeight, Context context) {
        loadBitmap(new AvatarRecord(from), target, requestedWidth, requestedHeight, new MediaStoreDownloader(), context);
    }

    public void loadContentUri(String from, AvatarImageTarget target, int requestedWidth, int requestedHeight, Context context) {
        loadBitmap(new AvatarRecord(from), target, requestedWidth, requestedHeight, new ContentUriDownloader(), context);
    }

    public void setAvatar(ImageView imageView, String login, String email, Context context) {
        // Finds the account matching the login (or the current profile login) before loading into
        // a newly created target.
        setAvatarForAccount(imageView, login, email, context, findAccountName(context, login));
    }

    public void setAvatar(ImageView imageView, String login, String email, Context context, AvatarImageTarget imageTarget) {
        // With a null context nothing is loaded and the view is left as it is.
        if (context != null) {
            String url = AvatarUrlCreator.createUrl(context, login, email, getAvatarSize());

            loadAvatar(imageView, login, email, context, findAccountName(context, login), url, imageTarget);
        }
    }

    public void setAvatar(ImageView imageView, String login, String email, Context context, String url, AvatarImageTarget imageTarget) {
        // The context must be non-null here, because findAccountName uses it before any null
        // check.
        loadAvatar(imageView, login, email, context, findAccountName(context, login), url, imageTarget);
    }

    private void setAvatarForAccount(ImageView imageView, String login, String email, Context context, String account) {
        if (context != null) {
            String url = AvatarUrlCreator.createUrl(context, login, email, getAvatarSize());

            loadAvatar(imageView, login, email, context, account, url, null);
        }
    }

    /**
     * A null URL shows the loading bitmap and stops. Otherwise the record keeps login, email, size
     * and account, a target is created when none is given, and the same record is handed to the
     * AvatarDownloader, so key and download source always agree. resources and loadingBitmap come
     * from the base class.
     */
    private void loadAvatar(ImageView imageView, String login, String email, Context context, String account, String url, AvatarImageTarget imageTarget) {
        if (context != null) {
            if (url == null) {
                imageView.setImageDrawable(new BitmapDrawable(resources, loadingBitmap));
                return;
            }

            AvatarRecord avatarRecord = new AvatarRecord(url, login, email, avatarSize, account);

            if (imageTarget == null) {
                imageTarget = new AvatarImageTarget(imageView);
            }
            imageTarget.setLoadingBitmap(loadingBitmap);
            loadBitmap(avatarRecord, imageTarget, avatarSize, avatarSize, new AvatarDownloader(avatarRecord), context);
        }
    }

    @Nullable
    private String getProfileLogin(Context context) {
        MailApplication app = ((MailApplication) context.getApplicationContext());
        return app.getMailboxContext().getProfile() != null ? app.getMailboxContext().getProfile().getLogin() : null;
    }

    @Nullable
    /* package */ String findAccountName(Context context, String email) {
        AccountManagerFacade accountManager = ((MailApplication) context.getApplicationContext()).getAccountManagerWrapper();
        for (Account acc : accountManager.getAccountsByType2("gmail.google.mail.app")) {
            if (acc.name.equals(email) && !MailboxProfile.isUnauthorized(email, accountManager)) {
                return acc.name;
            }
        }
        return getProfileLogin(context);
    }

    /**
     * Square request of the given size; the placeholder resource is set on the target before
     * loading, and the image is fetched with NetworkDownloader.
     */
    public void setPlaceholderImage(ImageView view, String imageUrl, int size, Context context, int placeholderImage) {
        AvatarRecord record = new AvatarRecord(imageUrl);
        AvatarImageTarget target = new AvatarImageTarget(view);
        target.setLoadingImageResource(placeholderImage);
        loadBitmap(record, target, size, size, new NetworkDownloader(), context);
    }

    @SuppressWarnings("UnusedDeclaration")
    public void loadWithDownloader(Context context, AvatarImageTarget target, String url, int requestedWidth, ImageDownloader downloader) {
        AvatarRecord record = new AvatarRecord(url);
        // The requested width is used for both dimensions, giving a square.
        loadBitmap(record, target, requestedWidth, requestedWidth, downloader, context);
    }


    /**
     * Returns null when AvatarUrlCreator gives a null or empty URL; otherwise the drawable comes
     * from getBitmapDrawable for an avatarSize square instead of being delivered to a view.
     */
    public BitmapDrawable getAvatarDrawable(String email, String login, Context context, String account){
        String url = AvatarUrlCreator.createUrl(context, email, login, avatarSize);
        if (TextUtils.isEmpty(url)){
            return null;
        }
        AvatarRecord avatarRecord = new AvatarRecord(url, email, login, avatarSize, account);
        return getBitmapDrawable(avatarRecord, avatarSize, avatarSize, new AvatarDownloader(avatarRecord), context);
    }

    /**
     * Looks up the file path stored in the DATA column for a content URI, then runs the media
     * store logic on that path.
     */
    public static class ContentUriDownloader extends MediaStoreDownloader {

        @Override
        public boolean downloadToStream(AvatarRecord avatarRecord, ByteArrayOutputStream stream,
                                        Context context, int requestedWidth, int requestedHeight) {
            String path = queryDataPath(context.getContentResolver(), avatarRecord.toString());

            // The record passed on holds the resolved path, not the original URI.
            return super.downloadToStream(new AvatarRecord(path), stream, context, requestedWidth, requestedHeight);
        }

        /**
         * Returns DATA from the first row, or null when the query gives no cursor or no rows; the
         * cursor is closed in finally even if reading throws.
         */
        private static String queryDataPath(ContentResolver contentResolver, String data) {
            Cursor metaCursor = null;
            String value = null;
            try {
                metaCursor = contentResolver.query(Uri.parse(data),
                        null, null, null, null);
                if (metaCursor != null && metaCursor.moveToFirst()) {
                    value = metaCursor.getString(metaCursor.getColumnIndex(MediaStore.MediaColumns.DATA));
                }
            } finally {
                if (metaCursor != null) {
                    metaCursor.close();
                }
            }
            return value;
        }

    }

    /**
     * Resolves a file path in this order: image thumbnail, video thumbnail, then a sampled decode
     * of the file itself. Without the storage permission it returns false at once. Like the other
     * downloaders here, it reports no cache metadata.
     */
    public static class MediaStoreDownloader implements ImageDownloader {

        /**
         * Finds the external images row whose DATA equals the path and returns its _ID, or null
         * when no row matches; the cursor is closed on both branches.
         */
        protected Long queryImageId(ContentResolver contentResolver, String data) {
            Cursor metaCursor = contentResolver.query(
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    new String[]{MediaStore.Images.ImageColumns._ID},
                    MediaStore.Images.ImageColumns.DATA + "=?",
                    new String[]{data},
                    null
            );
            Long imageId = null;
            if (metaCursor != null && metaCursor.moveToFirst()) {
                imageId = (long) metaCursor.getInt(metaCursor.getColumnIndex(MediaStore.Images.ImageColumns._ID));
                metaCursor.close();
            } else if (metaCursor != null) {
                metaCursor.close();
            }
            return imageId;
        }

        /**
         * Same lookup as queryImageId, against the external video table.
         */
        protected Long queryVideoId(ContentResolver contentResolver, String data) {
            Cursor metaCursor = contentResolver.query(
                    MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                    new String[]{MediaStore.Video.VideoColumns._ID},
                    MediaStore.Video.VideoColumns.DATA + "=?",
                    new String[]{data},
                    null
            );
            Long imageId = null;
            if (metaCursor != null && metaCursor.moveToFirst()) {
                imageId = (long) metaCursor.getInt(metaCursor.getColumnIndex(MediaStore.Video.VideoColumns._ID));
                metaCursor.close();
            } else if (metaCursor != null) {
                metaCursor.close();
            }
            return imageId;
        }

        @Override
        public boolean downloadToStream(AvatarRecord avatarRecord, ByteArrayOutputStream stream,
                                        Context context, int requestedWidth, int requestedHeight) {
            String path = avatarRecord.toString();
            if (Permission.WRITE_EXTERNAL_STORAGE.isGranted(context)) {
                BitmapWrapper bitmapWrapper = loadThumbnail(context, path, requestedWidth, requestedHeight);
                if (bitmapWrapper.getBitmap() != null) {
                    // Written at JPEG quality 100, unlike the quality 80 used by the URI
                    // downloader.
                    bitmapWrapper.getBitmap().compress(Bitmap.CompressFormat.JPEG, 100, stream);
                    return true;
                }
            }
            return false;
        }

        /**
         * Only image thumbnails take their orientation from BitmapUtils. Video thumbnails and
         * directly decoded files are marked ORIENTATION_NORMAL, and the direct decode is the only
         * branch that uses the requested size.
         */
        private BitmapWrapper loadThumbnail(Context context, String path, int requestedWidth, int requestedHeight) {
            ContentResolver contentResolver = context.getContentResolver();
            Long imageId = queryImageId(contentResolver, path);
            BitmapWrapper bitmapWrapper;
            if (imageId != null) {
                Bitmap bitmap = getImageThumbnail(contentResolver, imageId);
                bitmapWrapper = new BitmapWrapper(bitmap, BitmapUtils.getOrientation(contentResolver, imageId));
            } else {
                imageId = queryVideoId(contentResolver, path);
                Bitmap bitmap;
                if (imageId != null) {
                    bitmap = getVideoThumbnail(contentResolver, imageId);
                } else {
                    try {
                        bitmap = BitmapFileDecoder.decodeSampledBitmapFromFile(path, requestedWidth, requestedHeight, null);
                    } catch (DecodeBitmapFileMemoryError.HolderException e) {
                        // A memory failure during decoding is rebuilt with the context and thrown,
                        // so it escapes downloadToStream instead of turning into false.
                        throw e.getBuilder().build(context);
                    }
                }
                bitmapWrapper = new BitmapWrapper(bitmap, ExifInterface.ORIENTATION_NORMAL);
            }

            return bitmapWrapper;
        }

        private Bitmap getImageThumbnail(final ContentResolver cr, final Long thumbnail) {
            // Errors in the thumbnail query become a null bitmap through executeResolver, and
            // downloadToStream then returns false.
            return executeResolver(new BaseRequest<Bitmap, ContentResolver>(cr) {
                @Override
                protected Bitmap load(ContentResolver resolver) {
                    return MediaStore.Images.Thumbnails.getThumbnail(resolver, thumbnail,
                            MediaStore.Images.Thumbnails.MINI_KIND, new BitmapFactory.Options());
                }});
        }

        private Bitmap getVideoThumbnail(final ContentResolver cr, final Long thumbnail) {
            return executeResolver(new BaseRequest<Bitmap, ContentResolver>(cr) {
                @Override
                protected Bitmap load(ContentResolver resolver) {
                    return MediaStore.Video.Thumbnails.getThumbnail(resolver, thumbnail,
                            MediaStore.Video.Thumbnails.MINI_KIND, new BitmapFactory.Options());
                }});
        }

        private Bitmap executeResolver(BaseRequest<Bitmap, ContentResolver> request) {
            // Any failure of the request gives null instead of an exception.
            return request.onErrorReturn(null).get();
        }

        @Override
        public Date getExpiredDate() {
            return null;
        }

        @Override
        public boolean isLocalAvatar() {
            return false;
        }

        @Override
        public long getMaxAge() {
            return 0L;
        }

        @Override
        public String getEtag() {
            return null;
        }
    }

    public int getAvatarSize() {
        return avatarSize;
    }

}
