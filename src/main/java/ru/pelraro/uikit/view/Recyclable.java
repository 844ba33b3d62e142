/*
 * Contract for tracking display and cache use and asking whether reuse is allowed.
 */
package ru.pelraro.uikit.view;

public interface Recyclable {
    void setIsDisplayed(boolean isDisplayed);
    void setIsCached(boolean isCached);
    boolean canBeReused();
}
