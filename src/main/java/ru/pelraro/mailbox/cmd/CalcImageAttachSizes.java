/*
 * Starts one size calculation per image attachment and per ScaleSize, and collects the results
 * into one AttachScalesData. For each scale, that object keeps a running total size, the list of
 * entries to send and a flag showing whether any entry was downsampled. Non-image attachments go
 * into every scale at their own size in the constructor. Image results are added as each
 * subcommand finishes in onExecuteCommand, which also logs the processing time. ScaleSize also
 * serves as a dialog item whose label shows a total in KB or MB.
 */
package ru.pelraro.mailbox.cmd;

import android.content.Context;

import gmail.google.mail.app.R;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.CheckForNull;
import javax.annotation.Nullable;

import ru.pelraro.analytics.Analytics;
import ru.pelraro.analytics.AnalyticsHolder;
import ru.pelraro.analytics.NullContextWrapper;
import ru.pelraro.ctrl.dialogs.ScaleAttachDialog;
import ru.pelraro.mailbox.cmd.server.AvatarChangeResult;
import ru.pelraro.mailbox.content.MailAttachEntryWrapper;
import ru.pelraro.mailbox.content.MailAttacheEntry;
import ru.pelraro.mailbox.content.MailboxContext;

public class CalcImageAttachSizes extends AvatarChangeResult {

	/**
	 * getSize returns the number given here; ACTUAL uses 0.
	 */
	public enum ScaleSize implements ScaleAttachDialog.DialogActionItem{
		SMALL(480, R.string.scale_attach_small, R.string.resize_small),
		MEDIUM(960, R.string.scale_attach_medium, R.string.resize_medium),
		BIG(1920, R.string.scale_attach_big, R.string.resize_large),
		ACTUAL(0, R.string.actual, R.string.resize_actual);

		private int size;
		private int resId;
		/**
		 * Enum constants are single instances, so this value is shared by every user of the
		 * constant until setAttachScalesSizeKb is called again.
		 */
		private double scaledSize;
		private int tagResId;

		private ScaleSize(int size, int resId, int tagResId) {
			this.size = size;
			this.resId = resId;
			this.tagResId = tagResId;
		}

		public int getSize() {
			return size;
		}

		@Override
		public String toString(Context context) {
			// scaleToUnit and getUnitName use the same threshold, so the number and the unit
			// always match. Example: scaledSize 2048 shows 2.0 with the megabytes string, and 500
			// shows 500.0 with the kilobytes string.
			double unitSize = scaleToUnit(scaledSize);
			double unitScaledSize = unitSize;
			return context.getResources().getString(resId, unitScaledSize, getUnitName(context, scaledSize));
		}

		@Override
		public String getTag(Context context) {
			return context.getResources().getString(tagResId);
		}

		private double scaleToUnit(double val) {
			return val > 1024 ? val / 1024 : val;
		}

		@Override
		public int getIconResId() {
			return 0;
		}

		public void setAttachScalesSizeKb(double sizeKb) {
			// The argument is divided by 1024 once here, so 2,097,152 becomes 2048 before toString
			// applies its own threshold.
			this.scaledSize = sizeKb / 1024;
		}

		private String getUnitName(Context context, double scaledSize) {
			return context.getString(scaledSize > 1024 ? R.string.megobytes : R.string.kilobytes);
		}

	}

	public static class AttachScalesData implements Serializable {
		private static final long serialVersionUID = -7036934239628052915L;
		/**
		 * All four scales are added up front, so the lookups in the methods below never get null
		 * for a ScaleSize.
		 */
		Map<ScaleSize, ScaleDimensions> mScaleDimensions = new HashMap<ScaleSize, ScaleDimensions>() {
			{
				put(ScaleSize.SMALL, new ScaleDimensions());
				put(ScaleSize.MEDIUM, new ScaleDimensions());
				put(ScaleSize.BIG, new ScaleDimensions());
				put(ScaleSize.ACTUAL, new ScaleDimensions());
			}
		};

		/**
		 * ACTUAL keeps the original entry, and the other scales wrap it with the sample size and
		 * the computed size. hasScale turns true on the first non-ACTUAL entry whose sample size
		 * is not 1 and is never reset.
		 */
		public void addSize(ScaleSize scale, double size, MailAttacheEntry originalAttach, final int sampleSize) {
			ScaleDimensions dimensions = mScaleDimensions.get(scale);
			dimensions.addSize(size);
			MailAttacheEntry attach = scale != ScaleSize.ACTUAL ? new MailAttachEntryWrapper(originalAttach, sampleSize, size)
					: originalAttach;
			dimensions.addScaleAttachments(attach);
			if(!dimensions.isHasScale() && sampleSize != 1 && scale != ScaleSize.ACTUAL) {
				dimensions.setHasScale(true);
			}
		}

