package ru.pelraro.uikit.view;

/**
 * The fonts the app ships in its assets under fonts/.
 */
public enum Fonts {
    FONT_ROBOTO_REGULAR("Roboto-Regular.ttf"),
    FONT_ROBOTO_MEDIUM("Roboto-Medium.ttf");

    private final String mFileName;

    Fonts(String fileName) {
        mFileName = fileName;
    }

    public String getFileName() {
        return mFileName;
    }
}
