/*
 * Gives access to a view visibility controller and an animation controller.
 */
package ru.pelraro.ui;

import ru.pelraro.uikit.actionbar.ViewAnimationController;

public interface MailActivity {
	ViewAnimationController.VisibilityController getVisibilityController();

	ViewAnimationController getAnimationController();
}
