/*
 * Gives the multi-select view group on the media grid a selection handler tied to the
 * RecyclerView, or none when the hosting BaseBrowser does not support selection. The handler maps
 * the long ids the view group uses to adapter items. Such an id is a stable item id when the
 * adapter has stable ids, and otherwise the adapter position. Selecting or deselecting updates the
 * shared selection, redraws the grid and refreshes the selection.
 */
package ru.pelraro.mediabrowser;

import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import gmail.google.mail.app.R;

import ru.pelraro.filemanager.BaseBrowser;
import ru.pelraro.filemanager.GalleryBrowserMediaFragment;
import ru.pelraro.filemanager.models.MediaObjectInfo;
import ru.pelraro.fragments.view.MultiSelectViewGroup;

public class MediaBrowserFragment extends GalleryBrowserMediaFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        MultiSelectViewGroup selector = (MultiSelectViewGroup) view.findViewById(R.id.selector);
        RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.media_grid);
        // The hosting activity must be a BaseBrowser, or the cast throws ClassCastException.
        boolean supportsSelection = ((BaseBrowser) getActivity()).supportsSelection();
        selector.setItemSelector(supportsSelection ? new MediaSelectionHandler(recyclerView) : null);
        return view;
    }

    private class MediaSelectionHandler extends MultiSelectViewGroup.ItemSelectionBase<RecyclerView> {

        public MediaSelectionHandler(RecyclerView recyclerView) {
            super(recyclerView);
        }

        @Override
        public void selectItem(long l) {
            setSelected(getItemAt(l), true);
        }

        @Override
        public void deselectItem(long l) {
            setSelected(getItemAt(l), false);
        }

        @Override
        public boolean isSelected(long l) {
            return getSelection().isSelected(getItemAt(l));
        }

        private void setSelected(MediaObjectInfo item, boolean select) {
            getSelection().setSelected(item, select);
            // Rebinds every cell so the changed item shows its new state before the selection is
            // refreshed.
            getGroup().getAdapter().notifyDataSetChanged();
            getSelection().refresh();
        }

        private MediaObjectInfo getItemAt(long l) {
            RecyclerView recyclerView = getGroup();
            // Assumes the grid's adapter is a GridAdapter; another adapter type throws
            // ClassCastException.
            GridAdapter adapter = (GridAdapter) recyclerView.getAdapter();
            // With stable ids the position comes from a view holder, which exists only for bound
            // views, so the id must belong to an item currently laid out; without stable ids, id 7
            // simply means position 7.
            int position = adapter.hasStableIds()
                    ? recyclerView.findViewHolderForItemId(l).getAdapterPosition()
                    : (int) l;
            return adapter.getItem(position);
        }

        @Override
        protected long getItemId(View view) {
            RecyclerView recyclerView = getGroup();
            // The inverse of getItemAt: for a view at position 5 this returns the adapter's id for
            // position 5 with stable ids, and 5 itself otherwise.
            int position = recyclerView.getChildViewHolder(view).getAdapterPosition();
            return recyclerView.getAdapter().hasStableIds()
                    ? recyclerView.getAdapter().getItemId(position)
                    : position;
        }
    }

}
