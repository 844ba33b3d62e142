/*
 * Builds and shows a grid of media folders from the image and video cursors loaded by the parent
 * loader fragment, and each cell shows up to four recent thumbnails. Once both cursors have data,
 * rebuildFolderList walks their rows and groups them into MediaFolderData by bucket name. It also
 * builds an all-media folder and a camera folder, then hands the list to FoldersAdapter. The
 * adapter picks a one-to-four image layout per folder, registers its image views in
 * viewsByImageId, and shows cached thumbnails or placeholders. Scrolling and new data call
 * reloadThumbs, which starts a ReloadThumbsTask for the visible folders; the task fills the shared
 * BitmapCache off the main thread and pushes each finished thumbnail to the views registered under
 * its image id.
 */
package ru.pelraro.filemanager;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.support.graphics.drawable.VectorDrawableCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import ru.gallery.R;
import ru.pelraro.filemanager.media.BitmapUtils;
import ru.pelraro.filemanager.media.BitmapWrapper;
import ru.pelraro.filemanager.media.OneToMany;
import ru.pelraro.filemanager.media.SizedBitmapDrawable;
import ru.pelraro.filemanager.models.MediaCursor;
import ru.pelraro.filemanager.models.MediaObjectInfo;
import ru.pelraro.filemanager.widget.CheckableView;
import ru.pelraro.filemanager.widget.CropCenterAndRotateImageView;
import ru.pelraro.uikit.actionbar.SlideAnimationController;
import ru.pelraro.uikit.actionbar.ViewAnimationController;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;

@LogConfig(logTag = "GalleryBrowserFoldersFragment", logLevel = Level.I)
public class GalleryFoldersFragment extends GalleryLoaderFragment
{
  /**
   * Layout resource ids read from the activity theme in readStyleAttributes, which runs in
   * onAttach, so they are set before onCreateView inflates fragmentLayout and before view holders
   * are created.
   */
  private int fragmentLayout;
  private int oneImageLayout;
  private int twoImageLayout;
  private int threeImageLayout;
  private int fourImageLayout;

  private FoldersAdapter adapter;
  private GridLayoutManager layoutManager;
  /**
   * Both of these are the host GalleryActivity, cast in onAttach; selectionChecker decides which
   * rows count as selected while folders are built.
   */
  private SelectionController<MediaObjectInfo> selectionChecker;
  private SelectionListener<MediaFolderData> folderClickListener;
  private BaseBrowser.ScrollAnimationBlocker browserCallback;

  private BitmapCache imageCache;
  /**
   * At most one thumbnail task runs at a time; reloadThumbs cancels the previous one before
   * starting a new one, and the task clears this field when it finishes.
   */
  private ReloadThumbsTask thumbsTask;
  /**
   * Last range passed to reloadThumbs, used to ignore a repeated identical request; -1 means no
   * request is recorded.
   */
  private int pendingFirstPosition = -1;
  private int pendingItemCount = -1;

  private static final Log log5 = Log.getLog(GalleryFoldersFragment.class);

  /**
   * Maps an image id to every image view currently bound to it, so a thumbnail that finishes
   * loading later can be applied to all cells showing that image.
   */
  private OneToMany<Long, CropCenterAndRotateImageView> viewsByImageId = new OneToMany<Long, CropCenterAndRotateImageView>();

  /**
   * Exposes viewsByImageId to ReloadThumbsTask, which looks up the views for each published image
   * id.
   */
  public OneToMany<Long, CropCenterAndRotateImageView> loadStyleAttributes ()
  {
    return viewsByImageId;
  }

  public static GalleryFoldersFragment newInstance(GalleryBaseFragment.GalleryParams params)
  {
    GalleryFoldersFragment result = new GalleryFoldersFragment();
    result.setArguments(createArguments(params));
    return result;
  }

  /**
   * Packs the gallery params under the same key that onCreateView reads back.
   */
  protected static Bundle createArguments(GalleryBaseFragment.GalleryParams params)
  {
    final Bundle result = new Bundle(1);
    result.putSerializable("GALLERY_SHOW_EXTRA_PARAMS", params);
    return result;
  }

  public void setImageCache(BitmapCache imageCache)
  {
    this.imageCache = imageCache;
  }


  // Image view of a folder cell and the id of the image currently bound to it.
  private static class ImageSlot 
  {
    public CropCenterAndRotateImageView imageView;
    public long imageId;
  }

  /**
   * Binds one thumbnail slot. If the slot already holds this image id, nothing is redrawn.
   * Otherwise the id is recorded and the cached drawable is applied; on a cache miss a placeholder
   * is shown until ReloadThumbsTask publishes the bitmap. Recording the id even on a miss means a
   * later rebind of the same folder leaves the placeholder alone and waits for the task.
   */
  private void bindSlot(ImageInfo info, ImageSlot slot)
  {
    SizedBitmapDrawable bitmapDrawable = null;
    if (info != null)
    {
      if (slot.imageId == info.imageId)
      {
        return;
      }
      else
      {
        bitmapDrawable = (SizedBitmapDrawable) imageCache.get(info.imageId);
        slot.imageId = info.imageId;
      }
    }

    if (bitmapDrawable != null)
    {
      applyImage(info, slot.imageView, bitmapDrawable);
    }
    else
    {
      slot.imageView.setBackgroundResource(R.color.folder_thumb_placeholder);
      slot.imageView.setImageDrawable(null);
    }
  }

