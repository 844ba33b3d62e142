/*
 * Lists one folder of external storage in a RecyclerView and lets the user select its regular
 * files, while folder taps are passed on through selectFile. The host must be a
 * FileBrowserActivity, which acts as selection listener, selection store, visibility controller
 * and source of the list paddings. onCreate settles the current folder, onCreateView builds the
 * list, adapter and scroll blocker and then calls loadFiles, and onResume and onPause add and
 * remove that same blocker. Selection lives in the activity, keyed by absolute path, and every
 * bind reads it, so each change is followed by a notify and selectionStore.refresh().
 */
package ru.pelraro.filemanager;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.io.FileFilter;
import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Map;

import ru.filemanager.R;
import ru.pelraro.filemanager.media.FileUtils;
import ru.pelraro.filemanager.models.IconResource;
import ru.pelraro.filemanager.models.MediaTypeResolverImpl;
import ru.pelraro.uikit.actionbar.SlideAnimationController;
import ru.pelraro.uikit.actionbar.ViewAnimationController;
import ru.pelraro.uikit.view.CheckableImageView;
import ru.pelraro.uikit.view.CheckableLinearLayout;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;

@LogConfig(logLevel = Level.V, logTag = "ExternalFileBrowserFragment")
public class ExternalFileBrowserFragment extends Fragment implements ValueAnimator.AnimatorUpdateListener {

    private static final Log log = Log.getLog(ExternalFileBrowserFragment.class);
    public static final String EXTRA_FILE_FILTER = "extra_file_filter";
    public static final String EXTRA_FOLDER_PATH = "extra_folder_path";
    /**
     * Storage roots keyed by name. With one root, "/" resolves to the "sdCard" entry; with more
     * than one, the "/" folder lists the roots themselves.
     */
    protected final Map<String, File> storageRoots = FileUtils.getExternalStorages();
    protected FileListCursorAdapter adapter;
    /**
     * Both this and selectionListener point at the host activity, assigned in onAttach.
     */
    protected SelectionController<String> selectionStore;
    protected SelectionListener<String> selectionListener;
    /**
     * Either an absolute path or "/" for the virtual root handled in loadFiles.
     */
    private String currentFolder;
    private FileFilter fileFilter;
    private LinearLayoutManager layoutManager;
    private int folderItemLayout;
    protected View emptyView;

    private RecyclerView recyclerView;
    private PaddingDecoration spacingDecoration;

    /**
     * Created in initScrollListener and given to the visibility controller in onResume; onPause
     * must remove this same instance.
     */
    private ViewAnimationController.AnimationBlocker scrollListener;

    private int fileItemLayout;

    /**
     * True when the next select-all press should select; any single toggle resets it to true.
     */
    private boolean selectAll = true;

    public ExternalFileBrowserFragment() {
    }

