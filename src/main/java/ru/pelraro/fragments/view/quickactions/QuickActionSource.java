package ru.pelraro.fragments.view.quickactions;

import android.view.View;

/**
 * The quick actions of one list row: how many there are, the pool their button views come from,
 * and how each button shows its action.
 */
public interface QuickActionSource {

    QuickActionsAdapter.ViewPool getPool();

    int getCount();

    void bindView(View view, int position);
}
