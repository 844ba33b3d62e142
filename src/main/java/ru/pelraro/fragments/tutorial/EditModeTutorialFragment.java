/*
 * Shows the edit-mode tutorial view and removes itself on any touch. The avatar layout comes from
 * the "avatar_params" argument when the view is built, and setAvatarsParams can update it
 * afterwards.
 */
package ru.pelraro.fragments.tutorial;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import gmail.google.mail.app.R;

import ru.pelraro.fragments.mailbox.BaseMailboxFragment;
import ru.pelraro.fragments.view.EditModeTutorialView;
import ru.pelraro.ui.TutorialHost;

public class EditModeTutorialFragment extends BaseMailboxFragment {
    private EditModeTutorialView tutorialView;

    private View.OnTouchListener touchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Removal happens only inside a TutorialHost activity; either way the touch is
            // consumed, so views beneath never receive it.
            if (getActivity() instanceof TutorialHost) {
                // commitAllowingStateLoss lets the removal go through even after the activity has
                // saved its state.
                getActivity().getSupportFragmentManager().beginTransaction().remove(EditModeTutorialFragment.this)
                        .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_CLOSE).commitAllowingStateLoss();
            }
            return true;
        }
    };

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View one = inflater.inflate(R.layout.tutorial_edit_mode, container, false);
        one.setOnTouchListener(touchListener);

        tutorialView = (EditModeTutorialView) one.findViewById(R.id.tutorial_view);
        tutorialView.setAvatarsParams((EditModeTutorialView.AvatarsParams) getArguments().getParcelable("avatar_params"));

        return one;
    }

    public void setAvatarsParams(EditModeTutorialView.AvatarsParams avatarsParams) {
        // Calls made before onCreateView are ignored, since only the argument is read when the
        // view is built.
        if (tutorialView != null) {
            tutorialView.setAvatarsParams(avatarsParams);
        }
    }
}
