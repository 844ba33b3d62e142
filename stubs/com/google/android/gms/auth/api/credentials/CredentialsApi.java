/*
 * Stand-in for Google Play services' Smart Lock credentials API (see Auth). The service is not
 * reached here: each call ends with the status API_NOT_CONNECTED.
 */
package com.google.android.gms.auth.api.credentials;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;

import java.util.concurrent.TimeUnit;

public interface CredentialsApi {
    PendingResult<Status> save(GoogleApiClient client, Credential credential);

    PendingResult<Status> delete(GoogleApiClient client, Credential credential);

    PendingResult<Status> disableAutoSignIn(GoogleApiClient client);

    /** The calls of a client that never connected. */
    final class Unconnected implements CredentialsApi {
        @Override
        public PendingResult<Status> save(GoogleApiClient client, Credential credential) {
            return new Done();
        }

        @Override
        public PendingResult<Status> delete(GoogleApiClient client, Credential credential) {
            return new Done();
        }

        @Override
        public PendingResult<Status> disableAutoSignIn(GoogleApiClient client) {
            return new Done();
        }
    }

    /** A result that is there at once: the API is not connected. */
    final class Done extends PendingResult<Status> {
        private final Status mStatus = new Status(CommonStatusCodes.API_NOT_CONNECTED);
        private boolean mCanceled;

        @Override
        public Status await() {
            return mStatus;
        }

        @Override
        public Status await(long time, TimeUnit unit) {
            return mStatus;
        }

        @Override
        public void cancel() {
            mCanceled = true;
        }

        @Override
        public boolean isCanceled() {
            return mCanceled;
        }

        @Override
        public void setResultCallback(final ResultCallback<? super Status> callback) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    if (!mCanceled) {
                        callback.onResult(mStatus);
                    }
                }
            });
        }

        @Override
        public void setResultCallback(ResultCallback<? super Status> callback, long time, TimeUnit unit) {
            setResultCallback(callback);
        }
    }
}
