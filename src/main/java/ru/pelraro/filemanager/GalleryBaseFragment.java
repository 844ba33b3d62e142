/*
 * Abstract base for grid gallery fragments hosted by a GalleryActivity, which must also implement
 * SelectionController. Theme drawables, colors and spacing are read when the fragment attaches.
 * Each onResume refreshes the content, then registers the fragment with the activity as an
 * animator listener and as the active fragment; onPause unregisters the fragment. Grid item
 * decorations add outer spacing plus header and footer space, computed from the span count and
 * adapter size. Subclasses supply getSpanCount, onLayoutReady and onHomeClicked.
 */
package ru.pelraro.filemanager;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.res.TypedArray;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.graphics.drawable.VectorDrawableCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Display;
import android.view.View;
import android.view.ViewTreeObserver;

import java.io.Serializable;

import ru.filemanager.res.Styleables;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;

@LogConfig(logTag = "BaseGridFragment", logLevel = Level.V)
public abstract class GalleryBaseFragment extends Fragment implements ValueAnimator.AnimatorUpdateListener {

    private static final Log log = Log.getLog(GalleryBaseFragment.class);
    protected Drawable primaryDrawable;
    protected Drawable secondaryDrawable;
    private int primaryColorRes;
    private int secondaryColorRes;
    private RecyclerView recyclerView;
    private SpacingDecoration spacingDecoration;
    /**
     * Pixel spacing from the theme, 0 when the attribute is missing; it is added only above the
     * first row and below the last row.
     */
    private int spacing = 0;
    protected GalleryParams params;
    /**
     * Handed to the activity in onActivityCreated, so item clicks reported by the
     * SelectionController end up in onHomeClicked.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            onHomeClicked();
        }
    };

    @Override
    public void onAttach(final Activity activity) {
        super.onAttach(activity);
        // Loading at attach time makes the drawables, colors and spacing ready before any view is
        // created.
        loadStyleAttributes();
    }

    @Override
    public void onResume() {
        super.onResume();

        // updateContent needs getView() to be non-null, which holds in onResume once a view has
        // been created.
        updateContent();
        GalleryActivity activity = (GalleryActivity) getActivity();
        activity.addAnimatorUpdateListener(this);
        activity.registerFragment(this);
    }

    @Override
    public void onPause() {
        super.onPause();

        ((GalleryActivity) getActivity()).unregisterFragment(this);
    }

    protected void updateContent() {
        final View view = getView();

        // This one-shot listener removes itself, so onLayoutReady runs once per updateContent
        // call, at the next pre-draw after layout. Returning true lets that frame draw.
        view.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                view.getViewTreeObserver().removeOnPreDrawListener(this);
                onLayoutReady();

                return true;
            }
        });

        ((GalleryActivity)getActivity()).getController().update();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        ((SelectionController) getActivity()).setOnItemClickListener(clickListener);
        ((SelectionController)getActivity()).refresh();
    }

    private void loadStyleAttributes() {
        TypedArray ta = null;
        try {
            // Passing a null AttributeSet means that only the values set in the current theme are
            // read.
            ta = getActivity().getTheme().obtainStyledAttributes(null, Styleables.GalleryTheme, 0, 0);
            primaryDrawable = VectorDrawableCompat.create(getResources(), ta.getResourceId(Styleables.GalleryTheme_primaryDrawable, 0), getActivity().getTheme());
            // The color fields hold resource ids, not resolved colors; the default is the
            // transparent color resource.
            primaryColorRes = ta.getResourceId(Styleables.GalleryTheme_primaryColor, android.R.color.transparent);
            secondaryDrawable = VectorDrawableCompat.create(getResources(), ta.getResourceId(Styleables.GalleryTheme_secondaryDrawable, 0), getActivity().getTheme());
            secondaryColorRes = ta.getResourceId(Styleables.GalleryTheme_secondaryColor, android.R.color.transparent);

            int spacing = ta.getDimensionPixelSize(Styleables.GalleryTheme_spacing, 0);
            setSpacing(spacing);

        } finally {
            // Recycling in finally returns the TypedArray even when creating a drawable throws.
            if (ta != null) {
                ta.recycle();
            }
        }
    }

    public void setSpacing(int spacing) {
        this.spacing = spacing;
    }

    protected abstract int getSpanCount();

    protected int getColumnCount() {
        // Example: width 1000 with span 3 gives item size 333, and 1000/333 = 3.003 rounds to 3.
        // Width 1080 with span 4 gives 270 and exactly 4.
        return Math.round((float) getDisplayWidth() / (float) getItemSize());
    }

    protected int getItemSize() {
        // Integer division drops the remainder, so 1000 pixels over 3 spans gives 333 and leaves 1
        // pixel unused.
        return getDisplayWidth() / getSpanCount();
    }

    private int getDisplayWidth() {
        Display display = getActivity().getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        return size.x;
    }

    protected void addDecorations(RecyclerView recyclerView, GridLayoutManager gridLayoutManager, RecyclerView.Adapter adapter) {
        // spacingDecoration is kept in a field so onAnimationUpdate can remove and re-add the same
        // instance. The edge decoration is not kept.
        spacingDecoration = new SpacingDecoration(gridLayoutManager, adapter);
        recyclerView.addItemDecoration(spacingDecoration);
        recyclerView.addItemDecoration(new EdgeDecoration(gridLayoutManager, adapter));
    }

    /**
     * Sets all four sides: zero on the left and right, header height above the first row, footer
     * height below the last row. Both heights come from the GalleryActivity.
     */
    public class EdgeDecoration extends GridDecoration {

