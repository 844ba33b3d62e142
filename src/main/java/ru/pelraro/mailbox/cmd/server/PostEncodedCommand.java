/*
 * Sends a command as an HTTP POST whose body is URL-encoded form pairs in UTF-8. The pairs come
 * from HttpMethod.parsePostParams on the command params and are cached on first use.
 * onPrepareConnection sets the method and writes the body after the superclass has prepared the
 * connection. The host provider is wrapped so that signing sees the URL query together with the
 * same cached POST pairs that form the body.
 */
package ru.pelraro.mailbox.cmd.server;

import android.content.Context;
import android.net.Uri;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.NameValuePair;

import ru.pelraro.auth.request.form.UrlEncodedFormEntity;

public abstract class PostEncodedCommand<P extends CommandParams, T> extends CommandStatusHelper<P, T> {

	private List<NameValuePair> postParams;

	public PostEncodedCommand(Context context, P params) {
		super(context, params);
	}

	public PostEncodedCommand(Context context, P data, ApiSettings signatureProvider) {
		super(context, data, signatureProvider);
	}

	@Override
	protected ApiSettings getHostProvider() {
		return new SigningHostProvider(super.getHostProvider());
	}

	@Override
	protected void onPrepareConnection(HttpURLConnection connection) throws NetworkCommand.BadSessionException {
		super.onPrepareConnection(connection);
		try {
			connection.setRequestMethod("POST");
			connection.setDoOutput(true);
			connection.setUseCaches(false);
			// An IOException while writing the body is printed and not rethrown, so preparation
			// still returns normally.
			writeEntity(connection, createEntity());
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	protected void writeEntity(HttpURLConnection connection, HttpEntity entity) throws IOException {
		OutputStream out = null;
		try {
            out = openOutput(connection);
			entity.writeTo(out);
		} finally {
			// out stays null if openOutput threw. Flush and close run in finally, so the stream is
			// closed even when writeTo fails.
			if (out != null) {
				out.flush();
				out.close();
			}
		}
	}

	protected HttpEntity createEntity() throws IOException {
		return new UrlEncodedFormEntity(getPostParams(), "UTF-8");
	}

    /**
     * Hook for subclasses that need a different stream over the connection's output.
     */
    protected OutputStream openOutput(HttpURLConnection connection) throws IOException {
        return connection.getOutputStream();
    }

	protected List<NameValuePair> getPostParams() {
		// The lazy cache lets the body and the signature read one list, so both cover the same
		// pairs.
		if (postParams == null) {
			postParams = HttpMethod.parsePostParams(getParams());
		}
		return postParams;
	}

	/**
	 * Signature provider that would also sign post request parameters.
	 */
	private class SigningHostProvider implements ApiSettings {
		private ApiSettings delegate;

		public SigningHostProvider(ApiSettings provider) {
			delegate = provider;
		}

		@Override
		public Uri.Builder getUrlBuilder() {
			return delegate.getUrlBuilder();
		}

		@Override
		public String getUserAgent() {
			return delegate.getUserAgent();
		}

		@Override
		public void getPlatformSpecificParams(Uri.Builder builder) {
			delegate.getPlatformSpecificParams(builder);
		}

		@Override
		public void sign(Uri.Builder builder, TokenSource context) {
			// The passed TokenSource is not used; the delegate instead receives a
			// UriWithExtraParams built from the current URI plus the POST pairs.
			delegate.sign(builder, new UriWithExtraParams(builder.build(), getPostParams()));
		}
	}
}
