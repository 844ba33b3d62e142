package ru.pelraro.ui;

import ru.pelraro.fragments.view.EditModeTutorialView;

/**
 * A screen that shows the edit mode tutorial over the avatars of the mail list.
 */
public interface AvatarsTutorialListener {
    void showEditModeTutorial(EditModeTutorialView.AvatarsParams avatarsParams);

    void updateEditModeTutorial(EditModeTutorialView.AvatarsParams avatarsParams);
}
