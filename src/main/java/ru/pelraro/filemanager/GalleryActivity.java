package ru.pelraro.filemanager;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.util.LruCache;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;

import gmail.google.mail.app.R;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import ru.pelraro.filemanager.models.MediaObjectInfo;

/**
 * Picks pictures and videos from the device's media: first the folders (all media, camera, then
 * each folder), then the media of a folder. The caller may ask for images and videos only
 * ("GALLERY_SHOW_EXTRA_PARAMS", a {@link GalleryBaseFragment.GalleryParams}) and how many items
 * may be picked ("EXT_SELECTION_COUNT"; with 1 a new pick replaces the old one). "Done" returns
 * the paths of the picked files as the set "EXT_FILE_SET".
 */
public class GalleryActivity extends BaseBrowser implements SelectionController<MediaObjectInfo>,
        SelectionListener<GalleryFoldersFragment.MediaFolderData> {
    public static final String EXTRA_PARAMS = "GALLERY_SHOW_EXTRA_PARAMS";
    public static final String EXTRA_FILE_SET = "EXT_FILE_SET";

    private final Set<MediaObjectInfo> mSelected = new LinkedHashSet<>();
    private final List<GalleryBaseFragment> mFragments = new ArrayList<>();
    private final Controller mController = new Controller();
    private BitmapCache mThumbCache;
    private View.OnClickListener mHomeListener;
    private boolean mInsideFolder;
    private boolean mSelectionMode;
    private Button mSelectAllButton;
    private Button mDoneButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.gallery_activity);
        setBars(null, findViewById(R.id.bottom_bar));
        mThumbCache = createThumbCache();
        mSelectAllButton = (Button) findViewById(R.id.select_all_button);
        mDoneButton = (Button) findViewById(R.id.done_button);
        mSelectAllButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                for (GalleryBaseFragment fragment : mFragments) {
                    fragment.toggleSelectAll();
                }
            }
        });
        mDoneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                deliverResult();
            }
        });
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        if (savedInstanceState == null) {
            showFragment(GalleryFoldersFragment.newInstance(getGalleryParams()), false);
        } else {
            @SuppressWarnings("unchecked")
            Set<MediaObjectInfo> selected = (Set<MediaObjectInfo>) savedInstanceState.getSerializable("selected_media");
            if (selected != null) {
                mSelected.addAll(selected);
            }
        }
        refresh();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable("selected_media", new HashSet<>(mSelected));
    }

    private GalleryBaseFragment.GalleryParams getGalleryParams() {
        return (GalleryBaseFragment.GalleryParams) getIntent().getSerializableExtra(EXTRA_PARAMS);
    }

    /**
     * @return the cache of the thumbnails shown; by default kept in memory only.
     */
    protected BitmapCache createThumbCache() {
        return new MemoryThumbCache((int) (Runtime.getRuntime().maxMemory() / 1024 / 8));
    }

    /**
     * @return the fragment that shows the media of a folder.
     */
    protected GalleryBrowserMediaFragment createMediaFragment() {
        return new GalleryBrowserMediaFragment();
    }

    public BitmapCache getThumbCache() {
        return mThumbCache;
    }

    public BitmapCache getImageCache() {
        return mThumbCache;
    }

    /**
     * A folder was tapped: its media open above the folders.
     */
    @Override
    public void onSelected(GalleryFoldersFragment.MediaFolderData folder) {
        GalleryBrowserMediaFragment fragment = createMediaFragment();
        fragment.setFolder(folder);
        Bundle arguments = new Bundle();
        arguments.putSerializable(EXTRA_PARAMS, getGalleryParams());
        fragment.setArguments(arguments);
        showFragment(fragment, true);
        setInsideFolder(true);
    }

    public void showFragment(GalleryBaseFragment fragment, boolean addToBackStack) {
        android.support.v4.app.FragmentTransaction transaction = getSupportFragmentManager().beginTransaction()
                .replace(R.id.fragment_container, fragment);
        if (addToBackStack) {
            transaction.addToBackStack(null);
        }
        transaction.commit();
    }

    public void registerFragment(GalleryBaseFragment fragment) {
        if (!mFragments.contains(fragment)) {
            mFragments.add(fragment);
        }
    }

    public void unregisterFragment(GalleryBaseFragment fragment) {
        mFragments.remove(fragment);
        removeAnimatorUpdateListener(fragment);
    }

    public Controller getController() {
        return mController;
    }

    public int getHeaderHeight() {
        return getTopPadding();
    }

    public int getFooterHeight() {
        return getBottomPadding();
    }

    public void setInsideFolder(boolean insideFolder) {
        mInsideFolder = insideFolder;
        refresh();
    }

    public boolean isMultiSelectMode() {
        int max = getMaxSelectionCount();
        return max < 0 || max > 1;
    }

    public void updateSelectionMode(boolean multiSelect) {
        setSelectionMode(multiSelect && supportsSelection());
    }

    public List<MediaObjectInfo> getSelectedItems() {
        return new ArrayList<>(mSelected);
    }

    /**
     * The listener of the fragment shown, told when the up button is pressed.
     */
    @Override
    public void setOnItemClickListener(View.OnClickListener onItemClickListener) {
        mHomeListener = onItemClickListener;
    }

    /**
     * Picks or drops an item. With room for one, a new pick replaces the old one; past the allowed
     * count nothing more is picked.
     */
    @Override
    public void setSelected(MediaObjectInfo item, boolean selected) {
        if (!selected) {
            mSelected.remove(item);
            return;
        }
        int max = getMaxSelectionCount();
        if (max == 1) {
            mSelected.clear();
        } else if (max > 0 && mSelected.size() >= max) {
            return;
        }
        mSelected.add(item);
    }

    @Override
    public boolean isSelected(MediaObjectInfo item) {
        return mSelected.contains(item);
    }

    @Override
    public void refresh() {
        if (mDoneButton == null) {
            return;
        }
        mSelectAllButton.setVisibility(mSelectionMode && mInsideFolder ? View.VISIBLE : View.GONE);
        mDoneButton.setText(getString(R.string.file_browser_done, mSelected.size()));
        mDoneButton.setEnabled(!mSelected.isEmpty());
        for (GalleryBaseFragment fragment : mFragments) {
            fragment.refreshAdapter();
        }
    }

    @Override
    public void setSelectionMode(boolean selectionMode) {
        mSelectionMode = selectionMode;
        refresh();
    }

    private void deliverResult() {
        HashSet<String> paths = new HashSet<>();
        for (MediaObjectInfo item : mSelected) {
            if (item.fullLocalFileName != null) {
                paths.add(item.fullLocalFileName);
            }
        }
        Intent result = new Intent();
        result.putExtra(EXTRA_FILE_SET, paths);
        setResult(Activity.RESULT_OK, result);
        finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            if (mInsideFolder && mHomeListener != null) {
                mHomeListener.onClick(null);
            } else {
                finish();
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Brings the screen in line after a fragment's content changed: the selection and the bars.
     */
    public class Controller {
        public void update() {
            refresh();
            getBarController().showBars();
        }
    }

    /**
     * Thumbnails kept in memory, up to the given size in kilobytes.
     */
    private static final class MemoryThumbCache implements BitmapCache {
        private final LruCache<Object, BitmapDrawable> mCache;
        private final int mSize;

        MemoryThumbCache(int sizeKb) {
            mSize = sizeKb;
            mCache = new LruCache<Object, BitmapDrawable>(sizeKb) {
                @Override
                protected int sizeOf(Object key, BitmapDrawable value) {
                    Bitmap bitmap = value.getBitmap();
                    return bitmap == null ? 1 : Math.max(1, bitmap.getByteCount() / 1024);
                }
            };
        }

        @Override
        public int size() {
            return mSize * 1024;
        }

        @Override
        public BitmapDrawable get(Object key) {
            return mCache.get(key);
        }

        @Override
        public void put(Object key, BitmapDrawable bitmapDrawable) {
            mCache.put(key, bitmapDrawable);
        }

        /**
         * Nothing is kept on disk, so only the thumbnails in memory are found.
         */
        @Override
        public Bitmap getBitmap(Object key) {
            BitmapDrawable drawable = mCache.get(key);
            return drawable == null ? null : drawable.getBitmap();
        }
    }
}
