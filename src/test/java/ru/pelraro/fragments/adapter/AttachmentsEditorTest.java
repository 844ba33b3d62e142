package ru.pelraro.fragments.adapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.graphics.Bitmap;
import android.view.LayoutInflater;

import gmail.google.mail.app.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

import ru.pelraro.filemanager.media.SizedBitmapDrawable;
import ru.pelraro.mailbox.content.Attach;
import ru.pelraro.mailbox.content.MailAttacheEntry;
import ru.pelraro.mailbox.content.MailAttacheEntryLocalFile;
import ru.pelraro.mailbox.content.MailAttacheEntryVirtual;

/**
 * The attachments a composed mail is sent with: the original's attachments that stay, plus the
 * added files, minus the removed ones; a removed original attachment is told to the server by the
 * file id at its index.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AttachmentsEditorTest {

    private static MailAttacheEntryVirtual original(long size, String fileId) {
        Attach attach = new Attach();
        attach.setAttachName("original" + size);
        attach.setAttachBodyLength(size);
        attach.setFileId(fileId);
        return new MailAttacheEntryVirtual(attach);
    }

    private static MailAttacheEntry file(String name) {
        return new MailAttacheEntryLocalFile(10, name, "/sdcard/" + name, "file:///sdcard/" + name, null);
    }

    @Test
    public void sentAttachmentsAndRemovedServerFiles() {
        MailAttacheEntryVirtual first = original(100, "f1");
        MailAttacheEntryVirtual second = original(200, "f2");
        AttachmentsEditor editor = new AttachmentsEditor();
        editor.setAttachments(Arrays.asList(first, second));
        MailAttacheEntry added = file("a.txt");

        editor.addAttachment(added);
        editor.removeAttachment(first);

        assertEquals(Arrays.<MailAttacheEntry>asList(second, added), editor.getAttachments());
        assertEquals(Collections.singletonList((MailAttacheEntry) second), new ArrayList<MailAttacheEntry>(editor.getRetainedInitialEntries()));
        assertEquals(Collections.singletonList("f1"), editor.getRemovedServerFileIds());
        assertTrue(editor.hasChanges());

        // Removing an added file only undoes the addition; no server file is named for it.
        editor.removeAttachment(added);
        assertEquals(Collections.singletonList((MailAttacheEntry) second), editor.getAttachments());
        assertEquals(Collections.singletonList("f1"), editor.getRemovedServerFileIds());

        // A removed original added again is sent again, but still counts as a change.
        editor.addAttachment(first);
        assertTrue(editor.getAttachments().contains(first));
        assertTrue(editor.hasChanges());
    }

    @Test
    public void unchangedWhenNothingAddedOrRemoved() {
        AttachmentsEditor editor = new AttachmentsEditor(new ArrayList<>(Collections.singletonList(original(100, "f1"))));
        assertFalse(editor.hasChanges());
        assertTrue(editor.hasAnyAttachments());
    }

    /** J10: an attachment cell reused for a file without a thumbnail shows none of the image it showed. */
    @Test
    public void reusedCellDropsTheEarlierThumbnail() {
        Application app = RuntimeEnvironment.getApplication();
        AttachmentViewBinder.AttachmentViewHolder cell = new AttachmentViewBinder.AttachmentViewHolder(
                LayoutInflater.from(app).inflate(R.layout.attach_item, null));
        int width = cell.attachInternal.getLayoutParams().width;
        new ThumbnailLoadedListener(app, cell).onFileLoaded(new SizedBitmapDrawable(app.getResources(),
                Bitmap.createBitmap(400, 100, Bitmap.Config.ARGB_8888), 0));

        new AttachmentViewBinder(app).bindViewHolder(cell, file("a.txt"));
        assertNull(cell.thumbnail.getDrawable());
        assertEquals(width, cell.attachInternal.getLayoutParams().width);
    }
}
