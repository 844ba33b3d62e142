package ru.pelraro.util.print;

import android.content.Context;
import android.os.ParcelFileDescriptor;
import android.support.v4.content.Loader;

import java.io.IOException;

/**
 * Saves the print page of a message as a PDF in the downloads folder, named after the subject;
 * the result is the folder the file went to, or null when it could not be written.
 */
public class SavePdfLoader extends Loader<String> {
    private final PrintAdapterHolder mPrintTask;
    private final String mSubject;
    private String mResult;
    private boolean mWriting;

    public SavePdfLoader(Context context, PrintAdapterHolder printTask, String subject) {
        super(context);
        mPrintTask = printTask;
        mSubject = subject;
    }

    @Override
    protected void onStartLoading() {
        if (mResult != null) {
            deliverResult(mResult);
        } else if (!mWriting) {
            forceLoad();
        }
    }

    @Override
    protected void onForceLoad() {
        if (mPrintTask == null) {
            deliverResult(null);
            return;
        }
        final OutFileFactory files = new OutFileFactory(mSubject, getContext());
        final ParcelFileDescriptor output = files.openDescriptor();
        if (output == null) {
            deliverResult(null);
            return;
        }
        mWriting = true;
        mPrintTask.write(output, new PrintAdapterHolder.Callback() {
            @Override
            public void onWritten(boolean success) {
                mWriting = false;
                try {
                    output.close();
                } catch (IOException e) {
                    success = false;
                }
                mResult = success ? files.getOutputDirectory() : null;
                deliverResult(mResult);
            }
        });
    }

    @Override
    protected void onReset() {
        mResult = null;
    }
}
