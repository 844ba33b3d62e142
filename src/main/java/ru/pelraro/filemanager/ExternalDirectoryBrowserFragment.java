/*
 * Lists only the subdirectories of a folder, so the user can browse to a directory. newInstance
 * puts the starting path into the arguments, and onCreate restores the folder kept in saved state.
 * onCreateView passes that folder to the hosting FileBrowserActivity, builds the RecyclerView with
 * an empty adapter and then calls loadFiles. The path "/" is a virtual root: with more than one
 * storage root it lists the roots themselves, otherwise it stands for the "sdCard" root. The
 * fields adapter, emptyView and storageRoots are inherited and shared with the superclass.
 */
package ru.pelraro.filemanager;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.io.File;
import java.io.FileFilter;
import java.util.Arrays;
import java.util.Comparator;

import ru.filemanager.res.Ids;
import ru.filemanager.res.Layouts;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;

@LogConfig(logTag = "ExternalDirectoryBrowserFragment", logLevel = Level.V)
public class ExternalDirectoryBrowserFragment extends ExternalFileBrowserFragment {

    private static final Log log6 = Log.getLog(ExternalDirectoryBrowserFragment.class);
    private String currentFolder2;

    /**
     * Arguments are kept by the framework across fragment recreation, so the path stays available
     * under "extra_folder_path".
     */
    public static ExternalFileBrowserFragment newInstance(String folder) {
        ExternalFileBrowserFragment fragment = new ExternalDirectoryBrowserFragment();

        final Bundle args = new Bundle();
        args.putString("extra_folder_path", folder);
        fragment.setArguments(args);

        return fragment;
    }

    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            // Reads the folder written by onSaveInstanceState under the same "current_folder" key;
            // on a first start the field stays as set by setCurrentFolder.
            currentFolder2 = savedInstanceState.getString("current_folder");
        }
    }

    @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ((FileBrowserActivity) getActivity()).setCurrentFolder(currentFolder2);

        final View view = inflater.inflate(Layouts.directory_browser_fragment, container, false);

        loadStyleAttributes();

        RecyclerView recyclerView = (RecyclerView) view.findViewById(Ids.recycler_view);
        setupRecyclerView(recyclerView);

        // The adapter starts with no files; loadFiles fills it later in this method.
        adapter = new FileListCursorAdapter(getActivity(), new File[0]);
        recyclerView.setAdapter(adapter);

        initScrollListener();

        // emptyView has to be assigned before loadFiles, because loadFiles changes its visibility.
        emptyView = view.findViewById(Ids.empty_view);

        loadFiles();

        return view;
    }

    @Override
    protected void selectFile(File file) {
        // Picking a directory here only logs its absolute path.
        log6.d(file.getAbsolutePath());
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("current_folder", currentFolder2);
    }

    @Override
    protected void setCurrentFolder(String currentFolder){
        // With several storages the browser starts at a virtual root listing them
        if (currentFolder == null && storageRoots.size() > 1) {
            // Example: storage roots "sdCard" and one other give "/"; a single "sdCard" root gives
            // its absolute path, for instance "/storage/emulated/0".
            currentFolder2 = "/";
        } else if (currentFolder == null) {
            currentFolder2 = storageRoots.get("sdCard").getAbsolutePath();
        } else {
            currentFolder2 = currentFolder;
        }
    }

    @Override
    protected void loadFiles() {
        File file;
        // Precondition: currentFolder2 must be non-null here, because equalsIgnoreCase is called
        // on it.
        if (currentFolder2.equalsIgnoreCase("/")) {
            if (storageRoots.size() > 1) {
                // The roots are handed to the adapter as they are, with no sorting, no directory
                // filter and no change to the empty view.
                final File[] files = storageRoots.values().toArray(new File[storageRoots.size()]);
                adapter.setFiles(files);
                return;
            } else {
                file = storageRoots.get("sdCard");
            }
        } else {
            file = new File(currentFolder2);
        }

        // File.listFiles returns null when the path is not a readable directory. Both null and an
        // empty result show the empty view and return without calling the adapter.
        final File[] files = listDirectories(file);
        if (files != null && files.length != 0) {
            emptyView.setVisibility(View.GONE);
        } else {
            emptyView.setVisibility(View.VISIBLE);
            return;
        }

        // File.compareTo compares pathnames lexicographically, and on Unix-like systems it is
        // case-sensitive. So "/x/Beta" sorts before "/x/alpha".
        Arrays.sort(files, new Comparator() {
            @Override
            public int compare(Object fileObject1, Object fileObject2) {
                return compareFiles((File) fileObject1, (File) fileObject2);
            }

            public int compareFiles(File file1, File file2) {
                return file1.compareTo(file2);
            }
        });

        adapter.setFiles(files);
    }

    private File[] listDirectories(File file) {
        // The filter keeps directories only, so plain files never reach the adapter.
        return file.listFiles(new FileFilter() {
            @Override
            public boolean accept(File pathname) {
                return pathname.isDirectory();
            }
        });
    }

    @Override
    public void onAnimationUpdate(ValueAnimator animation) {
        // Called on each animation frame, so every row is rebound while the animation runs.
        adapter.notifyDataSetChanged();
    }
}