		public double getScaledSize(ScaleSize size) {
			ScaleDimensions dimensions = mScaleDimensions.get(size);
			return dimensions.getSize();
		}

		public List<MailAttacheEntry> getScaledAttachEntry(ScaleSize size) {
			ScaleDimensions dimensions = mScaleDimensions.get(size);
			return dimensions.getScaleAttachments();
		}

		public boolean isAttachHasScale(ScaleSize size) {
			ScaleDimensions dimensions = mScaleDimensions.get(size);
			return dimensions.isHasScale();
		}

		public void addNotImageAttach(MailAttacheEntry attach) {
			// A non-image entry is added to all four scales, so every scale's total and list
			// include it unchanged.
			for (ScaleDimensions dimensions : mScaleDimensions.values()) {
				dimensions.addScaleAttachments(attach);
				dimensions.addSize(attach.getSize());
			}
		}

		/**
		 * The result is true if at least one scale holds a downsampled image.
		 */
		public boolean hasScaledAttachments() {
			for (ScaleDimensions dimensions : mScaleDimensions.values()) {
				if (dimensions.isHasScale()) {
					return true;
				}
			}
			return false;
		}

		private static class ScaleDimensions implements Serializable {
			private static final long serialVersionUID = -3906615153781811354L;
			private double mSize;
			private boolean hasScale;
			private List<MailAttacheEntry> mScaleAttachments = new ArrayList<MailAttacheEntry>();

			public double getSize() {
				return mSize;
			}

			public void addSize(double size) {
				this.mSize += size;
			}

			public boolean isHasScale() {
				return hasScale;
			}

			public void setHasScale(boolean hasScale) {
				this.hasScale = hasScale;
			}

			public List<MailAttacheEntry> getScaleAttachments() {
				return mScaleAttachments;
			}

			public void addScaleAttachments(MailAttacheEntry attach) {
				this.mScaleAttachments.add(attach);
			}
		}
	}

	/**
	 * There is one data object per command; it is filled as each subcommand result arrives and
	 * returned by getResult.
	 */
	private final AttachScalesData scalesData = new AttachScalesData();

	public CalcImageAttachSizes(Context context, MailboxContext mailboxContext, List<MailAttacheEntry> attaches) {
		super(context, mailboxContext);
		for (MailAttacheEntry attachment : attaches) {
			String contentType = attachment.getContentType();
			// The check is a case-sensitive substring test, and a null content type takes the
			// non-image branch.
			if(contentType!=null && contentType.contains("image")) {
				for (ScaleSize size : ScaleSize.values()) {
					// A wrapper is unwrapped first, so calculations always start from the
					// underlying entry; each image gets four subcommands, one per scale.
					addCommand(new CalcImageAttachSizesCommand(context, new CalcImageAttachSizesCommand.CalcParams(attachment instanceof MailAttachEntryWrapper?
							((MailAttachEntryWrapper) attachment).getWrappedEntry() : attachment,
							size)));
				}
			} else {
				scalesData.addNotImageAttach(attachment);
			}
		}
	}

	public synchronized AttachScalesData getScalesData() {
		return scalesData;
	}

	@Override
	public Object getResult() {
		return getScalesData();
	}

	@Override
	@CheckForNull
	@Nullable
	protected <T> T onExecuteCommand(BaseCommand<?, T> command) {
		// The timing covers only the wrapped execution. A null result skips both recording and
		// logging, so that scale's totals then lack this image.
		long start = new Date().getTime();
		T calcResultObj = super.onExecuteCommand(command);
		if(calcResultObj != null) {
			ScaleSize scale = ((CalcImageAttachSizesCommand.CalcParams) command.getParams()).getScaleSize();
			double fileSize = ((CalcImageAttachSizesCommand.CalcResult) calcResultObj).getFileSize();
			int sampleSize = ((CalcImageAttachSizesCommand.CalcResult) calcResultObj).getSampleSize();
			long time = new Date().getTime() - start;
			logCompression(scale, fileSize, ((CalcImageAttachSizesCommand.CalcParams) command.getParams()).getAttachment(), sampleSize, time);
		}
		return calcResultObj;
	}

	@Analytics
	private void logCompression(ScaleSize scale, double fileSize, MailAttacheEntry attachment, int sampleSize, long time) {
		// Sizes are recorded before the context check, so they are kept even when no event is
		// sent.
		scalesData.addSize(scale, fileSize, attachment, sampleSize);
		Context context = getContext();
		Map<String, String> extraParams = new LinkedHashMap<String, String>();
		extraParams.put("Quality", String.valueOf(scale));
		extraParams.put("Attach_name", String.valueOf(attachment.getFullName()));
		extraParams.put("Processing_Time", String.valueOf(time));
		if (!(context instanceof NullContextWrapper)) {
			AnalyticsHolder.getLogger(context).logEvent("Compress_Image_State", extraParams);
		}
	}
}