  /**
   * Shows the bitmap when the drawable has one. Otherwise it shows the inherited video or image
   * drawable centered on the matching background color, so a failed or empty thumbnail still shows
   * the media type.
   */
  private void applyImage(ImageInfo info, CropCenterAndRotateImageView imageView, SizedBitmapDrawable bitmapDrawable)
  {
    Bitmap bitmap = null;

    if (bitmapDrawable != null)
    {
      bitmap = bitmapDrawable.getBitmap();
    }
    
    if (bitmap != null)
    {
      imageView.setImageBitmap(bitmap);
      imageView.setBitmapValid(bitmapDrawable.hasValidBitmap());
      imageView.setBackgroundResource(getPrimaryColor());
    }
    else
    {
      imageView.setScaleType(ImageView.ScaleType.CENTER);
      if (info.isVideo)
      {
        imageView.setBackgroundResource(getSecondaryColor());
        imageView.setImageDrawable(secondaryDrawable);
      }
      else
      {
        imageView.setBackgroundResource(getPrimaryColor());
        imageView.setImageDrawable(primaryDrawable);
      }
    }
  }

  /**
   * Builds the grid. The layout manager is attached before decorations and the adapter so that
   * both can use it. The scroll listener reloads thumbnails for the newly visible range on every
   * scroll event, and reloadThumbs drops repeated ranges.
   */
  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
  {
    // params is an inherited field; it may be null, and rebuildFolderList then shows both images
    // and videos.
    params = (GalleryBaseFragment.GalleryParams) getArguments().getSerializable("GALLERY_SHOW_EXTRA_PARAMS");

    View rootView = inflater.inflate(fragmentLayout, container, false);
    setRecyclerView((RecyclerView) rootView.findViewById(R.id.gallery_recycler_view));

    adapter = new FoldersAdapter(getActivity());
    layoutManager = new GridLayoutManager(getActivity(), getItemSize());

    layoutManager.setOrientation(GridLayoutManager.VERTICAL);
    browserCallback = new BaseBrowser.ScrollAnimationBlocker(layoutManager, adapter);

    getRecyclerView().setLayoutManager(layoutManager);
    addDecorations(getRecyclerView(), layoutManager, adapter);
    getRecyclerView().setAdapter(adapter);

    final ViewAnimationController.VisibilityController controller = ((BaseBrowser) getActivity()).getVisibilityController();
    final RecyclerView.OnScrollListener scrollListener = new SlideAnimationController.ScrollVisibilityListener(getActivity(), controller) {
      @Override
      public void onScrolled(RecyclerView recyclerView, int dx, int dy)
      {
        super.onScrolled(recyclerView, dx, dy);
        loadVisibleThumbs();
      }
    };
    getRecyclerView().setOnScrollListener(scrollListener);

    return rootView;
  }

  /**
   * Turns the visible positions into a start and a count for reloadThumbs. For example, first 3
   * and last 7 give count 4, and getSublist adds one more, so folders 3 through 7 are loaded.
   */
  private void loadVisibleThumbs()
  {
    final int start = layoutManager.findFirstVisibleItemPosition();
    final int end = layoutManager.findLastVisibleItemPosition();
    if (start != RecyclerView.NO_POSITION && end != RecyclerView.NO_POSITION)
    {
      reloadThumbs(start, end - start);
    }
  }

  @Override
  public void onDestroyView()
  {
    super.onDestroyView();
    // Views of the destroyed layout must not stay registered, or late thumbnails would be applied
    // to detached views.
    viewsByImageId.clear();
  }

  /**
   * Returns the folder item size in pixels from resources.
   */
  @Override
  protected int getSpanCount()
  {
    return getResources().getDimensionPixelSize(R.dimen.folder_item_size);
  }

  /**
   * The host must be a GalleryActivity, because the cache, the click listener and the selection
   * checker all come from it. The style attributes are read here because onCreateView needs
   * fragmentLayout.
   */
  @Override
  public void onAttach(Activity activity)
  {
    super.onAttach(activity);
    if (activity instanceof GalleryActivity)
    {
      setImageCache(((GalleryActivity) activity).getImageCache());
      folderClickListener = (GalleryActivity) activity;
      selectionChecker = (GalleryActivity) activity;
      readStyleAttributes();
    }
    else
    {
      throw new IllegalStateException(activity + " must extends GalleryActivity");
    }
  }

  private ViewAnimationController.AnimationBlocker getBrowserCallback()
  {
    return browserCallback;
  }

