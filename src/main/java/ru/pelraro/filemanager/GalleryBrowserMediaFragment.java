/*
 * Shows the media of one gallery folder as a grid of thumbnails, with tap-to-select and
 * select-all. Image and video cursors arrive separately through the inherited loader callbacks.
 * Once every expected kind has data, they are merged into one list sorted newest first and handed
 * to the inner adapter. A background task then fills a shared bitmap cache for the visible range
 * plus a few items beyond it. Each result is pushed to the image views that a one-to-many map has
 * registered for that media id at bind time; cells bound later take their picture straight from
 * the cache.
 */
package ru.pelraro.filemanager;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.graphics.drawable.VectorDrawableCompat;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.Loader;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Set;

import ru.pelraro.filemanager.media.BitmapUtils;
import ru.pelraro.filemanager.media.BitmapWrapper;
import ru.pelraro.filemanager.media.OneToMany;
import ru.pelraro.filemanager.media.SizedBitmapDrawable;
import ru.pelraro.filemanager.models.MediaCursor;
import ru.pelraro.filemanager.models.MediaItem;
import ru.pelraro.filemanager.models.MediaObjectInfo;
import ru.pelraro.filemanager.widget.CheckableView;
import ru.pelraro.filemanager.widget.CropCenterAndRotateImageView;
import ru.pelraro.uikit.actionbar.SlideAnimationController.ScrollVisibilityListener;
import ru.pelraro.uikit.actionbar.ViewAnimationController.AnimationBlocker;
import ru.pelraro.uikit.actionbar.ViewAnimationController.VisibilityController;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;

@LogConfig(logTag = "GalleryBrowserMediaFragment",
        logLevel = Level.V)
public class GalleryBrowserMediaFragment extends GalleryLoaderFragment {

    private static final Log log = Log.getLog(GalleryBrowserMediaFragment.class);

    /**
     * Grid adapter created in onCreateView; it owns the merged, sorted item list.
     */
    private GridAdapter adapter;
    /**
     * Thumbnail cache shared with the hosting activity and set in onAttach; both the adapter and
     * the load task read it by media id.
     */
    private BitmapCache thumbCache;
    /**
     * Folder being browsed; set through setFolder or restored from saved state, and read for the
     * action bar title.
     */
    private GalleryFoldersFragment.MediaFolderData folder;
    private int layoutId;
    private int itemLayoutId;
    /**
     * The hosting activity, used to query and change which items are selected.
     */
    private SelectionController<MediaObjectInfo> selection;
    /**
     * The running thumbnail task, if any; a new load may cancel it first.
     */
    private ThumbLoadTask thumbTask;

    /**
     * Media id to the image views currently bound to it, so a thumbnail that finishes loading can
     * be drawn straight into every matching cell.
     */
    private final OneToMany<Object, CropCenterAndRotateImageView> thumbViews = new OneToMany<>();

    private GridLayoutManager layoutManager;
    private BaseBrowser.ScrollAnimationBlocker scrollListener;
    /**
     * Visible range of the last thumbnail request; -1 means no request has been made yet, so the
     * first one is never skipped.
     */
    private int lastFirstVisible = -1;
    private int lastVisibleCount = -1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (savedInstanceState != null) {
            // The folder is restored here because onResume reads folder.name, and that fails if
            // the field is still null.
            folder = savedInstanceState.getParcelable("folder");
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Sets the up arrow and the folder name in the action bar and reapplies the activity's
        // current selection mode to this screen.
        if (isAdded()) {
            ((AppCompatActivity)getActivity()).getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_navigate_up);
            ((AppCompatActivity)getActivity()).getSupportActionBar().setTitle(folder.name);
            GalleryActivity s = (GalleryActivity)getActivity();
            s.updateSelectionMode(s.isMultiSelectMode());
        }

