/*
 * Collects ContentProviderOperations and applies them as one batch to the platform contacts
 * provider authority. Callers add operations, may check pendingCount, then call apply, which
 * returns a BatchResult carrying the result URIs and any caught error. The pending list is cleared
 * after every attempted apply, successful or not, so the same instance can gather the next batch.
 */
package ru.pelraro.sync;

import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.OperationApplicationException;
import android.database.sqlite.SQLiteException;
import android.net.Uri;
import android.os.RemoteException;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.ArrayList;
import java.util.List;

import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

@LogConfig(logLevel = Level.D, logTag = "BatchOperation")
final class BatchOperation {
    private final ContentResolver resolver;
    // List for storing the batch operations
    private final ArrayList<ContentProviderOperation> operations;

    public BatchOperation(ContentResolver resolver) {
        this.resolver = resolver;
        this.operations = new ArrayList<>();
    }

    public int pendingCount() {
        return operations.size();
    }

    public void addOperation(ContentProviderOperation operation) {
        operations.add(operation);
    }

    public BatchResult apply() {
        List<Uri> urls = new ArrayList<>();
        Exception error = null;
        int count = operations.size();
        // With nothing pending, no provider call is made and an empty, error-free result is
        // returned.
        if (count == 0) {
            return new BatchResult(urls);
        }
        try {
            ContentProviderResult[] result = resolver.applyBatch("com.android.contacts", operations);
            if (result != null && result.length > 0) {
                for (int i = 0; i < result.length; i++) {
                    // Operations that report a row count instead of a URI, such as updates and
                    // deletes, add a null here.
                    Uri rawContactUri = result[i].uri;
                    urls.add(rawContactUri);
                }
            }
        } catch (SQLiteException | OperationApplicationException | RemoteException e) {
            error = e;
        } finally {
            // Clearing in finally also discards the operations when an exception not caught above
            // escapes.
            operations.clear();
        }
        return new BatchResult(urls, error);
    }

    public static class BatchResult {
        @Nullable
        private Exception error;

        @NonNull
        private List<Uri> uris;

        public BatchResult(@NonNull List<Uri> uris, @Nullable Exception error) {
            this.error = error;
            this.uris = uris;
        }

        public BatchResult(List<Uri> uris) {
            this(uris, null);
        }

        public boolean hasError() {
            return error != null;
        }
    }
}
