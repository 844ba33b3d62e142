/*
 * Variant of SlideAnimationController for older platforms: it skips the primary items, including
 * the slide animator of the anchor view, and animates only the secondary items.
 */
package ru.pelraro.uikit.actionbar;

import android.view.View;

public class LegacySlideAnimationController extends SlideAnimationController {

    protected LegacySlideAnimationController(View primaryVisibilityTarget, View anchorView, int animationTime) {
        super(primaryVisibilityTarget, anchorView, animationTime);
    }

    @Override
    protected boolean usesPrimaryItems() {
        return false;
    }

    @Override
    protected boolean usesSecondaryItems() {
        return true;
    }
}
