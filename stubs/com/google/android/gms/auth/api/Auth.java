/*
 * Stand-in for Google Play services' Smart Lock for passwords entry point (play-services-auth is
 * served only at versions that need a newer Play services base than the 8.4.0 the ads and
 * analytics parts run on). A sign-in service is not rebuilt: the client of CREDENTIALS_API never
 * connects (the service is missing), and every call of CredentialsApi ends unconnected.
 */
package com.google.android.gms.auth.api;

import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.os.Looper;

import com.google.android.gms.auth.api.credentials.CredentialsApi;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Scope;

import java.io.FileDescriptor;
import java.io.PrintWriter;
import java.util.Set;

public final class Auth {
    private Auth() {
    }

    /** The client the API gives a GoogleApiClient: it reports the service missing when connected. */
    private static final class MissingServiceClient implements Api.zzb {
        @Override
        public void zza(GoogleApiClient.zza connectionCallback) {
            connectionCallback.zza(new ConnectionResult(ConnectionResult.SERVICE_MISSING, null));
        }

        @Override
        public void disconnect() {
        }

        @Override
        public boolean isConnected() {
            return false;
        }

        @Override
        public void zza(com.google.android.gms.common.internal.zzp accountAccessor, Set<Scope> scopes) {
        }

        @Override
        public boolean zzmE() {
            return false;
        }

        @Override
        public boolean zznb() {
            return false;
        }

        @Override
        public Intent zznc() {
            return null;
        }

        @Override
        public void dump(String prefix, FileDescriptor fd, PrintWriter writer, String[] args) {
        }

        @Override
        public IBinder zzoT() {
            return null;
        }
    }

    public static final Api<Api.ApiOptions.NoOptions> CREDENTIALS_API = new Api<Api.ApiOptions.NoOptions>("Auth.CREDENTIALS_API",
            new Api.zza<MissingServiceClient, Api.ApiOptions.NoOptions>() {
                @Override
                public MissingServiceClient zza(Context context, Looper looper, com.google.android.gms.common.internal.zzf settings,
                                                Api.ApiOptions.NoOptions options, GoogleApiClient.ConnectionCallbacks callbacks,
                                                GoogleApiClient.OnConnectionFailedListener failedListener) {
                    return new MissingServiceClient();
                }
            }, new Api.zzc<MissingServiceClient>());

    public static final CredentialsApi CredentialsApi = new CredentialsApi.Unconnected();
}
