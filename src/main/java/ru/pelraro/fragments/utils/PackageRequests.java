/*
 * Turns PackageManager queries into deferred Request objects. Each method captures its arguments
 * in a BaseRequest built around the same PackageManager, and the query runs only when get is
 * called. Because BaseRequest demands a handler, callers must call onError or onErrorReturn first,
 * or get throws IllegalStateException. Unchecked exceptions from a query go to that handler, and
 * getPackageInfo also routes a missing package there.
 */
package ru.pelraro.fragments.utils;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import java.util.List;

public class PackageRequests {

    public static PackageRequestsApi createPackageRequests(Context context) {
        // Keeps only the PackageManager taken from the context.
        return new PackageRequestsImpl(context.getPackageManager());
    }

    public interface PackageRequestsApi {

        Request<PackageInfo> getPackageInfo(String packageName, int flags);

        Request<Intent> getLaunchIntent(String packageName);

        Request<ResolveInfo> resolveActivity(Intent intent, int flags);

        Request<ComponentName> resolveActivityComponent(Intent intent);

        Request<Boolean> isPackageInstalled(String packageName, int pm);

        <T> Request<T> execute(Callback<PackageManager, T> callback);

        Request<Boolean> hasSystemFeature(String featureName);

        Request<List<ResolveInfo>> queryIntentActivities(Intent intent, int flags);
    }

    private static class PackageRequestsImpl implements PackageRequestsApi {

        private final PackageManager packageManager;

        private PackageRequestsImpl(PackageManager packageManager) {
            this.packageManager = packageManager;
        }

        @Override
        public <T> Request<T> execute(final Callback<PackageManager, T> callback) {
            return new BaseRequest<T, PackageManager>(packageManager) {
                @Override
                protected T load(PackageManager source) {
                    return callback.call(source);
                }
            };
        }

        @Override
        public Request<PackageInfo> getPackageInfo(final String packageName, final int flags) {
            return new BaseRequest<PackageInfo, PackageManager>(packageManager) {
                @Override
                protected PackageInfo load(PackageManager source) {
                    try {
                        return source.getPackageInfo(packageName, flags);
                    } catch (PackageManager.NameNotFoundException error) {
                        return handleError(error);
                    }
                }
            };
        }

        @Override
        public Request<Boolean> isPackageInstalled(final String packageName, final int flags) {
            return new BaseRequest<Boolean, PackageManager>(packageManager) {
                @Override
                protected Boolean load(PackageManager source) {
                    try {
                        return source.getPackageInfo(packageName, flags) != null;
                    } catch (PackageManager.NameNotFoundException error) {
                        // A missing package yields false directly without calling the handler,
                        // though get still needs one to be set.
                        return false;
                    }
                }
            };
        }

        @Override
        public Request<Boolean> hasSystemFeature(final String featureName) {
            return new BaseRequest<Boolean, PackageManager>(packageManager) {
                @Override
                protected Boolean load(PackageManager source) {
                    return source.hasSystemFeature(featureName);
                }
            };
        }

        @Override
        public Request<ResolveInfo> resolveActivity(final Intent intent, final int flags) {
            return new BaseRequest<ResolveInfo, PackageManager>(packageManager) {
                @Override
                protected ResolveInfo load(PackageManager source) {
                    // PackageManager.resolveActivity returns null when no activity matches.
                    return source.resolveActivity(intent, flags);
                }
            };
        }

        @Override
        public Request<ComponentName> resolveActivityComponent(final Intent intent) {
            return new BaseRequest<ComponentName, PackageManager>(packageManager) {
                @Override
                protected ComponentName load(PackageManager source) {
                    // Intent.resolveActivity gives the component that would handle the intent, or
                    // null when none does.
                    return intent.resolveActivity(source);
                }
            };
        }

        @Override
        public Request<Intent> getLaunchIntent(final String packageName) {
            return new BaseRequest<Intent, PackageManager>(packageManager) {
                @Override
                protected Intent load(PackageManager source) {
                    // Null when the package has no launch activity or is not installed.
                    return source.getLaunchIntentForPackage(packageName);
                }
            };
        }

        @Override
        public Request<List<ResolveInfo>> queryIntentActivities(final Intent intent, final int flags) {
            return new BaseRequest<List<ResolveInfo>, PackageManager>(packageManager) {
                @Override
                protected List<ResolveInfo> load(PackageManager source) {
                    // An intent with no matching activity gives an empty list.
                    return source.queryIntentActivities(intent, flags);
                }
            };
        }

    }
}
