/*
 * Starts a thumbnail load for an attachment, choosing the source by the attachment's runtime type
 * and handing the result to the given image target. Attachments and links, and virtual entries
 * built from their id, load from a thumbnail URL, and each of these checks needShowThumbnail
 * first. Remote entries load from their URI only if hasThumbnail is true, while local files and
 * cloud entries are always loaded. All loads go through the application's image loader, which
 * takes the height before the width.
 */
package ru.pelraro.fragments.adapter;

import android.content.Context;

import ru.pelraro.MailApplication;
import ru.pelraro.mailbox.content.Attach;
import ru.pelraro.mailbox.content.AttachInformation;
import ru.pelraro.mailbox.content.AttachLink;
import ru.pelraro.mailbox.content.CloudAttachEntry;
import ru.pelraro.mailbox.content.MailAttacheEntryLocalFile;
import ru.pelraro.mailbox.content.MailAttacheEntryRemote;
import ru.pelraro.mailbox.content.MailAttacheEntryVirtual;
import ru.pelraro.util.bitmapfun.upgrade.AvatarImageTarget;

public class AttachThumbnails {

    public static void loadThumbnail(AttachInformation attachInfo, AvatarImageTarget listener, Context context, int thumbnailMaxWidth, int thumnailMaxHeight) {
        // The first matching type wins, so the order of these checks matters for types that belong
        // to more than one of them; a type matching none starts no load.
        if (attachInfo instanceof Attach) {
            loadAttachThumbnail((Attach) attachInfo, listener, context, thumbnailMaxWidth, thumnailMaxHeight);
        } else if (attachInfo instanceof AttachLink) {
            loadLinkThumbnail((AttachLink) attachInfo, listener, context, thumbnailMaxWidth, thumnailMaxHeight);
        } else if (attachInfo instanceof MailAttacheEntryVirtual) {
            loadVirtualThumbnail((MailAttacheEntryVirtual) attachInfo, listener, context, thumbnailMaxWidth, thumnailMaxHeight);
        } else if (attachInfo instanceof CloudAttachEntry) {
            loadCloudThumbnail((CloudAttachEntry) attachInfo, listener, context, thumbnailMaxWidth, thumnailMaxHeight);
        } else if (attachInfo instanceof MailAttacheEntryLocalFile) {
            loadLocalFileThumbnail((MailAttacheEntryLocalFile) attachInfo, listener, context, thumbnailMaxWidth, thumnailMaxHeight);
        } else if (attachInfo instanceof MailAttacheEntryRemote) {
            loadRemoteThumbnail((MailAttacheEntryRemote) attachInfo, listener, context, thumbnailMaxWidth, thumnailMaxHeight);
        }
    }

    private static void loadAttachThumbnail(Attach attachInfo, AvatarImageTarget listener, Context context, int thumbnailMaxWidth, int thumnailMaxHeight) {
        // Attachments that do not ask for a thumbnail start no load, and the target is never
        // called.
        if (attachInfo.needShowThumbnail()) {
            loadThumbnailUrl(listener, context, attachInfo.getThumbnailUrl(context, thumnailMaxHeight, thumbnailMaxWidth), thumnailMaxHeight, thumbnailMaxWidth);
        }
    }

    private static void loadLinkThumbnail(AttachLink attachLink, AvatarImageTarget listener, Context context, int thumbnailMaxWidth, int thumnailMaxHeight) {
        if (attachLink.needShowThumbnail()) {
            loadThumbnailUrl(listener, context, attachLink.getThumbnailUrl(), thumbnailMaxWidth, thumnailMaxHeight);
        }
    }

    private static void loadVirtualThumbnail(MailAttacheEntryVirtual attacheEntry, AvatarImageTarget listener, Context context, int thumbnailMaxWidth, int thumnailMaxHeight) {
        if (attacheEntry.needShowThumbnail()) {
            // Builds the same kind of URL as a regular attachment from the entry's id, with height
            // before width.
            String thumbnailUrl = Attach.getThumbnailUrl(context, attacheEntry.getId(), thumnailMaxHeight, thumbnailMaxWidth);
            loadThumbnailUrl(listener, context, thumbnailUrl, thumbnailMaxWidth, thumnailMaxHeight);
        }
    }

    private static void loadRemoteThumbnail(MailAttacheEntryRemote attach, AvatarImageTarget listener, Context context, int thumbnailMaxWidth, int thumnailMaxHeight) {
        // Only remote entries that report a thumbnail are loaded from their URI.
        if (attach.hasThumbnail(context)) {
            ((MailApplication) context.getApplicationContext()).getImageLoader().loadRemoteAttach(
                    attach.getUri(), listener, thumnailMaxHeight, thumbnailMaxWidth, context);
        }
    }

    /**
     * Local files are loaded from their path without any check.
     */
    private static void loadLocalFileThumbnail(MailAttacheEntryLocalFile attach, AvatarImageTarget listener, Context context, int thumbnailMaxWidth, int thumnailMaxHeight) {
        ((MailApplication) context.getApplicationContext()).getImageLoader().loadLocalFile(
                attach.getFilePath(), listener, thumnailMaxHeight, thumbnailMaxWidth, context);
    }

    private static void loadCloudThumbnail(CloudAttachEntry attach, AvatarImageTarget listener, Context context, int thumbnailMaxWidth, int thumnailMaxHeight) {
        ((MailApplication) context.getApplicationContext()).getImageLoader().loadCloudFile(
                attach.getUri(), listener, thumnailMaxHeight, thumbnailMaxWidth, context);
    }

    /**
     * Takes the width before the height, but hands the height first to the loader.
     */
    private static void loadThumbnailUrl(AvatarImageTarget listener, Context context, String thumbnailUrl, int thumbnailMaxWidth, int thumnailMaxHeight) {
        ((MailApplication)context.getApplicationContext()).getImageLoader()
            .loadUrl(thumbnailUrl, listener, thumnailMaxHeight, thumbnailMaxWidth, context);
    }
}
