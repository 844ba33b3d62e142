/*
 * Supplies an ExecutorService built from a Context, together with the name of that pool.
 */
package ru.pelraro.mailbox.serverapi.request;

import android.content.Context;

import java.util.concurrent.ExecutorService;

public interface ExecutorProvider {
    ExecutorService create(Context context);

    String getPoolName();
}
