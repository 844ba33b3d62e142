/*
 * Wraps another attachment entry and serves its image downsampled and re-encoded as JPEG, while
 * forwarding most other queries to the wrapped entry. getInputStreamBlocking decodes the wrapped
 * stream at the stored sample factor and compresses it at quality 100. It then opens the wrapped
 * source a second time so that any EXIF data there can be copied into the new JPEG. The reported
 * file size is the size passed in by the caller, not the wrapped entry's size. Parcelling writes
 * the base fields, then the wrapped entry, the sample factor and the size, and the private
 * constructor reads them back in that order.
 */
package ru.pelraro.mailbox.content;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;

import org.apache.sanselan.ImageReadException;
import org.apache.sanselan.ImageWriteException;
import org.apache.sanselan.Sanselan;
import org.apache.sanselan.common.IImageMetadata;
import org.apache.sanselan.formats.jpeg.JpegImageMetadata;
import org.apache.sanselan.formats.jpeg.exifRewrite.ExifRewriter;
import org.apache.sanselan.formats.tiff.TiffImageMetadata;
import org.apache.sanselan.formats.tiff.write.TiffOutputSet;

public class MailAttachEntryWrapper extends MailAttacheEntry {

    private static final long serialVersionUID = -2875555723700779610L;

    private final MailAttacheEntry mWrapped;
    private final int mInSampleSize;
    /**
     * Value returned by getFileSizeInBytes; the constructor truncates its double argument, so
     * 1234.9 is stored as 1234.
     */
    private final int mNewSize;

    public static final Parcelable.Creator<MailAttachEntryWrapper> CREATOR = new Creator<MailAttachEntryWrapper>() {

        @Override
        public MailAttachEntryWrapper[] newArray(int size) {
            return new MailAttachEntryWrapper[size];
        }

        @Override
        public MailAttachEntryWrapper createFromParcel(Parcel source) {
            return new MailAttachEntryWrapper(source);
        }
    };

    private MailAttachEntryWrapper(Parcel parcel) {
        super(parcel);
        // The read order here must match the write order in writeToParcel, or later fields will be
        // read from the wrong offsets.
        mWrapped = parcel.readParcelable(MailAttacheEntry.class.getClassLoader());
        mInSampleSize = parcel.readInt();
        mNewSize = parcel.readInt();
    }

    public MailAttachEntryWrapper(MailAttacheEntry wrapped, int inSampleSize, double newSize) {
        // The base keeps the wrapped entry's original size, so getSize still returns it while
        // getFileSizeInBytes returns the new size; the base URI is the empty string, but getUri is
        // overridden.
        super(wrapped.getFileSizeInBytes(), wrapped.getFullName(), "");
        mInSampleSize = inSampleSize;
        mWrapped = wrapped;
        mNewSize = (int) newSize;
    }

    @Override
    public String getFilePath() {
        return mWrapped.getFilePath();
    }

    @Override
    public int hashCode() {
        return mWrapped.hashCode();
    }

    @Override
    public boolean isLocal() {
        return mWrapped.isLocal();
    }

    @Override
    public long getFileSizeInBytes() {
        return mNewSize;
    }

    @Override
    public String getContentType() {
        return mWrapped.getContentType();
    }

    @Override
    public String getCid() {
        return mWrapped.getCid();
    }

    @Override
    public boolean hasThumbnail(Context context) {
        return mWrapped.hasThumbnail(context);
    }

    @Override
    public Uri buildUri(Uri.Builder builder) throws UnsupportedEncodingException {
        return mWrapped.buildUri(builder);
    }

    @Override
    public String getFullName() {
        return mWrapped.getFullName();
    }

    @Override
    public InputStream getInputStreamBlocking(Context context) throws IOException {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = false;
        // A factor of 4 decodes a 4000x3000 source to about 1000x750; BitmapFactory treats
        // non-power-of-two values as the nearest lower power of two.
        options.inSampleSize = mInSampleSize;
        Bitmap bitmap = BitmapFactory.decodeStream(mWrapped.getInputStreamBlocking(context), new Rect(), options);
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        // Quality 100 keeps the re-encoded JPEG as close to the decoded pixels as possible, and
        // recycle releases the pixel memory once the bytes are written.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, outputStream);
        bitmap.recycle();
        // The first stream was consumed by the decode, so metadata is read from a freshly opened
        // source stream.
        TiffOutputSet outputSet = getTiffOutputSet(mWrapped.getInputStreamBlocking(context));
        if (outputSet != null) {
            ByteArrayOutputStream updatedMediaStream = new ByteArrayOutputStream();
            try {
                // The EXIF segment is replaced without decoding the image data again, so the JPEG
                // bytes from compress stay unchanged.
                new ExifRewriter().updateExifMetadataLossless(new ByteArrayInputStream(outputStream.toByteArray()), updatedMediaStream, outputSet);
                return new ByteArrayInputStream(updatedMediaStream.toByteArray());
            } catch (ImageReadException e) {
                e.printStackTrace();
            } catch (ImageWriteException e) {
                e.printStackTrace();
            }
        }
        return new ByteArrayInputStream(outputStream.toByteArray());
    }

    /**
     * Returns null when there is no metadata, when it is neither JPEG nor TIFF, or when reading
     * fails; the display name is passed to Sanselan as the file name.
     */
    private TiffOutputSet getTiffOutputSet(InputStream inputStream) throws IOException {
        TiffOutputSet outputSet = null;
        IImageMetadata metadata;
        try {
            metadata = Sanselan.getMetadata(inputStream, mWrapped.getDisplayName());
            if (metadata != null) {
                TiffImageMetadata exif = null;
                if (metadata instanceof JpegImageMetadata) {
                    exif = ((JpegImageMetadata) metadata).getExif();
                } else {
                    if (metadata instanceof TiffImageMetadata)
                        exif = (TiffImageMetadata) metadata;
                }
                if (exif != null) {
                    outputSet = exif.getOutputSet();
                }
            }
        } catch (ImageReadException e) {
            e.printStackTrace();
        } catch (ImageWriteException e) {
            e.printStackTrace();
        }
        return outputSet;
    }

    @Override
    public boolean equals(Object o) {
        return mWrapped.equals(o);
    }

    @Override
    public String getUri() {
        return mWrapped.getUri();
    }

    @Override
    public String toString() {
        return mWrapped.toString();
    }

    @Override
    public String getId() {
        return mWrapped.getId();
    }

    @Override
    public void setId(String id) {
        mWrapped.setId(id);
    }

    @Override
    public String getType() {
        return mWrapped.getType();
    }

    /**
     * Gives callers the source entry, whose size and stream are not downsampled.
     */
    public MailAttacheEntry getWrappedEntry() {
        return mWrapped;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeParcelable(mWrapped, flags);
        dest.writeInt(mInSampleSize);
        dest.writeInt(mNewSize);
    }
}
