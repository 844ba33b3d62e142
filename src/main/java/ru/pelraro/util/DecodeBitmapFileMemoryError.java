/*
 * Unchecked error whose message is a diagnostic report about a failed bitmap file decode. Callers
 * fill a ReportBuilder with file, descriptor, byte count, decode options and cache sizes, then
 * build() adds the application's cache sizes and memory figures, writes a heap dump, and wraps the
 * original cause. HolderException carries a builder as a checked exception, so a catcher can call
 * build() on its getBuilder result.
 */
package ru.pelraro.util;

import android.content.Context;
import android.os.Debug;

import java.io.File;
import java.io.FileDescriptor;
import java.io.IOException;

import ru.pelraro.MailApplication;
import ru.pelraro.mailbox.content.AttachmentHelper;

public class DecodeBitmapFileMemoryError extends RuntimeException{

    public DecodeBitmapFileMemoryError(String detailString, Throwable cause){
        super(detailString, cause);
    }

    /**
     * Collects report fragments in call order into one StringBuilder; each append method returns
     * this so calls can chain.
     */
    public static class ReportBuilder {
        private Throwable cause;
        private StringBuilder report = new StringBuilder();

        public ReportBuilder(Throwable cause) {
            this.cause = cause;
        }

        /**
         * The size is added only when the file exists; e.g. 1,572,864 bytes gives "size = 1.50MB",
         * formatted with the default locale.
         */
        public ReportBuilder appendFileInfo(File file){
            report.append(" FILE INFO: ")
                    .append("filename = ")
                    .append(file.getAbsoluteFile())
                    .append(" ,");
            if(file.exists()){
                report.append(String.format(" size = %.2fMB", toMegabytes(file.length())));
            }
            return this;
        }

        public ReportBuilder appendFileDescriptor(FileDescriptor fd){
            report.append("fileDescriptor = ").append(fd.toString());
            return this;
        }

        public ReportBuilder appendImageBytes(int bytes){
            report.append("image bytes size = ").append(bytes);
            return this;
        }

        public ReportBuilder appendBitmapOptions(int outHeight, int outWidth, int inSampleSize, int requestedHeight, int requestedWidth){
            report.append(" BITMAP OPTIONS: ")
                    .append("outHeight = ").append(outHeight)
                    .append(" outWidth = ").append(outWidth)
                    .append(" requestedSize().mHeight = ").append(requestedHeight)
                    .append(" getRequestedSize().mWidth = ").append(requestedWidth)
                    .append(" inSampleSize = ").append(inSampleSize);
            return this;
        }

        public ReportBuilder appendCacheInfo(String cacheType, int cacheSize){
            report.append(" CACHE SIZE: ")
                    .append("cache type: ").append(cacheType)
                    .append(" cache size = ").append(cacheSize);
            return this;
        }

        /**
         * Memory is described once before the heap dump and once after it, so the message holds
         * both readings. The context's application must be a MailApplication, because
         * appendCacheSizes casts it.
         */
        public DecodeBitmapFileMemoryError build(Context context){
            appendCacheSizes(context);
            report.append(describeMemory());
            dumpHeap(context);
            return new DecodeBitmapFileMemoryError(report.append(describeMemory()).toString(), cause);
        }

        /**
         * The mail figure is the data manager cache's sizeAll and the image figure is the image
         * loader's memory cache size.
         */
        private ReportBuilder appendCacheSizes(Context context) {
            MailApplication application = (MailApplication) context.getApplicationContext();
            int mailCacheSize = application.getDataManager().getCache().sizeAll();
            int imageCacheSize = application.getImageLoader().getCache().getMemoryCache().size();
            appendCacheInfo("mail cache", mailCacheSize);
            appendCacheInfo("image memory cache", imageCacheSize);
            return this;
        }

        /**
         * Writes OutOfMemory.hprof into the external storage cache directory; an IOException or
         * unavailable storage is noted in the report instead of thrown, so build() still returns
         * in those cases.
         */
        private ReportBuilder dumpHeap(Context context) {
            if(AttachmentHelper.isExternalStorageAvailable(context)){
                String pathToDump = AttachmentHelper.getExtStorageCacheDir(context) + "/OutOfMemory.hprof";
                try {
                    Debug.dumpHprofData(pathToDump);
                } catch (IOException e) {
                    report.append(" //FAILED TO SAVE DUMP FILE: " + e.getMessage() + "//");
                }
            } else{
                report.append(" //EXTERNAL STORAGE IS NOT AVAILABLE//");
            }
            return this;
        }

        /**
         * Native heap figures come from Debug and Java heap figures from Runtime: totalMemory is
         * what the VM has reserved, maxMemory its limit, and freeMemory the unused part of
         * totalMemory.
         */
        private String describeMemory(){
            double nativeHeapAllocated = toMegabytes(Debug.getNativeHeapAllocatedSize());
            double nativeHeapSize = toMegabytes(Debug.getNativeHeapSize());
            double nativeHeapFree = toMegabytes(Debug.getNativeHeapFreeSize());

            double totalMemory = toMegabytes(Runtime.getRuntime().totalMemory());
            double maxMemory = toMegabytes(Runtime.getRuntime().maxMemory());
            double freeMemory = toMegabytes(Runtime.getRuntime().freeMemory());

            return String.format(" MEMORY INFO: debug.heap native: allocated %.2fMB of %.2fMB ( %.2fMB free)  debug.memory: allocated: %.2fMB of %.2fMB (%.2fMB free)",
                    nativeHeapAllocated, nativeHeapSize, nativeHeapFree, totalMemory, maxMemory, freeMemory);
        }

        /**
         * Divides by 1,048,576, e.g. 3,145,728 bytes becomes 3.0.
         */
        private double toMegabytes(double bytes){
            return bytes/(1024*1024);
        }
    }

    /**
     * Checked exception carrying a ReportBuilder, which a catcher can finish with
     * getBuilder().build(context).
     */
    public static class HolderException extends Exception {

        private ReportBuilder mBuilder;

        public HolderException(ReportBuilder bulder){
            mBuilder=bulder;
        }

        public ReportBuilder getBuilder() {
            return mBuilder;
        }
    }
}
