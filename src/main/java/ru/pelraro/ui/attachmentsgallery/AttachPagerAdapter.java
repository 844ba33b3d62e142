/*
 * Drives the attachment gallery pager from a list of AbstractAttachHolder objects, one per page.
 * Each holder builds its page fragment from a bundle, is given that fragment when the pager
 * instantiates it, hears when its page becomes primary, and clears it when the page is destroyed.
 * AttachHolder keeps the destroyed fragment's saved state and reapplies it to the next fragment it
 * is given. EmptyHolder shows a LoadingFragment and ignores the hooks.
 */
package ru.pelraro.ui.attachmentsgallery;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.view.ViewGroup;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ru.pelraro.mailbox.content.AttachInformation;
import ru.pelraro.ui.BackPressHandler;

public class AttachPagerAdapter<T extends Fragment & BackPressHandler & AttachGalleryCallbacks>
		extends FragmentStatePagerAdapter {
	private Map<Integer, WeakReference<Object>> fragmentRefs = new HashMap<Integer, WeakReference<Object>>();
	private List<AbstractAttachHolder> attachHolders;
	/**
	 * The last object passed to setPrimaryItem, cast to T unchecked; null until then.
	 */
	private T primaryItem;
	private final String mailId;
	private final String from;

	public AttachPagerAdapter(FragmentManager fm, List<AbstractAttachHolder> attaches, String mailId, String from) {
		super(fm);
		this.attachHolders = attaches;
		this.mailId = mailId;
		this.from = from;
	}

	public void setAttachHolders(List<AbstractAttachHolder> attaches) {
		// Compares with List.equals. No holder shown overrides equals, so a new list counts as
		// equal only if it holds the same holder objects in the same order.
		if (!this.attachHolders.equals(attaches)) {
			this.attachHolders = attaches;
			notifyDataSetChanged();
		}
	}
	
	public List<AbstractAttachHolder> getAttachHolders() {
		return attachHolders;
	}

	@Override
	public void setPrimaryItem(ViewGroup container, int position, Object object) {
		// The holder at position gets setPrimaryItem, then restore, both with the primary page;
		// AttachHolder fires onShown on its own fragment in the first.
		super.setPrimaryItem(container, position, object);
		attachHolders.get(position).setPrimaryItem(object);
		attachHolders.get(position).restore(object);
		primaryItem = (T) object;
	}

	@Override
	public int getItemPosition(Object item) {
		// Added pages return POSITION_NONE, so notifyDataSetChanged makes the pager destroy and
		// recreate them; pages not added keep their position.
		Fragment page = (Fragment) item;
		return page.isAdded() ? POSITION_NONE : POSITION_UNCHANGED;
	}

	@Override
	public T getItem(int position) {
		return createFragment(position);
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		// The base class may hand back a fragment it already holds instead of calling getItem;
		// either way the holder is given it.
		Object item = super.instantiateItem(container, position);
		Fragment fragment = (Fragment) item;
		storeFragmentRef(item, position);
		attachHolders.get(position).setFragment(fragment);
		return item;
	}

	@Override
	public int getCount() {
		return attachHolders.size();
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		super.destroyItem(container, position, object);
		attachHolders.get(position).clearFragment();
	}

	public T getPrimaryItem() {
		return primaryItem;
	}

	public String getAttachNameAt(int position) {
		return attachHolders.get(position).getAttachName();
	}

	@SuppressWarnings("unchecked")
	private T createFragment(int position) {
		// Every page gets the same count and ids; e.g. attach_total_count is 3 on each page of a
		// three-holder list, EmptyHolder pages included.
		Bundle bundle = new Bundle();
		AbstractAttachHolder attachHolder = attachHolders.get(position);
		bundle.putSerializable("attach_holder", attachHolder);
		bundle.putInt("attach_total_count", attachHolders.size());
		bundle.putString("mail_id", mailId);
		bundle.putString("from", from);
		// The cast is unchecked, so nothing here verifies that the page is a T.
		return (T) attachHolder.createPage(bundle);
	}

	private void storeFragmentRef(Object item, int position) {
		fragmentRefs.put(position, new WeakReference<Object>(item));
	}
	
	/**
	 * Placeholder page: a LoadingFragment, an empty name, null attachment and preview, a count of
	 * 0 and no-op fragment hooks.
	 */
	public static class EmptyHolder extends AbstractAttachHolder {
		private static final long serialVersionUID = -2231576059266838177L;

		@Override
		public String getAttachName() {
			return "";
		}

		@Override
		public Type getType() {
			return Type.EMPTY;
		}

		@Override
		public AttachInformation getAttach() {
			return null;
		}

		@Override
		public boolean isCurrent() {
			return false;
		}

		@Override
		public AttachmentGalleryActivity.PreviewInfo getPreviewInfo() {
			return null;
		}

		@Override
		public void restore(Object object) {
			
		}

		@Override
		public void setPrimaryItem(Object object) {
			
		}

		@Override
		public Fragment createPage(Bundle bundle) {
			return new LoadingFragment();
		}

		@Override
		public void setFragment(Fragment fragment) {
			
		}

		@Override
		public Fragment getFragment() {
			return null;
		}

		@Override
		public void clearFragment() {
			
		}

		@Override
		public int getAttachCount() {
			return 0;
		}
	}

	/**
	 * fragment and savedState are transient, so a serialized holder keeps only the attachment,
	 * preview info and current flag.
	 */
	public static class AttachHolder extends AbstractAttachHolder {
		private static final long serialVersionUID = -5711619751078628978L;
		private transient AttachFragment fragment;
		private final AttachInformation attach;
		private final AttachmentGalleryActivity.PreviewInfo previewInfo;
		private final boolean mCurrent;
		private transient Fragment.SavedState savedState;

		public AttachHolder(AttachInformation attach, AttachmentGalleryActivity.PreviewInfo previewInfo, boolean current) {
			this.attach = attach;
			this.previewInfo = previewInfo;
			mCurrent = current;
		}

		@Override
		public String getAttachName() {
			return attach.getFullName();
		}

		@Override
		public Type getType() {
			return Type.ATTACH;
		}

		@Override
		public AttachInformation getAttach() {
			return attach;
		}

		@Override
		public AttachmentGalleryActivity.PreviewInfo getPreviewInfo() {
			return previewInfo;
		}

		@Override
		public void restore(Object object) {
			// When the primary object is not this holder's fragment, that fragment loses its
			// options menu and gets restoreImage. object must not be null.
			if (!(object.equals(fragment)) && fragment != null) {
				fragment.setHasOptionsMenu(false);
				fragment.restoreImage();
			}
		}

		@Override
		public void setPrimaryItem(Object object) {
			if (fragment != null) {
				fragment.onShown();
			}
		}

		@Override
		public Fragment createPage(Bundle bundle) {
			AttachFragment fragment = AttachFragment.create(bundle);
			fragment.setArguments(bundle);
			return fragment;
		}
		
		@Override
		public void setFragment(Fragment fragment) {
			// Only an AttachFragment may be given, and it must not be null.
			this.fragment = (AttachFragment) fragment;
			// setInitialSavedState is valid only before the fragment is added; savedState stays
			// null until clearFragment has run once.
			if (!this.fragment.isAdded()) {
				this.fragment.setInitialSavedState(savedState);
			}
		}
		
		@Override
		public Fragment getFragment() {
			return fragment;
		}

		@Override
		public void clearFragment() {
			if (fragment != null) {
				// The fragment must still have a FragmentManager here. Its state is saved before
				// the reference is dropped, so setFragment can reapply it to the page rebuilt
				// later.
				savedState = fragment.getFragmentManager().saveFragmentInstanceState(fragment);
				fragment = null;
			}
		}

		@Override
		public int getAttachCount() {
			return 1;
		}

		@Override
		public boolean isCurrent() {
			return mCurrent;
		}
	}
}
