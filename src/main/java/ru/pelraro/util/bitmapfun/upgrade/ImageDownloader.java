/*
 * Pluggable image fetch: BaseImageLoader calls downloadToStream and reads the four metadata
 * getters only when it returned true.
 */
package ru.pelraro.util.bitmapfun.upgrade;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.util.Date;

public interface ImageDownloader {
	public String getEtag();
	public boolean isLocalAvatar();
	public Date getExpiredDate();
	public long getMaxAge();
	public boolean downloadToStream(AvatarRecord imageParameters, ByteArrayOutputStream outStream, Context context, int loadWidth, int loadHeight);
}
