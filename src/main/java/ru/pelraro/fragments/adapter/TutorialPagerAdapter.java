/*
 * Serves one tutorial page fragment per enum constant, in declaration order, passing each page's
 * text and image resource ids in its arguments. The page count is the number of constants, so
 * adding a constant adds a page.
 */
package ru.pelraro.fragments.adapter;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import gmail.google.mail.app.R;

import ru.pelraro.fragments.tutorial.TutorialPageFragment;

public class TutorialPagerAdapter extends FragmentPagerAdapter {
    
    /**
     * The order of declaration is the page order in the pager.
     */
    private enum TutorialPage {
        SECURITY(R.string.tutorial_security, R.drawable.tutorial_security),
        BIG_SIZE(R.string.tutorial_big_size, R.drawable.tutorial_big_size),
        MOBILE_ONLY(R.string.tutorial_mobile_only, R.drawable.tutorial_mobile_only);
        
        private final int mStringResId;
        private final int mDrawableResId;
    
        TutorialPage(int stringResId, int drawableResId) {
            this.mStringResId = stringResId;
            this.mDrawableResId = drawableResId;
        }
    }
    
    public TutorialPagerAdapter(FragmentManager fm) {
        super(fm);
    }
    
    @Override
    public Fragment getItem(int position) {
        TutorialPageFragment fragment = new TutorialPageFragment();
        
        // The position indexes values() directly, so it must be below getCount or this throws.
        TutorialPage tutorialPage = TutorialPage.values()[position];
    
        Bundle arguments = new Bundle();
        // TutorialPageFragment is handed its resources through these two argument keys.
        arguments.putInt("param_string", tutorialPage.mStringResId);
        arguments.putInt("param_drawable", tutorialPage.mDrawableResId);
        
        fragment.setArguments(arguments);
        
        return fragment;
    }
    
    @Override
    public int getCount() {
        // Kept equal to the number of pages so the pager never asks for a position past the last
        // one.
        return TutorialPage.values().length;
    }
}
