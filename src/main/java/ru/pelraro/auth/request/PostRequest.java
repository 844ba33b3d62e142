/*
 * Base for network commands sent as HTTP POST with a URL-encoded UTF-8 form body. The request
 * params are turned into name/value pairs on first use and cached. That same list is written into
 * the body and handed to the signer, so the signature covers the body fields as well as the URL.
 * onPrepareConnection switches the connection to POST and writes the body before the request is
 * sent.
 */
package ru.pelraro.auth.request;

import android.content.Context;
import android.net.Uri;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.NameValuePair;

import ru.pelraro.auth.request.form.UrlEncodedFormEntity;
import ru.pelraro.mailbox.cmd.ExecutionPool;
import ru.pelraro.mailbox.cmd.server.ApiSettings;
import ru.pelraro.mailbox.cmd.server.CommandConfig;
import ru.pelraro.mailbox.cmd.server.HttpMethod;
import ru.pelraro.mailbox.cmd.server.NetworkCommand;
import ru.pelraro.mailbox.cmd.server.ServerErrorInfo;
import ru.pelraro.mailbox.cmd.server.UriWithExtraParams;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;

@LogConfig(logLevel = Level.V, logTag = "PostRequest")
@ExecutionPool(pool = "NETWORK")
public abstract class PostRequest<P, T> extends CookieNetworkCommand<P, T> {

	private static final Log LOG = Log.getLog(PostRequest.class);

	/**
	 * Filled on the first getPostParams call and reused afterwards, so later changes to the params
	 * object do not reach the body or the signature.
	 */
	private List<NameValuePair> mPostParams;

	protected PostRequest(Context context, P params) {
		super(context, params);
	}

	protected PostRequest(Context context, P params, ApiSettings hostProvider) {
		super(context, params, hostProvider);
	}

	@Override
	protected ApiSettings getHostProvider() {
		return new SignedHostProvider(super.getHostProvider());
	}

	@Override
	protected void onPrepareConnection(HttpURLConnection connection) throws NetworkCommand.BadSessionException {
		super.onPrepareConnection(connection);
		try {
			connection.setRequestMethod("POST");
			// setDoOutput must be set before the body is written, because HttpURLConnection
			// refuses to hand out an output stream otherwise.
			connection.setDoOutput(true);
			connection.setUseCaches(false);
			encodeRequestBody(connection, onPrepareRequestBody());
		} catch (IOException e) {
			// The exception is only logged, so preparation returns normally.
			LOG.e("IOException", e);
		}

	}

	protected HttpEntity onPrepareRequestBody() throws IOException {
		return new UrlEncodedFormEntity(getPostParams(), "UTF-8");
	}

	/**
	 * The finally block flushes and closes the stream even when writeTo throws. It does nothing if
	 * the stream was never obtained.
	 */
	protected void encodeRequestBody(HttpURLConnection connection, HttpEntity entity) throws IOException {
		OutputStream dos = null;
		try {
			dos = getOutputStream(connection);
			entity.writeTo(dos);
		} finally {
			if (dos != null) {
				dos.flush();
				dos.close();
			}
		}
	}

	/**
	 * Kept separate so a subclass can wrap or replace the stream the body is written to.
	 */
	protected OutputStream getOutputStream(HttpURLConnection connection) throws IOException {
		return connection.getOutputStream();
	}

	protected List<NameValuePair> getPostParams() {
		if (mPostParams == null) {
			mPostParams = HttpMethod.parsePostParams(getParams());
		}
		return mPostParams;
	}

	@Override
	protected ApiSettings createHostProvider(CommandConfig config) {
		// Wraps super.getHostProvider() rather than using the config, so the result matches
		// getHostProvider.
		return new SignedHostProvider(super.getHostProvider());
	}

	@Override
	public ServerErrorInfo getNoAuthInfo() {
		return null;
	}

	// Delegates to the wrapped provider, but signs the request together with its POST body parameters.
	private class SignedHostProvider implements ApiSettings {

		private ApiSettings hostProvider;

		SignedHostProvider(ApiSettings hostProvider) {
			this.hostProvider = hostProvider;
		}

		@Override
		public Uri.Builder getUrlBuilder() {
			return hostProvider.getUrlBuilder();
		}

		@Override
		public String getUserAgent() {
			return hostProvider.getUserAgent();
		}

		@Override
		public void getPlatformSpecificParams(Uri.Builder builder) {
			hostProvider.getPlatformSpecificParams(builder);
		}

		@Override
		public void sign(Uri.Builder builder, TokenSource tokenSource) {
			// Ignores the passed tokenSource. It signs using the built URI together with the POST
			// parameters instead, so the body fields count toward the signature.
			hostProvider.sign(builder, new UriWithExtraParams(builder.build(), getPostParams()));
		}
	}
}
