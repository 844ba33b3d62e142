/*
 * Runs the wrapped command on a background thread through an AsyncTask and reports its progress
 * and completion back. onExecute marks the command as running, creates the task and hands it the
 * wrapped command, and the task calls execute on each command it is given. Progress enters through
 * onSingleComplete, is published by the task and reaches onCommandProgress on the thread AsyncTask
 * uses for updates. Normal completion and cancellation both end in onAsyncCommandCompleted.
 */
package ru.pelraro.mailbox.cmd;

import android.annotation.TargetApi;
import android.os.AsyncTask;
import android.os.Build;

public class AsyncCommand extends AsyncCommand2 implements SingleCommandCallback {

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private class AsyncCommandTask extends AsyncTask<BaseCommand, Object, Void> {

        @Override
        protected Void doInBackground(BaseCommand... commands) {
            return executeCommands(commands);
        }

        protected Void executeCommands(BaseCommand... commands) {
            for (BaseCommand command : commands) {
                command.execute();
            }
            return null;
        }

        @Override
        protected void onProgressUpdate(Object... values) {
            super.onProgressUpdate(values);
            // Values come in pairs from onSingleComplete: the first is the command, the second is
            // its progress argument.
            onCommandProgress((BaseCommand) values[0], values[1]);

        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            onAsyncCommandCompleted();
        }

        @Override
        protected void onCancelled(Void result) {
            // Cancellation takes the same completion path as onPostExecute.
            onAsyncCommandCompleted();
            super.onCancelled(result);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        /**
         * Left empty: cancellation is handled in onCancelled(Void), whose super call reaches this
         * method.
         */
        @Override
        protected void onCancelled() {
        }

        public void publishCommandProgress(Object... values) {
            publishProgress(values);
        }
    }

    private AsyncCommandTask asyncCommandTask;

    public AsyncCommand(BaseCommand<?, ?> command) {
        super(command);
    }

    @Override
    protected AppsFlyerParams onExecute() {
        setAsyncCmdRunning(true);
        asyncCommandTask = new AsyncCommandTask();
        executeAsyncTask(asyncCommandTask, getmCommand());
        return null;
    }

    /**
     * Subclasses override this to react to the progress of a single command. It is called from
     * onProgressUpdate.
     */
    protected <T> void onCommandProgress(BaseCommand<?, T> command, T progressArg) {
        //do nothing
    }

    @Override
    public <T> void onSingleComplete(BaseCommand<?, T> command, T param) {
        // Needs onExecute to have run first, since asyncCommandTask is created there.
        asyncCommandTask.publishCommandProgress(command, param);
    }
}
