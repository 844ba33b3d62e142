package ru.pelraro.mailbox.cmd.server;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.NameValuePair;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.MultipartEntityBuilder;

import ru.pelraro.mailbox.cmd.ProgressObservable;
import ru.pelraro.mailbox.cmd.ProgressObservableImpl;
import ru.pelraro.mailbox.cmd.ProgressObserver;

/**
 * A POST whose body is multipart/form-data: the POST params as text parts and the file part a
 * subclass adds. The host may be named by {@link HostUrl}. While the body is written the
 * subclass hears of each chunk through {@link #reportProgress}, and may tell its observers.
 */
public abstract class MultipartUploadCommand<P extends CommandParams, T> extends PostEncodedCommand<P, T> implements ProgressObservable<Float> {

    private final ProgressObservableImpl<Float> mObservers = new ProgressObservableImpl<Float>();

    private final boolean mHasSettings;
    private ApiSettings mHostUrlSettings;

    public MultipartUploadCommand(Context context, P params, ApiSettings settings) {
        super(context, params, settings);
        mHasSettings = settings != null;
    }

    /**
     * Without settings given to the constructor, a {@link HostUrl} of the class names the host.
     */
    @Override
    protected ApiSettings getHostProvider() {
        HostUrl hostUrl = getClass().getAnnotation(HostUrl.class);
        if (mHasSettings || hostUrl == null) {
            return super.getHostProvider();
        }
        if (mHostUrlSettings == null) {
            mHostUrlSettings = new PreferenceHostProvider(getContext(), hostUrl.prefix(), hostUrl.scheme(), hostUrl.host());
        }
        return mHostUrlSettings;
    }

    /**
     * Adds the file part(s) to the body.
     */
    protected abstract void addFileBody(MultipartEntityBuilder builder) throws IOException;

    /**
     * A chunk of the body was written: bytes written so far, of this chunk, of the whole body.
     */
    protected abstract void reportProgress(long transferred, long transferredByThisChunk, long total);

    @Override
    protected HttpEntity createEntity() throws IOException {
        MultipartEntityBuilder builder = MultipartEntityBuilder.create();
        List<NameValuePair> params = getPostParams();
        for (NameValuePair pair : params) {
            builder.addTextBody(pair.getName(), pair.getValue(), ContentType.TEXT_PLAIN.withCharset("UTF-8"));
        }
        addFileBody(builder);
        return builder.build();
    }

    @Override
    protected void writeEntity(HttpURLConnection connection, HttpEntity entity) throws IOException {
        connection.setRequestProperty("Content-Type", entity.getContentType().getValue());
        // A part read from a stream leaves the body's length open; the body is put together first,
        // so that the share of each write in it is known.
        ByteArrayOutputStream body = null;
        if (entity.getContentLength() < 0) {
            body = new ByteArrayOutputStream();
            entity.writeTo(body);
        }
        final long total = body == null ? entity.getContentLength() : body.size();
        OutputStream out = null;
        try {
            out = new FilterOutputStream(openOutput(connection)) {
                private long mTransferred;

                @Override
                public void write(byte[] buffer, int offset, int count) throws IOException {
                    out.write(buffer, offset, count);
                    mTransferred += count;
                    reportProgress(mTransferred, count, total);
                }

                @Override
                public void write(int oneByte) throws IOException {
                    write(new byte[]{(byte) oneByte}, 0, 1);
                }
            };
            if (body == null) {
                entity.writeTo(out);
            } else {
                byte[] bytes = body.toByteArray();
                for (int offset = 0; offset < bytes.length; offset += 8192) {
                    out.write(bytes, offset, Math.min(8192, bytes.length - offset));
                }
            }
        } finally {
            if (out != null) {
                out.flush();
                out.close();
            }
        }
    }

    @Override
    public void addObserver(ProgressObserver<Float> observer) {
        mObservers.addObserver(observer);
    }

    @Override
    public void removeObserver(ProgressObserver<Float> observer) {
        mObservers.removeObserver(observer);
    }

    @Override
    public List<ProgressObserver<Float>> getObservers() {
        return mObservers.getObservers();
    }

    @Override
    public void notifyObservers(Float progress) {
        mObservers.notifyObservers(progress);
    }
}
