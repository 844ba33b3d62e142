/*
 * A blank page with a black window background that is shown while the gallery loads; it does not
 * handle back presses and uses the fallback immerse effect.
 */
package ru.pelraro.ui.attachmentsgallery;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import gmail.google.mail.app.R;

import ru.pelraro.fragments.mailbox.BaseMailboxFragment;
import ru.pelraro.ui.BackPressHandler;
import ru.pelraro.util.immerse.ImmerseEffect;

public class LoadingFragment extends BaseMailboxFragment implements AttachGalleryCallbacks, BackPressHandler {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ColorDrawable backgroundDrawable = new ColorDrawable(Color.BLACK);
        // The background is set on the activity's decor view, so the whole window turns black, not
        // just this fragment.
        getActivity().getWindow().getDecorView().setBackgroundDrawable(backgroundDrawable);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.attach_loading_page, container, false);
    }

    @Override
    public boolean handleBackPressed() {
        // Returning false reports the back press as not handled by this page.
        return false;
    }

    @Override
    public ImmerseEffect getImmerseEffect() {
        return ImmerseEffect.obtainFallback();
    }

}
