/*
 * Serializable per-page model for the attachment gallery pager. Each holder names its attachment,
 * builds its page fragment from a bundle, keeps or clears a reference to that fragment, and reacts
 * when its page becomes primary. Type tells attachment pages from empty ones.
 */
package ru.pelraro.ui.attachmentsgallery;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import java.io.Serializable;

import ru.pelraro.mailbox.content.AttachInformation;

public abstract class AbstractAttachHolder implements Serializable {
	public enum Type {
		ATTACH, EMPTY;
	}
	
	public abstract String getAttachName();
	public abstract Type getType();
	public abstract AttachInformation getAttach();
	public abstract boolean isCurrent();
	public abstract AttachmentGalleryActivity.PreviewInfo getPreviewInfo();
	public abstract void restore(Object object);
	public abstract void setPrimaryItem(Object object);
	public abstract Fragment createPage(Bundle bundle);
	public abstract void setFragment(Fragment fragment);
	public abstract Fragment getFragment();
	public abstract void clearFragment();
	public abstract int getAttachCount();
}