  /**
   * Each layout falls back to a bundled default when the theme does not set the attribute; the
   * TypedArray is recycled in finally even if a lookup throws.
   */
  private void readStyleAttributes()
  {
    TypedArray a = null;
    try {
      a = getActivity().getTheme().obtainStyledAttributes(null, R.styleable.GalleryFoldersFragment, 0, 0);
      fragmentLayout = a.getResourceId(R.styleable.GalleryFoldersFragment_fragmentLayout, R.layout.gallery_folders_fragment);
      oneImageLayout = a.getResourceId(R.styleable.GalleryFoldersFragment_oneImageLayout, R.layout.folder_item_one_image);
      twoImageLayout = a.getResourceId(R.styleable.GalleryFoldersFragment_twoImageLayout, R.layout.folder_item_two_images);
      threeImageLayout = a.getResourceId(R.styleable.GalleryFoldersFragment_threeImageLayout, R.layout.folder_item_three_images);
      fourImageLayout = a.getResourceId(R.styleable.GalleryFoldersFragment_fourImageLayout, R.layout.folder_item_four_images);
    } finally {
      if (a != null) {
        a.recycle();
      }
    }
  }

  @Override
  public void onHomeClicked()
  {
  }

  @Override
  protected String getDisplayWidth()
  {
    return null;
  }

  /**
   * Returns an ordering clause that puts newest-modified videos first.
   */
  @Override
  protected String getVideosSelection()
  {
    return MediaStore.Video.Media.DATE_MODIFIED + " DESC";
  }

  /**
   * Each cursor callback stores its cursor and tries a rebuild; rebuildFolderList does nothing
   * until both the image and the video models have data.
   */
  @Override
  protected void onImagesLoaded(Cursor cursor)
  {
    setImagesCursor(cursor);
    rebuildFolderList();
  }

  @Override
  protected void onVideosLoaded(Cursor cursor)
  {
    setVideosCursor(cursor);
    rebuildFolderList();
  }

  @Override
  public void onImagesReset()
  {
    releaseImages();
  }

  @Override
  public void onVideosReset()
  {
    releaseVideos();
  }

  /**
   * Builds the all-media folder. It collects every counted row but never gets bucket ids, so its
   * query string is overridden to return null instead of a bucket_id clause.
   */
  public static MediaFolderData createAllFolder(Context context)
  {
    return new MediaFolderData(context.getString(R.string.all_media_folder)) {
      @Override
      public String getContentQueryString()
      {
        return null;
      }
    };
  }

