package ru.pelraro.view.slide;

import android.database.DataSetObservable;
import android.database.DataSetObserver;
import android.graphics.drawable.Drawable;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

/**
 * Keeps its own observer list. notifyDataSetChanged() notifies only observers registered here and
 * does not call the FragmentStatePagerAdapter implementation.
 */
public abstract class SlideFragmentAdapter extends FragmentStatePagerAdapter {
    private final DataSetObservable dataSetObservable = new DataSetObservable();

    public SlideFragmentAdapter(final FragmentManager fm) {
        super(fm);
    }

    public void registerObserver(final DataSetObserver observer) {
        dataSetObservable.registerObserver(observer);
    }

    public void unregisterObserver(final DataSetObserver observer) {
        dataSetObservable.unregisterObserver(observer);
    }

    /**
     * Defaults: offset 0 and no background for every page. Subclasses override these per position.
     */
    public int getItemOffset(int position) {
        return 0;
    }

    @Override
    public void notifyDataSetChanged() {
        dataSetObservable.notifyChanged();
    }

    public Drawable getItemBackground(int position) {
        return null;
    }
}