    private View.OnClickListener selectAllClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // When selecting, only regular files that are not yet selected get marked; when
            // clearing, every row including folders is unselected. Example: a folder and two files
            // give two selections on the first press and three deselections on the second.
            for (int i = 0; i < recyclerView.getAdapter().getItemCount(); i++) {
                File file = adapter.getFile(i);

                if (file.isFile() && selectAll && !selectionStore.isSelected(file.getAbsolutePath())) {
                    selectionStore.setSelected(file.getAbsolutePath(), true);
                } else if (!selectAll) {
                    selectionStore.setSelected(file.getAbsolutePath(), false);
                }
            }
            // Flip so the next press does the opposite; the full notify then redraws every
            // checkbox.
            selectAll = !selectAll;
            adapter.notifyDataSetChanged();
            selectionStore.refresh();
        }
    };

    /**
     * extraFileFilter must implement Serializable or be null, or the cast throws
     * ClassCastException; a null filter means every entry is listed.
     */
    public static ExternalFileBrowserFragment newInstance(String folderPath, FileFilter extraFileFilter) {
        ExternalFileBrowserFragment fragment = new ExternalFileBrowserFragment();
        Bundle args = new Bundle();
        args.putString(EXTRA_FOLDER_PATH, folderPath);
        args.putSerializable(EXTRA_FILE_FILTER, (Serializable) extraFileFilter);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Runs on each animation frame. Removing and re-adding the decoration marks item offsets dirty
     * and requests a layout, so getTopOffset and getBottomOffset are read again.
     */
    @Override
    public void onAnimationUpdate(ValueAnimator animation) {
        recyclerView.removeItemDecoration(spacingDecoration);
        recyclerView.addItemDecoration(spacingDecoration);
    }

    protected void selectFile(File file) {
        selectionListener.onSelected(file.getAbsolutePath());
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("current_folder", currentFolder);
        // Read back in onCreateView to scroll to the same first row.
        outState.putInt("first_visibile_position", layoutManager.findFirstVisibleItemPosition());
    }

    /**
     * A null path picks the default: "/" when there are several storages, otherwise the absolute
     * path of the "sdCard" root.
     */
    protected void setCurrentFolder(String extraFolderPath) {
        if (extraFolderPath == null && storageRoots.size() > 1) {
            currentFolder = "/";
        } else if (extraFolderPath == null) {
            currentFolder = storageRoots.get("sdCard").getAbsolutePath();
        } else {
            currentFolder = extraFolderPath;
        }
    }

    protected void loadStyleAttributes() {
        TypedArray a = null;
        try {
            // Theme attributes may replace the row layouts, with file_item and folder_item as
            // defaults; the TypedArray is recycled even if reading throws.
            a = getActivity().getTheme().obtainStyledAttributes(null, R.styleable.FileBrowser, 0, 0);
            fileItemLayout = a.getResourceId(R.styleable.FileBrowser_fileItemLayout, R.layout.file_item);
            folderItemLayout = a.getResourceId(R.styleable.FileBrowser_folderItemLayout, R.layout.folder_item);
        } finally {
            if (a != null) {
                a.recycle();
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            currentFolder = savedInstanceState.getString("current_folder");
        }

        // Arguments are applied after the saved folder, and setCurrentFolder always assigns, so
        // when arguments exist the restored value is replaced.
        if (getArguments() != null) {
            setCurrentFolder(getArguments().getString(EXTRA_FOLDER_PATH));
            fileFilter = (FileFilter) getArguments().getSerializable(EXTRA_FILE_FILTER);
        } else {
            setCurrentFolder(null);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        refreshOnPreDraw();
        FileBrowserActivity activity = (FileBrowserActivity) getActivity();
        activity.getVisibilityController().addBlocker(getScrollListener());
        activity.onFragmentResumed(this);
    }

    /**
     * Defers a full adapter refresh to just before the next draw, so rows rebind against selection
     * changes made while the fragment was away. The listener removes itself so it fires once, and
     * returning true lets that frame draw. The fragment's view must already exist.
     */
    protected void refreshOnPreDraw() {
        final View view = getView();
        view.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                view.getViewTreeObserver().removeOnPreDrawListener(this);
                adapter.notifyDataSetChanged();
                return true;
            }
        });
        ((BaseBrowser) getActivity()).getBarController().showBars();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ((FileBrowserActivity) getActivity()).onFolderOpened(currentFolder);
        // Order matters below: setupRecyclerView sets recyclerView and layoutManager, which
        // setAdapter and scrollToPosition use. The adapter must exist before initScrollListener
        // captures it and before loadFiles fills it.
        View fragmentView = inflater.inflate(R.layout.file_browser_fragment, container, false);
        loadStyleAttributes();
        RecyclerView recyclerView = (RecyclerView) fragmentView.findViewById(R.id.file_list);
        setupRecyclerView(recyclerView);
        emptyView = fragmentView.findViewById(R.id.empty_view);
        // Starts empty; loadFiles supplies the real entries.
        adapter = new FileListCursorAdapter(getActivity(), new File[]{});
        this.recyclerView.setAdapter(adapter);

        if (savedInstanceState != null) {
            int visiblePosition = savedInstanceState.getInt("first_visibile_position");
            layoutManager.scrollToPosition(visiblePosition);
        }
        initScrollListener();
        // The activity's select-all control is routed to selectAllClickListener here.
        selectionStore.setOnItemClickListener(selectAllClickListener);
        selectionStore.refresh();
        loadFiles();
        return fragmentView;
    }

    protected void setupRecyclerView(RecyclerView recyclerView) {
        this.recyclerView = recyclerView;
        layoutManager = new LinearLayoutManager(getActivity());
        this.recyclerView.setLayoutManager(layoutManager);
        this.recyclerView.setItemAnimator(new DefaultItemAnimator());
        spacingDecoration = new PaddingDecoration();
        this.recyclerView.addItemDecoration(spacingDecoration);
        ViewAnimationController.VisibilityController visibilityController =
                ((FileBrowserActivity) getActivity()).getVisibilityController();
        // Scrolling drives the visibility controller that shows or hides the bars.
        this.recyclerView.setOnScrollListener(new SlideAnimationController.ScrollVisibilityListener(getActivity(),
                visibilityController));
    }

    protected void initScrollListener() {
        scrollListener = new BaseBrowser.ListAnimationBlocker(layoutManager, adapter);
    }

    protected int getTopOffset() {
        return ((FileBrowserActivity) getActivity()).getTopPadding();
    }

    protected int getBottomOffset() {
        return ((FileBrowserActivity) getActivity()).getBottomPadding();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Any host other than a FileBrowserActivity throws at once, before any view is built.
        if (activity instanceof FileBrowserActivity) {
            selectionListener = (FileBrowserActivity) activity;
            selectionStore = (FileBrowserActivity) activity;
        } else {
            throw new IllegalStateException(activity + " must extends GalleryActivity");
        }
    }

    private ViewAnimationController.AnimationBlocker getScrollListener() {
        return scrollListener;
    }

    @Override
    public void onPause() {
        super.onPause();
        FileBrowserActivity activity = (FileBrowserActivity) getActivity();
        activity.getVisibilityController().removeBlocker(getScrollListener());
        activity.onFragmentPaused(this);
    }

    protected void loadFiles() {
        File currentDir;

        if (currentFolder.equalsIgnoreCase("/")) {
            // With several storages the root lists the storages themselves
            if (storageRoots.size() > 1) {
                // Storage roots are shown in map order, unsorted, and emptyView and the selection
                // mode are left as they were.
                File[] files = storageRoots.values().toArray(new File[storageRoots.size()]);
                adapter.setFiles(files);
                return;
            } else {
                currentDir = storageRoots.get("sdCard");
            }
        } else {
            currentDir = new File(currentFolder);
        }

        File[] files;
        if (fileFilter == null) {
            // listFiles yields null when the folder is missing, unreadable or not a directory, and
            // that is handled like an empty folder below.
            files = currentDir.listFiles();
        } else {
            files = currentDir.listFiles(fileFilter);
        }

        if (files != null && files.length != 0) {
            emptyView.setVisibility(View.GONE);
            // Folders come before files, and within each group File.compareTo orders by path, e.g.
            // folder "b" before file "a.txt", and "a.txt" before "b.txt".
            Arrays.sort(files, new Comparator() {
                @Override
                public int compare(Object lhs, Object rhs) {
                    return compareFiles(((File) lhs), (File) rhs);
                }

                public int compareFiles(File f1, File f2) {
                    if (f1.isDirectory() && !f2.isDirectory()) {
                        return -1;
                    } else if (!f1.isDirectory() && f2.isDirectory()) {
                        return 1;
                    }
                    return f1.compareTo(f2);
                }
            });
            adapter.setFiles(files);
            boolean selectionMode = ((BaseBrowser) getActivity()).isSelectionEnabled();
            // Selection mode is on only when the listing holds at least one regular file and the
            // activity allows selection; a folder holding only subfolders turns it off.
            selectionStore.setSelectionMode(containsFile(files) && selectionMode);
        } else {
            emptyView.setVisibility(View.VISIBLE);
            selectionStore.setSelectionMode(false);
        }
    }

    /**
     * Stops at the first regular file found; an empty array gives false.
     */
    private boolean containsFile(File[] files) {
        boolean result = false;
        for (File file : files) {
            if (file.isFile()) {
                result = true;
                break;
            }
        }
        return result;
    }

    /**
     * Adapter over a File array: directories use view type 1 and FolderViewHolder, everything else
     * type 0 and FileViewHolder with a checkable icon. Selection is not kept here; each bind asks
     * selectionStore by absolute path.
     */
    @LogConfig(logLevel = Level.V, logTag = "FileListCursorAdapter")
    protected class FileListCursorAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        protected File[] files;
        protected final SimpleDateFormat dateFormat
                = new SimpleDateFormat("dd MMM yyyy, HH:mm");
        protected LayoutInflater inflater;
        private MediaTypeResolverImpl iconResolver;

        public FileListCursorAdapter(Context context, File[] files) {
            this.setFiles(files);
            inflater = ((LayoutInflater) context
                    .getSystemService(Context
                            .LAYOUT_INFLATER_SERVICE));
            iconResolver = new MediaTypeResolverImpl();
        }

        public void setFiles(File[] files) {
            // Keeps its own copy, so later changes to the caller's array don't reach the list.
            this.files = Arrays.copyOf(files, files.length);
            notifyDataSetChanged();
        }

        @Override
        public int getItemCount() {
            return files == null ? 0 : files.length;
        }

        public File getFile(int position) {
            // Positions past the end give null instead of throwing.
            return files != null && files.length > position ? files[position] : null;
        }

        @Override
        public long getItemId(int position) {
            // File.hashCode follows the path, so the same path gives the same id.
            return files != null && files.length > position ? files[position].hashCode() : 0;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

            RecyclerView.ViewHolder holder = null;
            // These type numbers must match getItemViewType: 0 for files, 1 for directories.
            switch (viewType) {
                case 0:
                    holder = new FileViewHolder(parent);
                    break;
                case 1:
                    holder = new FolderViewHolder(parent);
                    break;
            }


            return holder;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            switch (holder.getItemViewType()) {
                case 0:
                    bindFileHolder((FileViewHolder) holder, position);
                    break;
                case 1:
                    bindFolderHolder((FolderViewHolder) holder, position);
                    break;
            }
        }

        private void bindFileHolder(final FileViewHolder holder, final int position) {
            File file = getFile(position);
            // Details join FileUtils.formatSize output and lastModified in dateFormat's day,
            // month, year, hour and minute pattern.
            String date = dateFormat.format(file.lastModified());
            holder.file = file;
            holder.nameView.setText(file.getName());
            holder.detailsView.setText(FileUtils.formatSize(file.length()) + ", " + date);

            // Tapping the icon toggles only this row; a tap elsewhere on the row goes to
            // FileViewHolder.onClick.
            holder.checkBox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    toggleSelection(holder, position);
                }
            });
            bindIcon(holder.checkBox, file);
            // One selected flag drives the icon, the container and the row's checked state, so all
            // three stay in step.
            boolean isSelected = isSelected(position);
            holder.checkBox.setChecked(isSelected);
            holder.container.setSelected(isSelected);
            ((CheckableLinearLayout) holder.itemView).setChecked(isSelected);
        }

        private boolean isSelected(int position) {
            File item = getFile(position);
            return selectionStore.isSelected(item.getAbsolutePath());
        }

        private void bindFolderHolder(FolderViewHolder holder, int position) {
            holder.file = getFile(position);
            holder.nameView.setText(holder.file.getName());
        }

        @Override
        public int getItemViewType(int position) {
            // Asks the file system on each call, so a path deleted since listing reports as a file
            // because isDirectory is false.
            return files[position].isDirectory() ? 1 : 0;
        }

        private void bindIcon(ImageView iconView, File file) {
            // The extension keeps its dot, e.g. "photo.jpg" gives ".jpg"; names with no dot or
            // with the dot first, such as ".nomedia", get the default icon.
            int i = file.getName().lastIndexOf(".");
            if (i > 0) {
                String ext = file.getName().substring(i);
                IconResource type = (IconResource) iconResolver.resolveType(ext, getActivity());
                iconView.setImageResource(type.getResId());
            } else {
                iconView.setImageResource(R.drawable.ic_file_default);
            }
        }

        private void toggleSelection(FileViewHolder holder, int position) {
            if (isSelected(position)) {
                holder.checkBox.setChecked(false);
                selectionStore.setSelected(files[position].getAbsolutePath(), false);
            } else {
                holder.checkBox.setChecked(true);
                selectionStore.setSelected(files[position].getAbsolutePath(), true);
            }
            // Any single change makes the next select-all press select again; only this row is
            // redrawn, found through its current adapter position.
            selectAll = true;
            adapter.notifyItemChanged(recyclerView.getChildAdapterPosition(holder.itemView));
            selectionStore.refresh();
        }

        private class FileViewHolder extends RecyclerView.ViewHolder implements
                View.OnClickListener {

            TextView nameView;
            TextView detailsView;
            File file;

            CheckableImageView checkBox;
            View container;

            public FileViewHolder(ViewGroup parent) {
                super(inflater.inflate(fileItemLayout, parent, false));
                itemView.setOnClickListener(this);
                container = itemView.findViewById(R.id.file_item_container);
                checkBox = ((CheckableImageView) itemView.findViewById(R.id.file_icon));
                nameView = (TextView) itemView.findViewById(R.id.file_name);
                detailsView = (TextView) itemView.findViewById(R.id.file_details);
            }

            @Override
            public void onClick(View v) {
                // A tap on the whole row flips this file's selection and redraws the whole list.
                String filePath = file.getAbsolutePath();
                boolean makeSelected = !selectionStore.isSelected(filePath);
                selectionStore.setSelected(filePath, makeSelected);
                selectAll = true;
                adapter.notifyDataSetChanged();
                selectionStore.refresh();
            }
        }

        /**
         * Folder rows are not selectable; a tap hands the folder to selectFile, which reports its
         * absolute path to the selection listener.
         */
        protected class FolderViewHolder extends RecyclerView.ViewHolder
                implements View.OnClickListener {
            ImageView iconView;
            TextView nameView;
            File file;

            public FolderViewHolder(ViewGroup parent) {
                super(inflater.inflate(folderItemLayout, parent, false));
                itemView.setOnClickListener(this);
                iconView = (ImageView) itemView.findViewById(R.id.folder_icon);
                nameView = (TextView) itemView.findViewById(R.id.folder_name);
            }

            @Override
            public void onClick(View v) {
                selectFile(file);
            }
        }
    }

    /**
     * Adds the activity's top padding above the first row and its bottom padding below the last
     * row; all other rows keep the zero offsets from super.
     */
    private class PaddingDecoration extends RecyclerView.ItemDecoration {

        public PaddingDecoration() {
        }

        @Override
        public void getItemOffsets(Rect outRect,
                                   View view,
                                   RecyclerView parent,
                                   RecyclerView.State state) {
            super.getItemOffsets(outRect, view, parent, state);
            // A single row counts as first, so it gets the top offset and a zero bottom.
            if (isFirstItem(view, parent)) {
                outRect.top = getTopOffset();
                outRect.bottom = 0;
            } else if (isLastItem(view, parent)) {
                outRect.top = 0;
                outRect.bottom = getBottomOffset();
            }
        }

        private boolean isLastItem(View view, RecyclerView parent) {
            return parent.getChildViewHolder(view).getAdapterPosition() == parent.getAdapter().getItemCount() - 1;
        }

        private boolean isFirstItem(View view, RecyclerView parent) {
            return parent.getChildViewHolder(view).getAdapterPosition() == 0;
        }
    }

}
