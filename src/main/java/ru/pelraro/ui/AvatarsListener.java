/*
 * Receives notice when avatars are shown and when they are hidden, with their parameters.
 */
package ru.pelraro.ui;

import ru.pelraro.fragments.view.EditModeTutorialView;

public interface AvatarsListener {

	void onAvatarsShown(EditModeTutorialView.AvatarsParams avatarsParams);

	void onAvatarsHidden(EditModeTutorialView.AvatarsParams avatarsParams);

}
