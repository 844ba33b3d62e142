package ru.pelraro.util.print;

import android.annotation.TargetApi;
import android.app.Activity;
import android.os.Build;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;

/**
 * Writes the document of a print adapter (the print page of a message) as an A4 PDF, without the
 * system's print dialog. Must be used on the main thread, where the adapter runs.
 */
@TargetApi(Build.VERSION_CODES.KITKAT)
public class PrintAdapterHolder {

    /**
     * Told when the file is written, or could not be.
     */
    public interface Callback {
        void onWritten(boolean success);
    }

    private final Activity mActivity;
    private final PrintDocumentAdapter mAdapter;

    public PrintAdapterHolder(Activity activity, PrintDocumentAdapter adapter) {
        mActivity = activity;
        mAdapter = adapter;
    }

    public void write(final ParcelFileDescriptor output, final Callback callback) {
        PrintAttributes attributes = new PrintAttributes.Builder()
                .setMediaSize(PrintAttributes.MediaSize.ISO_A4)
                .setResolution(new PrintAttributes.Resolution("pdf", "pdf", 300, 300))
                .setMinMargins(PrintAttributes.Margins.NO_MARGINS)
                .build();
        mAdapter.onStart();
        mAdapter.onLayout(null, attributes, new CancellationSignal(), new PrintDocumentAdapter.LayoutResultCallback() {
            @Override
            public void onLayoutFinished(PrintDocumentInfo info, boolean changed) {
                mAdapter.onWrite(new PageRange[]{PageRange.ALL_PAGES}, output, new CancellationSignal(),
                        new PrintDocumentAdapter.WriteResultCallback() {
                            @Override
                            public void onWriteFinished(PageRange[] pages) {
                                finish(callback, true);
                            }

                            @Override
                            public void onWriteFailed(CharSequence error) {
                                finish(callback, false);
                            }

                            @Override
                            public void onWriteCancelled() {
                                finish(callback, false);
                            }
                        });
            }

            @Override
            public void onLayoutFailed(CharSequence error) {
                finish(callback, false);
            }

            @Override
            public void onLayoutCancelled() {
                finish(callback, false);
            }
        }, null);
    }

    private void finish(Callback callback, boolean success) {
        mAdapter.onFinish();
        callback.onWritten(success);
    }

    public Activity getActivity() {
        return mActivity;
    }
}