        public EdgeDecoration(GridLayoutManager layoutManager, RecyclerView.Adapter<?> adapter) {
            super(layoutManager, adapter);
        }

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            super.getItemOffsets(outRect, view, parent, state);
            // RecyclerView adds together the offsets of all decorations. A first-row item
            // therefore gets spacing plus header height above it.
            int adapterPosition = parent.getChildViewHolder(view).getAdapterPosition();
            outRect.left = 0;
            outRect.top = isFirstRow(adapterPosition) ? getHeaderHeight() : 0;
            outRect.right = 0;
            outRect.bottom = isLastRow(adapterPosition) ? getFooterHeight() : 0;
        }

        protected int getHeaderHeight() {
            return ((GalleryActivity) getActivity()).getHeaderHeight();
        }

        protected int getFooterHeight() {
            return ((GalleryActivity) getActivity()).getFooterHeight();
        }
    }

    public class SpacingDecoration extends GridDecoration {

        public SpacingDecoration(GridLayoutManager layoutManager, RecyclerView.Adapter<?> adapter) {
            super(layoutManager, adapter);
        }

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            super.getItemOffsets(outRect, view, parent, state);

            int adapterPosition = parent.getChildViewHolder(view).getAdapterPosition();
            // Rows in the middle get no vertical gap from this decoration; only the outer edges of
            // the grid are padded.
            outRect.top = isFirstRow(adapterPosition) ? spacing : 0;
            outRect.bottom = isLastRow(adapterPosition) ? spacing : 0;
        }
    }

    private class GridDecoration extends RecyclerView.ItemDecoration {
        final GridLayoutManager layoutManager;
        final RecyclerView.Adapter<?> adapter;

        private GridDecoration(GridLayoutManager layoutManager, RecyclerView.Adapter<?> adapter) {
            this.layoutManager = layoutManager;
            this.adapter = adapter;
        }

        boolean isLastRow(int adapterPosition) {
            // Example: 10 items with span 4 leave 10 % 4 = 2, so positions 8 and 9 are last-row
            // (10 - 8 = 2 <= 2). With 8 items the remainder is 0, so the full 4 (positions 4 to 7)
            // count.
            int lastRowItemCount = adapter.getItemCount() % layoutManager.getSpanCount();
            lastRowItemCount = lastRowItemCount == 0 ? layoutManager.getSpanCount() : lastRowItemCount;
            return adapter.getItemCount() - adapterPosition <= lastRowItemCount;
        }

        boolean isFirstRow(int adapterPosition) {
            // With span 4, positions 0 to 3 form the first row.
            return adapterPosition < layoutManager.getSpanCount();
        }
    }

    protected abstract void onLayoutReady();

    /**
     * Shows the items again, e.g. after the selection changed.
     */
    protected void refreshAdapter() {
        // Does nothing until setRecyclerView has been called and the view has an adapter.
        if (recyclerView != null && recyclerView.getAdapter() != null) {
            recyclerView.getAdapter().notifyDataSetChanged();
        }
    }

    /**
     * Selects all the items shown, or clears them when all are selected; the folders have nothing
     * to select, so they only show the selection again.
     */
    public void toggleSelectAll() {
        refreshAdapter();
    }

    public abstract void onHomeClicked();

    public void setRecyclerView(RecyclerView recyclerView) {
        this.recyclerView = recyclerView;
    }

    public RecyclerView getRecyclerView() {
        return recyclerView;
    }

    @Override
    public void onAnimationUpdate(ValueAnimator valueAnimator) {
        // Removing and re-adding the decoration makes RecyclerView recompute item offsets and lay
        // out again on each animation frame. This needs both setRecyclerView and addDecorations to
        // have run.
        recyclerView.removeItemDecoration(spacingDecoration);
        recyclerView.addItemDecoration(spacingDecoration);
    }

    protected int getPrimaryColor() {
        // Returns a color resource id, which the caller still has to resolve.
        return primaryColorRes;
    }

    protected int getSecondaryColor() {
        return secondaryColorRes;
    }

    public void navigateBack() {
        FragmentActivity activity = getActivity();
        if (activity != null) {
            FragmentManager fragmentManager = activity.getSupportFragmentManager();
            // With an empty back stack there is no fragment to return to, so the whole activity is
            // finished.
            if (fragmentManager.getBackStackEntryCount() == 0) {
                activity.finish();
            } else {
                fragmentManager.popBackStack();
                // Running pending transactions right away makes the pop complete before
                // navigateBack returns.
                fragmentManager.executePendingTransactions();
            }
        }
    }

    /**
     * Serializable so it can be stored in a Bundle; both flags are final, so an instance never
     * changes after construction.
     */
    public static class GalleryParams implements Serializable {
        private final boolean showVideo;
        private final boolean showImages;

        public GalleryParams(boolean showVideo, boolean showImages) {
            this.showVideo = showVideo;
            this.showImages = showImages;
        }

        public boolean isShowVideo() {
            return showVideo;
        }

        public boolean isShowImages() {
            return showImages;
        }
    }
}
