package ru.pelraro.mailbox.cmd.server;

import android.content.Context;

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
        final long total = entity.getContentLength();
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
            entity.writeTo(out);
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
