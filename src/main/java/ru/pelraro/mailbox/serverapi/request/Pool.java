/*
 * Named executor definitions that RequestArbitor builds at construction, each constant creating
 * its ExecutorService from a context. getPoolName returns the constant's name, which becomes the
 * key that commands select through their ExecutionPool. PoolValidator also checks pool names
 * against these constants.
 */
package ru.pelraro.mailbox.serverapi.request;

import android.content.Context;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import ru.pelraro.util.ExecutorFactory;

public enum Pool implements ExecutorProvider {
    NETWORK() {
        @Override
        public ExecutorService create(Context context) {
            // NETWORK and ADVERTISING both use the network executor factory, passing 4 and 1
            // respectively as the size.
            return ExecutorFactory.createNetworkExecutor(context, 4);
        }
    },
    DATABASE() {
        @Override
        public ExecutorService create(Context context) {
            return ExecutorFactory.createExecutor(context, 1);
        }
    },
    SYNC() {
        @Override
        public ExecutorService create(Context context) {
            return ExecutorFactory.createNamedExecutor(context, 1, getPoolName());
        }
    },
    ADVERTISING() {
        @Override
        public ExecutorService create(Context context) {
            return ExecutorFactory.createNetworkExecutor(context, 1);
        }
    },
    SIMULTANEOUS_CMD() {
        @Override
        public ExecutorService create(Context context) {
            // A cached pool starts a new thread whenever none is idle, so commands sent here never
            // wait behind each other.
            return Executors.newCachedThreadPool();
        }
    },
    IMAP() {
        @Override
        public ExecutorService create(Context context) {
            return ExecutorFactory.createDefaultExecutor(context);
        }
    };

    @Override
    public String getPoolName() {
        return name();
    }
}
