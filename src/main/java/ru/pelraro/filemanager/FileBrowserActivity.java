package ru.pelraro.filemanager;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;

import gmail.google.mail.app.R;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Browses the device's storage. With "extra_only_folder" it picks a folder, returned as
 * "EXT_FOLDER_FOR_SAVE" (the folder shown when "done" is pressed); otherwise it picks files,
 * filtered by "extra_file_filter" (a Serializable FileFilter), at most "EXT_SELECTION_COUNT" of
 * them (one replaces the other when the count is 1), returned as the list "EXT_FILE_SET".
 * Tapping a folder opens it; back goes to the folder before.
 */
public class FileBrowserActivity extends BaseBrowser implements SelectionController<String>, SelectionListener<String> {
    public static final String EXTRA_ONLY_FOLDER = "extra_only_folder";
    public static final String EXTRA_FOLDER_FOR_SAVE = "EXT_FOLDER_FOR_SAVE";
    public static final String EXTRA_FILE_SET = "EXT_FILE_SET";

    private final Set<String> mSelected = new LinkedHashSet<>();
    private boolean mSelectionMode;
    private String mCurrentFolder;
    private View.OnClickListener mSelectAllListener;
    private Button mSelectAllButton;
    private Button mDoneButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.file_browser_activity);
        View bottomBar = findViewById(R.id.bottom_bar);
        setBars(null, bottomBar);
        mSelectAllButton = (Button) findViewById(R.id.select_all_button);
        mDoneButton = (Button) findViewById(R.id.done_button);
        mSelectAllButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mSelectAllListener != null) {
                    mSelectAllListener.onClick(v);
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
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.fragment_container, createFragment(null))
                    .commit();
        } else {
            mSelected.addAll(savedInstanceState.getStringArrayList("selected_files"));
        }
        refresh();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putStringArrayList("selected_files", new ArrayList<>(mSelected));
    }

    private boolean isOnlyFolder() {
        return getIntent().getBooleanExtra(EXTRA_ONLY_FOLDER, false);
    }

    @Override
    public boolean isSelectionEnabled() {
        return !isOnlyFolder() && super.isSelectionEnabled();
    }

    private Fragment createFragment(String folder) {
        if (isOnlyFolder()) {
            return ExternalDirectoryBrowserFragment.newInstance(folder);
        }
        FileFilter filter = (FileFilter) getIntent().getSerializableExtra(ExternalFileBrowserFragment.EXTRA_FILE_FILTER);
        return ExternalFileBrowserFragment.newInstance(folder, filter);
    }

    /**
     * A folder was tapped: it opens above the current one.
     */
    @Override
    public void onSelected(String path) {
        if (path != null && new File(path).isDirectory()) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.fragment_container, createFragment(path))
                    .addToBackStack(path)
                    .commit();
        }
    }

    public void onFolderOpened(String folder) {
        setCurrentFolder(folder);
    }

    public void setCurrentFolder(String folder) {
        mCurrentFolder = folder;
        if (getSupportActionBar() != null && folder != null) {
            String name = new File(folder).getName();
            getSupportActionBar().setTitle(TextUtils.isEmpty(name) ? folder : name);
        }
        refresh();
    }

    public void onFragmentResumed(Fragment fragment) {
        if (fragment instanceof ValueAnimator.AnimatorUpdateListener) {
            addAnimatorUpdateListener((ValueAnimator.AnimatorUpdateListener) fragment);
        }
    }

    public void onFragmentPaused(Fragment fragment) {
        if (fragment instanceof ValueAnimator.AnimatorUpdateListener) {
            removeAnimatorUpdateListener((ValueAnimator.AnimatorUpdateListener) fragment);
        }
    }

    @Override
    public void setOnItemClickListener(View.OnClickListener onItemClickListener) {
        mSelectAllListener = onItemClickListener;
    }

    /**
     * Selects or deselects a file. With room for one file, a new one replaces the selected one;
     * past the allowed count, nothing more is selected.
     */
    @Override
    public void setSelected(String item, boolean selected) {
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
    public boolean isSelected(String item) {
        return mSelected.contains(item);
    }

    /**
     * Brings the bottom bar in line with the selection: "select all" while files can be selected,
     * "done" once there is something to return.
     */
    @Override
    public void refresh() {
        if (mDoneButton == null) {
            return;
        }
        boolean multiple = getMaxSelectionCount() < 0 || getMaxSelectionCount() > 1;
        mSelectAllButton.setVisibility(mSelectionMode && multiple ? View.VISIBLE : View.GONE);
        if (isOnlyFolder()) {
            mDoneButton.setText(R.string.file_browser_save_here);
            mDoneButton.setEnabled(mCurrentFolder != null && new File(mCurrentFolder).isDirectory());
        } else {
            mDoneButton.setText(getString(R.string.file_browser_done, mSelected.size()));
            mDoneButton.setEnabled(!mSelected.isEmpty());
        }
    }

    @Override
    public void setSelectionMode(boolean selectionMode) {
        mSelectionMode = selectionMode;
        refresh();
    }

    private void deliverResult() {
        Intent result = new Intent();
        if (isOnlyFolder()) {
            result.putExtra(EXTRA_FOLDER_FOR_SAVE, mCurrentFolder);
        } else {
            result.putStringArrayListExtra(EXTRA_FILE_SET, new ArrayList<>(mSelected));
        }
        setResult(Activity.RESULT_OK, result);
        finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
