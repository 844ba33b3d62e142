/*
 * Holds a start and a step and turns them into an arithmetic run of positions, one per item of a
 * given adapter. Equality and hashing use only these two numbers, and subclasses supply the
 * Paginated methods.
 */
package ru.pelraro.fragments.adapter;

import android.support.v7.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

public abstract class BannerPlacement implements Paginated {
    private int start;
    private int step;

    public BannerPlacement(int start, int step) {
        this.start = start;
        this.step = step;
    }

    public List<Integer> positionsFor(RecyclerView.Adapter<? extends SelectionListener> adapter) {
        List<Integer> range = new ArrayList<>();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            // Consecutive positions lie step + 1 apart, leaving step slots between them: start 3,
            // step 4 and three items give 3, 8, 13.
            range.add(start + (step + 1) * i);
        }
        return range;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof BannerPlacement)) return false;
        BannerPlacement that = (BannerPlacement) o;
        return start == that.start && step == that.step;
    }

    @Override
    public int hashCode() {
        int result = 0;
        result = 31 * result + start;
        result = 31 * result + step;
        return result;
    }
}