        ((BaseBrowser) getActivity()).getVisibilityController().addBlocker(getScrollListener());
    }

    private AnimationBlocker getScrollListener() {
        return scrollListener;
    }

    @Override
    public void onPause() {
        super.onPause();
        ((BaseBrowser) getActivity()).getVisibilityController().removeBlocker(getScrollListener());
    }

    @Override
    protected void refreshAdapter() {
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable("folder", folder);
    }

    public void setFolder(GalleryFoldersFragment.MediaFolderData folder) {
        this.folder = folder;
    }

    public void setThumbCache(BitmapCache thumbCache) {
        this.thumbCache = thumbCache;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        if (getArguments() != null){
            // Display options are optional; when the argument is absent, params stays null and
            // both images and videos are shown.
            params = (GalleryBaseFragment.GalleryParams) getArguments().getSerializable("GALLERY_SHOW_EXTRA_PARAMS");
        }

        View root = inflater.inflate(layoutId, container, false);

        setRecyclerView((RecyclerView)root.findViewById(R.id.media_grid));

        layoutManager = new GridLayoutManager(getActivity(), getItemSize());
        getRecyclerView().setLayoutManager(layoutManager);

        adapter = new GridAdapter(getActivity());
        addDecorations(getRecyclerView(), layoutManager, adapter);
        // The animation blocker needs the layout manager and adapter, so it is built only after
        // both exist; onResume and onPause add it to the activity's visibility controller and
        // remove it again.
        scrollListener =  new BaseBrowser.ScrollAnimationBlocker(layoutManager, adapter);

        getRecyclerView().setAdapter(adapter);

        // Keeps up to 10 off-screen cells bound, so short scrolls back do not rebind them.
        getRecyclerView().setItemViewCacheSize(10);
        VisibilityController vc = ((BaseBrowser) getActivity()).getVisibilityController();
        getRecyclerView().setOnScrollListener(new ScrollVisibilityListener(getActivity(), vc) {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // Each scroll asks for thumbnails for the visible range; the count is last minus
                // first, so 12 to 29 visible gives first 12 and count 17.
                reloadThumbs(layoutManager.findFirstVisibleItemPosition(), layoutManager.findLastVisibleItemPosition() - layoutManager.findFirstVisibleItemPosition());
            }
        });

        return root;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The registered views belong to the destroyed layout, so they are dropped to stop loaded
        // thumbnails from being drawn into them.
        thumbViews.clear();
    }

    @Override
    protected int getSpanCount() {
        return getResources().getDimensionPixelSize(R.dimen.media_grid_spacing);
    }

    /**
     * Skips a request whose range matches the last one, so repeated scroll events over the same
     * rows start no new task.
     */
    private void reloadThumbs(int first, int count) {
        log.d("GalleryBrowserMediaFragment:reloadThumbs start");
        if (first == lastFirstVisible && count == lastVisibleCount) {
            log.d("GalleryBrowserFoldersFragment:reloadThumbs start old request. Stop.");
            return;
        }

        // The saved range is updated only when items exist, so an empty grid never blocks the
        // first real request.
        List<MediaObjectInfo> media = adapter.getItemsRange(first, count);

        if (media != null) {
            lastFirstVisible = first;
            lastVisibleCount = count;
            // Passing true cancels the previous task, so only the newest visible range keeps
            // loading.
            loadThumbs(media, true);
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // The fragment cannot work outside GalleryActivity, because it needs that activity's
        // thumbnail cache and selection state.
        if (activity instanceof GalleryActivity) {
            setThumbCache(((GalleryActivity) activity).getThumbCache());
            selection = (GalleryActivity) activity;
        } else {
            throw new IllegalStateException(activity +" must extends GalleryActivity");
        }

        readStyleAttributes();
    }

    /**
     * Reads the fragment and cell layouts from the theme, falling back to the default gallery
     * layouts; it runs in onAttach, so both ids are set before onCreateView inflates them.
     */
    private void readStyleAttributes() {

        TypedArray attrs = null;

        try {
            attrs = getActivity().getTheme().obtainStyledAttributes
                    (null, R.styleable.GalleryMediaFragment, 0, 0);

            layoutId = attrs.getResourceId(R.styleable.GalleryMediaFragment_layout, R.layout.gallery_media_fragment);
            itemLayoutId = attrs.getResourceId(R.styleable.GalleryMediaFragment_itemLayout, R.layout.gallery_media_item);

        } finally {
            if (attrs != null) {
                // The TypedArray is recycled in finally, so it is released even if reading an
                // attribute throws.
                attrs.recycle();
            }
        }
    }

    @Override
    public void onHomeClicked() {

        GalleryActivity activity = ((GalleryActivity) getActivity());
        if (activity != null) {

            FragmentManager fm = activity.getSupportFragmentManager();
            // With nothing on the back stack there is no folder list to go back to, so a new
            // folders fragment is shown with the intent's params, or null if it has none.
            if (fm.getBackStackEntryCount() == 0) {
                GalleryBaseFragment fragment = GalleryFoldersFragment.newInstance((GalleryBaseFragment.GalleryParams) activity.getIntent().getSerializableExtra("GALLERY_SHOW_EXTRA_PARAMS")
                        != null ? ((GalleryBaseFragment.GalleryParams) activity.getIntent().getSerializableExtra("GALLERY_SHOW_EXTRA_PARAMS")) : null);
                activity.showFragment(fragment, false);
            } else {
                fm.popBackStack();
                // Runs the pop at once rather than waiting for a later main-loop pass.
                fm.executePendingTransactions();
            }
        }
    }

    @Override
    protected String getDisplayWidth() {
        return folder.getContentQueryString();
    }

    @Override
    protected String getVideosSelection() {
        return null;
    }

    @Override
    protected void onImagesLoaded(Cursor cursor) {

        // Keeps the cursor only when images are wanted; otherwise the image model stays empty,
        // which is what isImagesLoaded expects in that case.
        if (params == null || params.isShowImages()) {
            setImagesCursor(cursor);
            refreshMediaList();
        }

    }

    @Override
    protected void onVideosLoaded(Cursor cursor) {

        if (params == null || params.isShowVideo()) {
            setVideosCursor(cursor);
            refreshMediaList();
        }
    }

    private void refreshMediaList() {
        // Waits for both image and video results, because the two lists must be merged and sorted
        // together.
        if (isImagesLoaded() && isVideosLoaded()) {
            List<MediaObjectInfo> media = new ArrayList<>();
            collectMedia(getImageModel(), media, false);
            collectMedia(getVideoModel(), media, true);
            Collections.sort(media, new DateComparator());

            adapter.setItems(media);
            // The merged list now holds its own objects, so the loaders are no longer needed.
            destroyLoaders();

            // Starts thumbnail loading for the rows visible right after the new items are set.
            reloadThumbs(layoutManager.findFirstVisibleItemPosition(), layoutManager.findLastVisibleItemPosition() - layoutManager.findFirstVisibleItemPosition());
        }
    }

    private boolean isImagesLoaded() {
        // Ready when data is present exactly when that kind is wanted; with videos hidden, for
        // example, an empty video model counts as loaded and a non-empty one does not.
        if (hasData(getImageModel()) == (params == null || params.isShowImages())) {
            return true;
        } else {
            return false;
        }
    }

    private boolean isVideosLoaded() {
        if (hasData(getVideoModel()) == (params == null || params.isShowVideo())) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Walks the cursor from its first row and adds each row that converts to a non-null info,
     * tagged as image or video; a null or empty cursor adds nothing.
     */
    private void collectMedia(MediaCursor cursor, List<MediaObjectInfo> media, boolean isVideo) {
        if (cursor != null && cursor.goToFirst()) {
            do {
                MediaObjectInfo mediaObjectInfo = cursor.toMediaObjectInfo(isVideo);
                if (mediaObjectInfo != null) {
                    media.add(mediaObjectInfo);
                }
            } while (cursor.advance());
        }
    }

    @Override
    public void onLoaderReset(Loader loader) {
        releaseImages();
        releaseVideos();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Cancelling with interruption stops a decode that is already running, not just the next
        // loop step.
        if (thumbTask != null) {
            thumbTask.cancel(true);
        }
    }

    public SelectionController<MediaObjectInfo> getSelection() {
        return selection;
    }

    @LogConfig(logTag = "GridAdapter",
            logLevel = Level.V)
    public class GridAdapter extends RecyclerView.Adapter<GridAdapter.ThumbViewHolder> {

        private final Log log = Log.getLog(GridAdapter.class);

        private List<MediaObjectInfo> items;
        private final LayoutInflater inflater;

        public GridAdapter(Context context) {
            super();
            inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        public void setItems(List<MediaObjectInfo> items) {
            this.items = items;
            super.notifyDataSetChanged();
        }

        /**
         * Returns the items from first to five past the visible count, clipped to the list; with
         * 100 items, first 10 and count 8 it gives items 10 to 22. A negative first is raised to
         * 0, and an empty or unset list gives null.
         */
        public List<MediaObjectInfo> getItemsRange(int first, int count) {

            if (items == null || items.size() == 0) {
                return null;
            }

            int size = items.size();
            int start = Math.max(0, first);
            // a few items past the visible range are included
            int last = Math.min(size, first + count + 5);

            // subList returns a view backed by the items list, not a copy.
            return items.subList(start, last);
        }

        @Override
        public int getItemCount() {
            return (items == null) ? 0 : items.size();
        }

        public MediaObjectInfo getItem(int position) {
            return (items != null) ? items.get(position) : null;
        }

        public int indexOfItem(MediaObjectInfo mediaObjectInfo) {
            return (items != null) ? items.indexOf(mediaObjectInfo) : -1;
        }

        @Override
        public ThumbViewHolder onCreateViewHolder(ViewGroup container, int viewType) {

            log.d("onCreateViewHolder");

            return new ThumbViewHolder(container);
        }

        @Override
        public void onBindViewHolder(ThumbViewHolder holder, int position) {

            MediaObjectInfo item = getItem(position);

            holder.item = item;
            log.d("onBindViewHolder, holder.item.mediaId = " + holder.item.mediaId + ", position = " + position + ", view = " + holder.itemView);
            holder.videoBadge.setVisibility(item.isVideo ? View.VISIBLE : View.GONE);
            holder.thumbView.setBackgroundResource(getPrimaryColor());

            // Registers this cell's view under the item's id before any early exit, so a thumbnail
            // that arrives later still finds it.
            thumbViews.put(item.mediaId, holder.thumbView);

            // A cell that already shows this id keeps its image; otherwise the cache decides
            // between a thumbnail, a placeholder and a blank cell.
            if (holder.boundMediaId != item.mediaId) {
                SizedBitmapDrawable dr = (SizedBitmapDrawable) thumbCache.get(item.mediaId);
                if (dr != null) {

                    if (dr.getBitmap() != null) {
                        holder.thumbView.setScaleType(ImageView.ScaleType.MATRIX);
                        // The orientation passed is the cached drawable's hasValidBitmap value,
                        // the same value the load task passes as the bitmap's orientation.
                        holder.thumbView.setOrientation(dr.hasValidBitmap());
                        holder.thumbView.setImageDrawable(dr);
                        holder.boundMediaId = item.mediaId;
                    } else {
                        // A cached drawable with no bitmap marks an item whose thumbnail could not
                        // be made, so a placeholder is shown in place of the video badge.
                        holder.videoBadge.setVisibility(View.GONE);
                        showPlaceholder(item, holder.thumbView);
                    }
                } else {

                    holder.thumbView.setImageDrawable(null);
                    holder.thumbView.setBackgroundResource(getPrimaryColor());
                    // -1 matches no media id, so the next bind checks the cache again once the
                    // load task has filled it.
                    holder.boundMediaId = -1;
                }
            }

            holder.checkBox.setChecked(selection.isSelected(item));
        }

        @Override
        public void onViewDetachedFromWindow(ThumbViewHolder holder) {
            super.onViewDetachedFromWindow(holder);

            log.d("onViewRecycled, holder.item.mediaId = " + holder.item.mediaId + ", position = " + holder.getAdapterPosition() + ", view = " + holder.itemView);
            // Unregisters the view and resets boundMediaId to 0, so a later load does not draw
            // into a detached cell and a reattach rebinds it.
            thumbViews.remove(holder.item.mediaId, holder.thumbView);
            holder.thumbView.setImageDrawable(null);
            holder.boundMediaId = 0;
        }

        @Override
        public void onViewAttachedToWindow(ThumbViewHolder holder) {
            super.onViewAttachedToWindow(holder);

            // Cells cleared on detach are bound again as they return to the screen, taking their
            // image from the cache.
            bindViewHolder(holder, holder.getAdapterPosition());
        }

        @Override
        public long getItemId(int position) {
            // Ids come from media ids; items must be set before the list is read, or 0 is
            // returned.
            return items != null ? items.get(position).mediaId : 0;
        }

        public List<MediaObjectInfo> getItems() {
            return items;
        }

        public class ThumbViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
            MediaObjectInfo item;
            CropCenterAndRotateImageView thumbView;;
            CheckableView checkBox;
            ImageView playIcon;
            View videoBadge;
            long boundMediaId;

            public ThumbViewHolder(ViewGroup the) {
                super(inflater.inflate(itemLayoutId, the, false));
                itemView.setOnClickListener(this);
                thumbView = (CropCenterAndRotateImageView) itemView.findViewById(R.id.thumb);
                // The thumbnail view is reset once, when the cell is created.
                thumbView.reset();
                checkBox = (CheckableView) itemView.findViewById(R.id.checkbox);
                playIcon = (ImageView) itemView.findViewById(R.id.play_icon);
                // The play icon is optional, since a themed cell layout may not include it.
                if (playIcon != null) {
                    playIcon.setImageDrawable(
                            VectorDrawableCompat.create(getResources(), R.drawable.ic_play, null));
                }
                videoBadge = itemView.findViewById(R.id.video_badge);
                boundMediaId = 0;
            }

            @Override
            public void onClick(View view) {
                int adapterPosition = getAdapterPosition();
                // A negative position means the cell is no longer in the adapter, so the click is
                // ignored.
                if (adapterPosition >= 0) {
                    MediaObjectInfo item = GridAdapter.this.getItem(adapterPosition);

                    // In multi-select mode a tap flips the item's selection.
                    if (((GalleryActivity)getActivity()).isMultiSelectMode()) {
                        boolean selected = selection.isSelected(item);
                        selection.setSelected(item, !selected);

                    } else {
                        // The currently selected items are read before the new selection is made,
                        // so their cells can be refreshed afterwards and their checkboxes redrawn.
                        List<MediaObjectInfo> selectedItems = ((GalleryActivity)getActivity()).getSelectedItems();
                        selection.setSelected(item, true);

                        for (MediaObjectInfo selectedItem : selectedItems) {
                            int index = adapter.indexOfItem(selectedItem);
                            if (index >= 0) {
                                adapter.notifyItemChanged(index);
                            }
                        }
                    }

                    // The tapped cell is rebound as well, and the controller is told the selection
                    // changed.
                    GalleryBrowserMediaFragment.this.adapter.notifyItemChanged(
                            getRecyclerView().getChildAdapterPosition(view));
                    selection.refresh();
                }
            }
        }
    }

    /**
     * Does nothing when the fragment is detached or the list is null; with isInterrupt true, a
     * running task is asked to stop, letting its current item finish.
     */
    public void loadThumbs(List<MediaObjectInfo> mediaObjectList, boolean isInterrupt) {
        if (isAdded() && mediaObjectList != null) {
            ContentResolver resolver = getContext().getContentResolver();
            if (isInterrupt && thumbTask != null) {
                thumbTask.cancel(false);
                thumbTask = null;
            }

            // getColumnCount is used as both width and height of the requested thumbnail.
            int thumbSize = getColumnCount();

            thumbTask = new ThumbLoadTask(resolver, thumbCache, mediaObjectList,
                    thumbSize, this, getResources());
            thumbTask.execute();
        }
    }

    /**
     * Runs on the main thread for each published result and draws the bitmap, with its
     * orientation, into every view registered for that media id; a null bitmap gets the
     * placeholder.
     */
    public void onThumbLoaded(MediaItem result) {
        MediaObjectInfo mediaObjectInfo = result.getInfo();
        Set<CropCenterAndRotateImageView> views = thumbViews.getValues(mediaObjectInfo.mediaId);
        log.d("onThumbWasLoaded, mediaObjectInfo.mediaId = " + mediaObjectInfo.mediaId);
        log.d("onThumbWasLoaded, views = " + views);
        if (views != null) {
            for (CropCenterAndRotateImageView view : views) {
                log.d("onThumbWasLoaded, view = " + view);
                if (view != null) {

                    Bitmap bitmap = result.getBitmap();
                    log.d("onThumbWasLoaded, bitmap = " + bitmap);
                    if (bitmap != null) {

                        view.setScaleType(ImageView.ScaleType.MATRIX);
                        view.setImageBitmap(bitmap);
                        view.setOrientation(result.getOrientation());
                        view.setBackgroundResource(getPrimaryColor());
                    } else {
                        showPlaceholder(mediaObjectInfo, view);
                    }
                }
            }
        }
    }

    /**
     * Fills a cell with a centred placeholder: the secondary colour and drawable for videos, the
     * primary ones for images.
     */
    private void showPlaceholder(MediaObjectInfo item, CropCenterAndRotateImageView view) {
        view.setScaleType(ImageView.ScaleType.CENTER);
        if (item.isVideo) {
            view.setBackgroundResource(getSecondaryColor());
            view.setImageDrawable(secondaryDrawable);
        } else {
            view.setBackgroundResource(getPrimaryColor());
            view.setImageDrawable(primaryDrawable);
        }

    }

    /**
     * The grid is laid out: its cells are bound again with the current selection.
     */
    @Override
    protected void onLayoutReady() {
        refreshAdapter();
    }

    /**
     * Called after a load task finishes, so the grid is redrawn once all thumbnails are in.
     */
    public void redrawThumbs() {
        getRecyclerView().invalidate();
    }

    @Override
    public void toggleSelectAll() {
        // Counts selected items; if any item is unselected, the rest are selected, and if all are
        // already selected, all are cleared. With 3 of 5 selected, 2 more become selected; with 5
        // of 5, all 5 are cleared.
        List<MediaObjectInfo> mediaList = adapter.getItems();
        int mediaSelectedCount = 0;
        for (MediaObjectInfo item : mediaList) {
            mediaSelectedCount = selection.isSelected(item) ? ++mediaSelectedCount : mediaSelectedCount;
        }
        boolean isAllSelected = mediaSelectedCount != mediaList.size();

        if (isAllSelected) {
            for (MediaObjectInfo mediaObjectInfo : mediaList) {
                if (!selection.isSelected(mediaObjectInfo)) {
                    selection.setSelected(mediaObjectInfo, true);
                }
            }
        } else {
            for (MediaObjectInfo mediaObjectInfo : mediaList) {
                selection.setSelected(mediaObjectInfo, false);
            }
        }

        // Every cell is rebound so its checkbox matches, and the controller is told the selection
        // changed.
        adapter.notifyDataSetChanged();
        selection.refresh();
    }

    /**
     * Orders media newest first by modified time: times 100 and 200 sort as 200, then 100. The
     * same object compares as equal.
     */
    private static class DateComparator implements Serializable, Comparator<MediaObjectInfo> {

        @Override
        public int compare(MediaObjectInfo o1, MediaObjectInfo o2) {
            return (o1 == o2 ? 0 : Long.valueOf(o2.modifiedTime).compareTo(Long.valueOf(o1.modifiedTime)));
        }
    }

    /**
     * Loads thumbnails off the main thread and sends each one back as a progress update. It is
     * static and holds the fragment weakly, so a finished or cancelled task does not keep the
     * fragment alive.
     */
    private static class ThumbLoadTask extends AsyncTask<Object, MediaItem, Void> {

        final ContentResolver resolver;
        final BitmapCache cache;
        final List<MediaObjectInfo> mediaList;
        final int thumbSize;
        final WeakReference<GalleryBrowserMediaFragment> activityRef;
        final Resources resources;

        public ThumbLoadTask(ContentResolver resolver, BitmapCache cache, List<MediaObjectInfo> mediaList, int thumbSize, GalleryBrowserMediaFragment context, Resources resources) {
            this.resolver = resolver;
            this.cache = cache;
            this.mediaList = mediaList;
            this.resources = resources;
            this.thumbSize = thumbSize;
            activityRef = new WeakReference<>(context);
        }

        @Override
        protected Void doInBackground(Object... params) {
            // The ratio, based on the cache and the number of items, is passed to each thumbnail
            // decode.
            long ratio = GalleryLoaderFragment.computeRatio(cache, mediaList.size());
            for (MediaObjectInfo info : mediaList) {
                if (isCancelled()) {
                    break;
                }
                BitmapWrapper bitmap = null;
                // A cached drawable is only reported again and never reloaded; a bare cached
                // bitmap needs its orientation read from the resolver; with neither, a thumbnail
                // is decoded.
                SizedBitmapDrawable bitmapDrawable = (SizedBitmapDrawable) cache.get(info.mediaId);
                if (bitmapDrawable != null) {
                    bitmap = new BitmapWrapper(bitmapDrawable.getBitmap(), bitmapDrawable.hasValidBitmap());
                    publishProgress(new MediaItem(info, bitmap));
                } else {
                    Bitmap rawBitmap = cache.getBitmap(info.mediaId);
                    if (rawBitmap != null) {
                        bitmap = new BitmapWrapper(rawBitmap, BitmapUtils.getOrientation(resolver, info.mediaId));
                    } else {
                        bitmap = BitmapUtils.getThumbnail(resolver, info.mediaId, info.isVideo, thumbSize, thumbSize, ratio);
                    }
                    // Checks for cancellation again after the slow decode, so a superseded task
                    // stops before it publishes or writes to the cache.
                    if (isCancelled()) {
                        break;
                    }

                    if (bitmap.getBitmap() != null) {
                        if (!isCancelled()) {
                            publishProgress(new MediaItem(info, bitmap));
                            // The result is published before it is cached, so the cell updates
                            // without waiting for the cache write.
                            cache.put(info.mediaId, new SizedBitmapDrawable(resources, bitmap.getBitmap(), bitmap.getOrientation()));
                        } else {
                            break;
                        }
                    } else {
                        log.v("No thumb received!");
                        if (!isCancelled()) {
                            // an empty drawable marks the item as having no thumbnail
                            cache.put(info.mediaId, new SizedBitmapDrawable(resources, null, 0));
                            // The result with a null bitmap is still published, so onThumbLoaded
                            // replaces the cell's image with the placeholder.
                            publishProgress(new MediaItem(info, bitmap));
                        } else {
                            break;
                        }
                    }
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            onThumbsDone(aVoid);
        }

        @Override
        protected void onProgressUpdate(MediaItem... values) {
            // Each publishProgress call passes one item, so only values[0] is read.
            publishThumb(values);
        }

        protected void publishThumb(MediaItem... values) {
            GalleryBrowserMediaFragment activity = activityRef.get();
            // Updates are dropped once the fragment has been collected.
            if (activity != null) {
                activity.onThumbLoaded(values[0]);
            }
        }

        protected void onThumbsDone(Void aVoid) {
            GalleryBrowserMediaFragment activity = activityRef.get();
            if (activity != null) {
                activity.redrawThumbs();
            }
        }
    }

}
