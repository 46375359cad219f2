/*
 * Stand-in for Google+ sign-in (com.google.android.gms.plus): no registry serves it any more. Its
 * API plugs into the served GoogleApiClient like the real one, but the client reports that the
 * service is missing (ConnectionResult.SERVICE_MISSING, as on a device without it), so connecting
 * ends in onConnectionFailed and no person or account is ever known.
 */
package com.google.android.gms.plus;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.Feature;
import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.common.internal.BaseGmsClient;
import com.google.android.gms.common.internal.ClientSettings;
import com.google.android.gms.common.internal.IAccountAccessor;
import com.google.android.gms.plus.model.people.Person;

import java.io.FileDescriptor;
import java.io.PrintWriter;
import java.util.Set;

public final class Plus {
    public static final Scope SCOPE_PLUS_LOGIN = new Scope("https://www.googleapis.com/auth/plus.login");

    private static final Api.ClientKey<PlusClient> CLIENT_KEY = new Api.ClientKey<>();

    public static final Api<Api.ApiOptions.NoOptions> API = new Api<>("Plus.API",
            new Api.AbstractClientBuilder<PlusClient, Api.ApiOptions.NoOptions>() {
                @Override
                public PlusClient buildClient(Context context, Looper looper, ClientSettings settings,
                                              Api.ApiOptions.NoOptions options,
                                              GoogleApiClient.ConnectionCallbacks connectionCallbacks,
                                              GoogleApiClient.OnConnectionFailedListener failedListener) {
                    // The settings, options and both listeners passed in are dropped, and the
                    // client keeps only the looper; the real builder uses them.
                    return new PlusClient(looper);
                }
            }, CLIENT_KEY);

    public static final People PeopleApi = new People();
    public static final Account AccountApi = new Account();

    private Plus() {
    }

    public static final class People {
        /** The signed-in person: never known here. */
        public Person getCurrentPerson(GoogleApiClient googleApiClient) {
            return null;
        }
    }

    public static final class Account {
        /** The signed-in account's email: never known here. */
        public String getAccountName(GoogleApiClient googleApiClient) {
            return null;
        }

        /**
         * This does nothing, whereas the real call removes the default account that Google Play
         * services holds for the app.
         */
        public void clearDefaultAccount(GoogleApiClient googleApiClient) {
        }
    }

    /**
     * Reports on the client's own looper, as GoogleApiClient requires, that the service is
     * missing.
     */
    private static final class PlusClient implements Api.Client {
        private final Looper looper;

        PlusClient(Looper looper) {
            this.looper = looper;
        }

        @Override
        public void connect(final BaseGmsClient.ConnectionProgressReportCallbacks callbacks) {
            new Handler(looper).post(new Runnable() {
                @Override
                public void run() {
                    callbacks.onReportServiceBinding(new ConnectionResult(ConnectionResult.SERVICE_MISSING));
                }
            });
        }

        @Override
        public void disconnect() {
        }

        @Override
        public boolean isConnected() {
            return false;
        }

        @Override
        public boolean isConnecting() {
            return false;
        }

        @Override
        public void getRemoteService(IAccountAccessor accountAccessor, Set<Scope> scopes) {
        }

        @Override
        public boolean requiresSignIn() {
            return false;
        }

        @Override
        public void onUserSignOut(BaseGmsClient.SignOutCallbacks callbacks) {
            callbacks.onSignOutComplete();
        }

        @Override
        public boolean requiresGooglePlayServices() {
            // This reports false, whereas the real Plus client depends on Google Play services.
            return false;
        }

        @Override
        public boolean providesSignIn() {
            return false;
        }

        @Override
        public Intent getSignInIntent() {
            return null;
        }

        @Override
        public void dump(String prefix, FileDescriptor fd, PrintWriter writer, String[] args) {
        }

        @Override
        public IBinder getServiceBrokerBinder() {
            return null;
        }

        @Override
        public String getEndpointPackageName() {
            return "com.google.android.gms";
        }

        @Override
        public int getMinApkVersion() {
            return 0;
        }

        @Override
        public Feature[] getAvailableFeatures() {
            return new Feature[0];
        }
    }
}