  /**
   * Rebuilds the whole folder list from both cursors. The TreeMap keyed by lower-cased bucket name
   * sorts folders alphabetically without regard to case, and it merges buckets whose names differ
   * only in case into one folder. Videos are collected before images, and params can turn either
   * pass off. The final order is the all folder, then the camera folder, then the named folders;
   * the first two are added only if they got rows.
   */
  private void rebuildFolderList()
  {
    if (hasData(getImageModel()) && hasData(getVideoModel()))
    {
      Map<String, MediaFolderData> map = new TreeMap<String, MediaFolderData>();

      MediaFolderData cameraFolder = new MediaFolderData(getString(R.string.camera_folder));
      cameraFolder.isCameraFolder = true;

      MediaFolderData all4Folder = createAllFolder(getContext());

      if (params == null || params.isShowVideo())
      {
        collectFolders(getVideoModel(), map, all4Folder, cameraFolder, true);
      }
      if (params == null || params.isShowImages())
      {
        collectFolders(getImageModel(), map, all4Folder, cameraFolder, false);
      }

      // Fill the data store that the adapter grid use.
      List<MediaFolderData> dataSet = new ArrayList<>();
      if (all4Folder.totalCount > 0) {
        dataSet.add(all4Folder);
      }
      if (cameraFolder.bucketIds != null && cameraFolder.bucketIds.size() > 0)
      {
        dataSet.add(cameraFolder);
      }
      dataSet.addAll(map.values());

      // Called only after both cursors have been fully read into dataSet.
      destroyLoaders();

      if (dataSet.size() > 0)
      {
        adapter.setData(dataSet);

        // Replays the last recorded visible range against the new data. The pending values are
        // cleared first so the replay is not taken as a repeat; if nothing was recorded, the call
        // receives -1 and -1, matches the cleared values and does nothing.
        int start = pendingFirstPosition;
        pendingFirstPosition = -1;
        int itemCount = pendingItemCount;
        pendingItemCount = -1;

        reloadThumbs(start, itemCount);
      }
      else
      {
        // With no folder to show, the dialog's OK button finishes the activity.
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.no_media_title);
        builder.setMessage(R.string.no_media_message);
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dlg, int which)
          {
            GalleryFoldersFragment.this.getActivity().finish();
          }
        });
        builder.show();
      }
    }
  }

  /**
   * Visits every row of the cursor, from the first until advance returns false, and skips rows
   * that isValid rejects.
   */
  private void collectFolders(MediaCursor mediaCursor, Map<String, MediaFolderData> map, MediaFolderData wholeAlbum,
          MediaFolderData cameraFolder, boolean bVideo)
  {
    if (mediaCursor.goToFirst())
    {
      boolean cursorReady = false;
      do
      {
        if (mediaCursor.isValid())
        {
          addCursorRow(mediaCursor, map, wholeAlbum, cameraFolder, bVideo);
        }
        cursorReady = mediaCursor.advance();
      } while (cursorReady);
    }
  }

  /**
   * Counts one media row. Rows in an excluded directory go to the camera folder; all other rows go
   * to the folder for their lower-cased bucket name, which is created on first use. The row's id
   * is added to both that folder and the all folder: to the selected list if the host reports it
   * selected, otherwise to the normal list. Only the four newest per list are kept.
   */
  private void addCursorRow(MediaCursor mediaCursor, Map<String, MediaFolderData> map, MediaFolderData wholeAlbum,
          MediaFolderData cameraFolder, boolean isVideo)
  {
    final long bucketId = mediaCursor.getBucketId();
    final long rowId = mediaCursor.getId();
    final long dateTaken = mediaCursor.getDateModified();
    final String bucketName = mediaCursor.getBucketName();
    MediaFolderData mediaFolderData = null;

    if (mediaCursor.isInExcludedDir())
    {
      mediaFolderData = cameraFolder;
    } 
    else
    {
      MediaFolderData data = map.get(bucketName.toLowerCase());
      if (data == null)
      {
        data = new MediaFolderData(bucketId, bucketName);
        map.put(data.name.toLowerCase(), data);
      }
      mediaFolderData = data;
    }
    mediaFolderData.bucketIds.add(bucketId);
    mediaFolderData.totalCount++;
    wholeAlbum.totalCount++;

    // Only the row id matters for the selection lookup, so the other fields get empty values.
    MediaObjectInfo objectInfo = new MediaObjectInfo(rowId, null, 0L, false);
    if (selectionChecker.isSelected(objectInfo))
    {
      mediaFolderData.selectedCount++;
      insertSortedInfo(mediaFolderData.selectedImageList, rowId, dateTaken, isVideo);
      wholeAlbum.selectedCount++;
      insertSortedInfo(wholeAlbum.selectedImageList, rowId, dateTaken, isVideo);
    }
    else
    {
      insertSortedInfo(mediaFolderData.imageList, rowId, dateTaken, isVideo);
      insertSortedInfo(wholeAlbum.imageList, rowId, dateTaken, isVideo);
    }
  }

  /**
   * Keeps the array as the four newest entries, newest first, with nulls at the end. For example,
   * inserting date 40 into [50, 30, null, null] stops at index 1 because 30 < 40, shifts 30 right
   * and gives [50, 40, 30, null]. In a full array the last entry falls off, and an entry older
   * than all four is dropped. An equal date goes after the existing entries because the test is
   * strict.
   */
  private void insertSortedInfo(ImageInfo[] infoList, long rowId, long date, boolean isVideo)
  {
    ImageInfo info = new ImageInfo(isVideo, rowId, date);
    for (int i = 0; i < infoList.length; i++)
    {
      if (infoList[i] == null)
      {
        infoList[i] = info;
        break;
      }
      if (infoList[i].takedTime < date) // insert sorted by date
      {
        System.arraycopy(infoList, i, infoList, i + 1, infoList.length - 1 - i);
        infoList[i] = info;
        break;
      }
    }
  }

  /**
   * Sets the action bar for the folder level. The pending range is cleared so that
   * loadVisibleThumbs is not ignored as a repeat of the range requested before the pause.
   */
  @Override
  public void onResume()
  {
    super.onResume();
    if (isAdded())
    {
      ((AppCompatActivity) getActivity()).getSupportActionBar().setHomeAsUpIndicator(R.drawable.home_as_up_indicator);
      ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(R.string.folders_title);
      ((GalleryActivity) getActivity()).setInsideFolder(false);
    }

    pendingFirstPosition = -1;
    pendingItemCount = -1;
    ((BaseBrowser) getActivity()).getVisibilityController().addBlocker(getBrowserCallback());
    loadVisibleThumbs();
  }

  @Override
  protected void onLayoutReady()
  {
    adapter.notifyDataSetChanged();
  }

  @Override
  public void onPause()
  {
    super.onPause();
    ((BaseBrowser) getActivity()).getVisibilityController().removeBlocker(getBrowserCallback());
  }
  /**
   * Cancels the running task without interrupting it; its loop stops at the next isCancelled
   * check, and its weak reference keeps it from holding this fragment.
   */
  @Override
  public void onDetach()
  {
    if (thumbsTask != null)
    {
      thumbsTask.cancel(false);
      log5.d("onDetach() cancel task");
      thumbsTask = null;
    }
    super.onDetach();
  }

  /**
   * Grid adapter over a private copy of the folder list, with one view type per thumbnail count.
   */
  @LogConfig(logTag = "FoldersAdapter", logLevel = Level.V)
  private class FoldersAdapter extends RecyclerView.Adapter<FoldersAdapter.FolderViewHolder>
  {
    private List<MediaFolderData> folders;
    private final String separator;
    private final LayoutInflater inflater;

    private final Log log = Log.getLog(FoldersAdapter.class);


    public FoldersAdapter(Context context)
    {
      separator = context.getString(R.string.count_separator);
      inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * The list is copied, so a sublist held by a running thumbnail task keeps pointing at the old
     * list and is not changed by later setData calls.
     */
    public void setData(List<MediaFolderData> folders)
    {
      this.folders = new ArrayList<>(folders);

      super.notifyDataSetChanged();
      log.d("setData " + Arrays.toString(folders.toArray(new MediaFolderData[folders.size()])));
    }

    /**
     * Returns a live view of folders from start up to start + count inclusive, clipped to the list
     * size, or null when there are no folders. For example, start 2, count 4 and size 5 give end
     * min(5, 7) = 5, so folders 2 to 4.
     */
    public List<MediaFolderData> getSublist(int start, int count)
    {
      List<MediaFolderData> sublist = null;
      if (folders != null && folders.size() != 0)
      {
        int size = folders.size();

        start = Math.min(start, size);
        int end = start + count + 1;
        end = Math.min(size, end);
        log.d("getDataSublist start=" + start + " end=" + end);
        sublist = folders.subList(start, end);
      }

      return sublist;
    }

    @Override
    public int getItemCount()
    {
      return folders == null ? 0 : folders.size();
    }

    public MediaFolderData getFolder(int position)
    {
      return folders == null ? null : folders.get(position);
    }

    @Override
    public FolderViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
      return createFolderHolder(parent, viewType);
    }

    public FolderViewHolder createFolderHolder(ViewGroup parent, int viewType)
    {
      return new FolderViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(FolderViewHolder holder, int position)
    {
      bindFolder(holder, position);
    }

    /**
     * Shows the selected thumbnails when the folder has any selection, otherwise the newest
     * unselected ones. The number of non-null entries decides how many views are registered and
     * bound, and it matches the layout type chosen in getItemViewType, so slot views exist for
     * each bound index.
     */
    public void bindFolder(FolderViewHolder holder, int position)
    {
      MediaFolderData folder = getFolder(position);
      holder.folder = folder;

      log.d("onBindViewHolder, start " + holder.folder.name);

      ImageInfo[] infos = folder.selectedImageList[0] != null ? folder.selectedImageList : folder.imageList;
      if (infos[1] == null)
      {
        bindImageViews(infos, holder, 1);
      }
      else if (infos[2] == null)
      {
        bindImageViews(infos, holder, 2);
      }
      else if (infos[3] == null)
      {
        bindImageViews(infos, holder, 3);
      }
      else
      {
        bindImageViews(infos, holder, 4);
      }

      holder.nameView.setText(folder.name);
      if (holder.selectionBox != null)
      {
        holder.selectionBox.setChecked(folder.selectedCount > 0);
      }

      if (folder.selectedImageList[0] != null)
      {
        bindImageSlots(folder.selectedImageList, holder.slots);
      }
      else
      {
        bindImageSlots(folder.imageList, holder.slots);
      }

      String allCount = String.valueOf(folder.totalCount);

      if (holder.totalCountView != null)
      {
        holder.totalCountView.setText(allCount);
        holder.totalCountView.setVisibility(folder.selectedCount > 0 ? View.GONE : View.VISIBLE);
      }

      if (holder.selectedCountView != null)
      {
        // Shows the selected count next to the total, as in "3 <separator> 10", and hides the
        // plain total while anything is selected.
        String text = String.valueOf(folder.selectedCount) + " " + separator + " " + allCount;
        holder.selectedCountView.setText(text);
        holder.selectedCountView.setVisibility(folder.selectedCount > 0 ? View.VISIBLE : View.GONE);
      }

      log.d("onBindViewHolder, finish " + holder.folder.name);
    }

    @Override
    public void onViewRecycled(FolderViewHolder holder)
    {
      recycleFolder(holder);
    }

    /**
     * Unregisters the slot image ids so late thumbnails skip this recycled view. Each id is reset
     * to 0 so that bindSlot redraws the next folder even if it shows the same image.
     */
    public void recycleFolder(FolderViewHolder holder)
    {
      super.onViewRecycled(holder);

      MediaFolderData folder = holder.folder;

      log.d("onViewRecycled, start " + folder.name + ", toString = " + folder.toString());
      for (ImageSlot slot : holder.slots)
      {
        if (slot != null)
        {
          viewsByImageId.removeKey(Long.valueOf(slot.imageId));
          if (slot.imageView != null)
          {
            slot.imageView.setImageDrawable(null);
          }

          slot.imageId = 0;
        }
      }

      log.d("onViewRecycled, finish " + folder.name);
    }

    /**
     * Uses the same list choice as bindFolder, so the view type matches what will be bound.
     */
    @Override
    public int getItemViewType(int position)
    {
      MediaFolderData folder = getFolder(position);
      final ImageInfo[] infoList = folder.selectedImageList[0] != null ? folder.selectedImageList : folder.imageList;
      return getImageLayoutType(infoList);
    }

    /**
     * Maps the filled length to a type: one entry gives 1, two give 2, three give 3, and four give
     * 0, the four-image layout.
     */
    private int getImageLayoutType(ImageInfo[] list)
    {
      if (list[1] != null)
      {
        return list[2] == null ? 2 : list[3] == null ? 3 : 0; // layout type
      } else
      {
        return 1;
      }
    }

    private int getLayoutForType(int type)
    {
      switch (type)
      {
        case 0 :
          return fourImageLayout;
        case 1 :
          return oneImageLayout;
        case 2 :
          return twoImageLayout;
        case 3 :
          return threeImageLayout;
        default :
          throw new IllegalArgumentException();
      }
    }

    /**
     * Registers the first length slot views under their image ids for ReloadThumbsTask; this must
     * happen before a thumbnail is published, or it would find no views.
     */
    private void bindImageViews(ImageInfo[] infoList, FolderViewHolder holder, int length)
    {
      for (int i = 0; i < length; ++i)
      {
        viewsByImageId.put(infoList[i].imageId, holder.slots[i].imageView);
      }
    }

    /**
     * Binds as many slots as the list has leading non-null entries, up to four.
     */
    private void bindImageSlots(ImageInfo[] infoList, ImageSlot[] slots)
    {
      if (infoList[1] == null)
      {
        bindSlot(infoList[0], slots[0]);
      }
      else if (infoList[2] == null)
      {
        bindSlot(infoList[0], slots[0]);
        bindSlot(infoList[1], slots[1]);
      }
      else if (infoList[3] == null)
      {
        bindSlot(infoList[0], slots[0]);
        bindSlot(infoList[1], slots[1]);
        bindSlot(infoList[2], slots[2]);
      }
      else
      {
        bindSlot(infoList[0], slots[0]);
        bindSlot(infoList[1], slots[1]);
        bindSlot(infoList[2], slots[2]);
        bindSlot(infoList[3], slots[3]);
      }
    }


    /**
     * All four slots are always created, but a slot's image view is null when the inflated layout
     * has fewer images; only the first few slots, matching the view type, are bound.
     */
    public class FolderViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener
    {
      MediaFolderData folder;
      TextView nameView, totalCountView, selectedCountView;
      ImageSlot[] slots = new ImageSlot[4];

      CheckableView selectionBox;

      public FolderViewHolder(ViewGroup parent, int viewType)
      {
        super(inflater.inflate(getLayoutForType(viewType), parent, false));
        itemView.setOnClickListener(this);
        nameView = (TextView) itemView.findViewById(R.id.folder_name);

        for (int i = 0; i < slots.length; i++)
        {
          slots[i] = new ImageSlot();
        }

        slots[0].imageView = (CropCenterAndRotateImageView) itemView.findViewById(R.id.folder_image_1);
        slots[1].imageView = (CropCenterAndRotateImageView) itemView.findViewById(R.id.folder_image_2);
        slots[2].imageView = (CropCenterAndRotateImageView) itemView.findViewById(R.id.folder_image_3);
        slots[3].imageView = (CropCenterAndRotateImageView) itemView.findViewById(R.id.folder_image_4);

        for (ImageSlot slot : slots)
        {
          if (slot.imageView != null)
          {
            slot.imageView.resetView();
          }
        }

        selectionBox = (CheckableView) itemView.findViewById(R.id.folder_check);
        if (selectionBox != null)
        {
          selectionBox.setImageDrawable(VectorDrawableCompat.create(getResources(), R.drawable.folder_check_mark, null));
        }
        totalCountView = (TextView) itemView.findViewById(R.id.folder_total_count);
        selectedCountView = (TextView) itemView.findViewById(R.id.folder_selected_count);
      }

      /**
       * Passes the folder last bound to this holder to the host activity.
       */
      @Override
      public void onClick(View v)
      {
        folderClickListener.onSelected(folder);
      }
    }
  }

  /**
   * One thumbnail candidate: media row id, whether it is a video, and the date used to order the
   * four-entry lists. Equality compares only imageId.
   */
  public static class ImageInfo implements Parcelable, Serializable
  {
    public final boolean isVideo;
    public final long imageId;
    public final long takedTime;

    public ImageInfo(boolean isVideo, long imageId, long takedTime)
    {
      this.isVideo = isVideo;
      this.imageId = imageId;
      this.takedTime = takedTime;
    }

    @Override
    public int hashCode()
    {
      return (int) (imageId ^ takedTime);
    }

    @Override
    public boolean equals(Object obj)
    {
      if (obj == null || (obj instanceof ImageInfo == false))
      {
        return false;
      }
      return imageId == ((ImageInfo) obj).imageId;
    }

    @Override
    public int describeContents()
    {
      return 0;
    }

    /**
     * Writes fields in the same order the parcel constructor reads them back.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
      dest.writeInt(isVideo ? 1 : 0);
      dest.writeLong(imageId);
      dest.writeLong(takedTime);
    }

    private ImageInfo(Parcel in)
    {
      isVideo = in.readInt() == 1;
      imageId = in.readLong();
      takedTime = in.readLong();
    }

    public static final Parcelable.Creator<ImageInfo> CREATOR = new Parcelable.Creator<ImageInfo>() {

      @Override
      public ImageInfo createFromParcel(Parcel in)
      {
        return new ImageInfo(in);
      }

      @Override
      public ImageInfo[] newArray(int size)
      {
        return new ImageInfo[size];
      }

    };

    @Override
    public String toString()
    {
      return "ImageInfo{isVideo=" + isVideo + ", imageId=" + imageId + ", takedTime=" + takedTime + "}";
    }
  }

  /**
   * One grid entry: the bucket ids it covers, its display name, counts, and the four newest
   * selected and unselected entries. Equality and hashCode depend only on the set of bucket ids.
   */
  @LogConfig(logTag = "MediaFolderData", logLevel = Level.V)
  public static class MediaFolderData implements Parcelable, Serializable
  {
    private static final long serialVersionUID = 1L;
    private static final Log log = Log.getLog(MediaFolderData.class);

    public boolean isCameraFolder;
    /**
     * One id for a normal bucket; the camera folder can collect several, and the all folder stays
     * empty.
     */
    public Set<Long> bucketIds = new HashSet<>(1);
    public final String name;

    public ImageInfo[] imageList = new ImageInfo[4];
    public ImageInfo[] selectedImageList = new ImageInfo[4];

    public int selectedCount;
    public int totalCount;

    public MediaFolderData(long bucketId, String bucketName)
    {
      bucketIds.add(bucketId);
      this.name = bucketName;
    }

    public MediaFolderData(String name)
    {
      this.name = name;
    }

    /**
     * Builds an IN clause over the bucket ids, for example ids 7 and 12 give "bucket_id IN
     * (7,12)", with the order following the HashSet iteration.
     */
    public String getContentQueryString()
    {
      StringBuilder sb = new StringBuilder("bucket_id");
      sb.append(" IN (");
      for (Long bId : bucketIds)
      {
        sb.append(bId).append(",");
      }
      sb.setLength(sb.length() - 1); // cut last comma
      return sb.append(")").toString();
    }

    /**
     * Bucket ids go through a List because a Parcel writes lists, not sets; the two typed arrays
     * are written with their length-4 slots, including nulls.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
      dest.writeInt(isCameraFolder ? 1 : 0);
      List<Long> tempBucketIds = new ArrayList<Long>();
      tempBucketIds.addAll(bucketIds);
      dest.writeList(tempBucketIds);
      dest.writeString(name);

      dest.writeTypedArray(imageList, 0);
      dest.writeTypedArray(selectedImageList, 0);

      dest.writeInt(selectedCount);
      dest.writeInt(totalCount);
    }

    /**
     * Reads fields in the order writeToParcel wrote them; the typed arrays are read into the
     * already allocated four-slot arrays.
     */
    private MediaFolderData(Parcel in)
    {
      isCameraFolder = in.readInt() == 1;
      List<Long> tempBucketIds = new ArrayList<Long>();
      in.readList(tempBucketIds, null);
      bucketIds = new HashSet<Long>(tempBucketIds);

      name = in.readString();
      in.readTypedArray(imageList, ImageInfo.CREATOR);
      in.readTypedArray(selectedImageList, ImageInfo.CREATOR);
      selectedCount = in.readInt();
      totalCount = in.readInt();
      log.d("create MediaFolderData from Parcel" + MediaFolderData.this.toString());
    }

    public static final Parcelable.Creator<MediaFolderData> CREATOR = new Parcelable.Creator<MediaFolderData>() {

      @Override
      public MediaFolderData createFromParcel(Parcel in)
      {
        return new MediaFolderData(in);
      }

      @Override
      public MediaFolderData[] newArray(int size)
      {
        return new MediaFolderData[size];
      }

    };

    @Override
    public int describeContents()
    {
      return 0;
    }

    /**
     * XORs all bucket ids and keeps the low 32 bits; an empty set gives 0.
     */
    @Override
    public int hashCode()
    {
      long result = 0;
      for (long val : bucketIds)
      {
        result ^= val; // xor
      }
      return (int) result;
    }

    @Override
    public boolean equals(Object obj)
    {

      if (obj == null || obj instanceof MediaFolderData == false)
      {
        return false;
      }
      if (bucketIds.size() != ((MediaFolderData) obj).bucketIds.size())
      {
        return false;
      }
      return bucketIds.equals(((MediaFolderData) obj).bucketIds);
    }

    @Override
    public String toString()
    {
      return "MediaFolderData{" + "isCameraFolder=" + isCameraFolder + ", bucketIds=" + bucketIds + ", name='" + name + '\''
              + ", imageList=" + Arrays.toString(imageList) + ", selectedImageList=" + Arrays.toString(selectedImageList)
              + ", selectedCount=" + selectedCount + ", totalCount=" + totalCount + '}';
    }
  }

  /**
   * Loads the thumbnails of a batch of folders in the background. It is static and holds the
   * fragment only weakly, so a running task does not keep a detached fragment alive.
   */
  @LogConfig(logTag = "ReloadThumbsTask", logLevel = Level.V)
  private static class ReloadThumbsTask extends AsyncTask<Object, ImageInfo, Void>
  {
    private final WeakReference<GalleryFoldersFragment> fragmentRef;
    final List<MediaFolderData> folders;
    final BitmapCache imageCache;
    final ContentResolver contentResolver;
    final Resources resources;
    private final int thumbSize;

    private static final Log log = Log.getLog(ReloadThumbsTask.class);

    public ReloadThumbsTask(GalleryFoldersFragment fragment, List<MediaFolderData> folders, ContentResolver resolver,
            BitmapCache imageCache, Resources resources)
    {
      this.fragmentRef = new WeakReference<>(fragment);
      this.folders = folders;
      this.contentResolver = resolver;
      this.imageCache = imageCache;
      this.resources = resources;
      thumbSize = fragment.getColumnCount();
    }

    /**
     * For each image that the folder currently displays, it publishes at once if the drawable is
     * cached. Otherwise it wraps a cached raw bitmap with its orientation, or builds a new
     * thumbnail, then caches the drawable and publishes it. Cancellation is checked before each
     * image and again after the slow load, so a cancelled task does not cache or publish work for
     * a stale range.
     */
    @Override
    protected Void doInBackground(Object... _void)
    {
      long ratio = computeRatio(imageCache, folders.size());

      for (MediaFolderData folder : folders)
      {
        if (isCancelled())
        {
          break;
        }
        ImageInfo[] imageList = folder.selectedImageList[0] != null ? folder.selectedImageList : folder.imageList;
        for (ImageInfo info : imageList)
        {
          if (isCancelled())
          {
            return null;
          }
          if (info == null)
          {
            continue;
          }
          if (imageCache.get(info.imageId) != null)
          {
            publishProgress(info);
            continue;
          }

          Bitmap bitmap = imageCache.getBitmap(info.imageId);
          BitmapWrapper bitmapWrapper;

          if (bitmap != null)
          {
            bitmapWrapper = new BitmapWrapper(bitmap, BitmapUtils.getOrientation(contentResolver, info.imageId));
          }
          else
          {
            bitmapWrapper = BitmapUtils.getThumbnail(contentResolver, info.imageId, info.isVideo, thumbSize, thumbSize, ratio);
          }

          if (isCancelled())
          {
            return null;
          }

          SizedBitmapDrawable result = new SizedBitmapDrawable(resources, bitmapWrapper.getBitmap(), bitmapWrapper.getOrientation());
          // The drawable is cached before publishing because publishThumbnail reads it back from
          // the cache by id.
          imageCache.put(info.imageId, result);

          publishProgress(info);
        }
      }

      return null;
    }

    /**
     * Runs on the main thread through onProgressUpdate. It applies the cached drawable to every
     * view still registered for the image id, and it does nothing if the fragment is gone or the
     * drawable is missing.
     */
    protected void publishThumbnail(ImageInfo... progress)
    {
      if (fragmentRef.get() != null)
      {
        GalleryFoldersFragment fragment = fragmentRef.get();
        SizedBitmapDrawable info = (SizedBitmapDrawable) imageCache.get(progress[0].imageId);
        if (info == null)
        {
          log.v("onProgressUpdate info is null!");
          return;
        }
        Set<CropCenterAndRotateImageView> views = fragment.loadStyleAttributes().getValues(progress[0].imageId);
        if (views != null)
        {
          log.v("onProgressUpdate views is not null!");
          for (CropCenterAndRotateImageView view : views)
          {
            log.v("onProgressUpdate applyImage");
            fragment.applyImage(progress[0], view, info);
          }
        }
        else
        {
          log.v("onProgressUpdate views is null!" + " progress[0].imageId = " + progress[0].imageId
                  + ", dataSet = " + fragment.adapter.folders);
        }
      }
    }

    /**
     * Clears the fragment's reference to this task once it has run to the end.
     */
    protected void onThumbsLoaded(Void v)
    {
      GalleryFoldersFragment fragment = fragmentRef.get();
      if (fragment != null)
      {
        fragment.clearThumbsTask();
      }
    }

    @Override
    protected void onProgressUpdate(ImageInfo... values)
    {
      publishThumbnail(values);
    }

    @Override
    protected void onPostExecute(Void result)
    {
      onThumbsLoaded(result);
    }
  }

  public void clearThumbsTask()
  {
    thumbsTask = null;
  }

  /**
   * Starts thumbnail loading for count + 1 folders from start. A count of 0 returns at once, and a
   * range equal to the pending one is ignored. A new range is recorded, any running task is
   * cancelled, and a new task is started over the adapter's sublist; with no folders yet the range
   * stays recorded, so the reload after the data arrives can replay it.
   */
  private void reloadThumbs(int start, int count)
  {
    if (count == 0)
    {
      return;
    }
    log5.d("reloadThumbs start");
    if (start == pendingFirstPosition && count == pendingItemCount)
    {
      log5.d("reloadThumbs start old request. Stop.");
      return;
    } else
    {
      pendingFirstPosition = start;
      pendingItemCount = count;
    }

    if (thumbsTask != null)
    {
      thumbsTask.cancel(false);
      log5.d("cancel previous task");
      thumbsTask = null;
    }
    log5.d("reloadThumbs start download local thumbs");
    List<MediaFolderData> subList = adapter.getSublist(start, count);
    if (subList == null)
    {
      log5.d("reloadThumbs: sublist is empty!");
      return;
    }
    thumbsTask = new ReloadThumbsTask(this, subList, getActivity().getContentResolver(),
            imageCache, getResources());
    thumbsTask.execute();
  }

}
