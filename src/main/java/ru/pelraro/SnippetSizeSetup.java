/*
 * Derives the snippet font size and line count from the larger screen side in pixels and the
 * snippet_text_size dimension, and stores both in AppSettings during initialization.
 */
package ru.pelraro;

import android.content.Context;

import gmail.google.mail.app.R;

class SnippetSizeSetup implements MailApplication.ApplicationInitializer {

    @Override
    public void initialize(MailApplication application) {
        float fontSizeMax = application.getResources().getDimension(R.dimen.snippet_text_size);
        // Taking the larger of height and width gives the same value in portrait and landscape; it
        // is passed as the height argument of both helpers.
        float m = Math.max(application.getResources().getDisplayMetrics().heightPixels, application.getResources().getDisplayMetrics().widthPixels);
        setSnippetFontSize(application, m, fontSizeMax);
        setSnippetLines(application, m, fontSizeMax);
    }

    /**
     * Рассчитывает размер шрифта сниппета в пикселях
     * по большей стороне экрана и базовому размеру шрифта.
     */
    private void setSnippetFontSize(Context context, float height, float baseFontSize) {
        final int corrector = 2;
        final float tempScale = 2.4f;
        height = height / (baseFontSize / tempScale);
        // Example: side 1920 px, base 48 px: 48 / 2.4 = 20, 1920 / 20 = 96, times 2 gives 192.
        AppSettings.setSnippetFontSize(Math.round(height * corrector));
    }

    /**
     * Функция устанавливает количество строк сниппета,
     * отталкиваясь от большей стороны экрана.
     */

    private void setSnippetLines(Context context, float height, float baseFontSize) {
        int corrector = 6;
        height = height / (baseFontSize * corrector);
        final int delta = 1;
        // Same example: 1920 / (48 × 6) ≈ 6.67, which rounds to 7, minus 1 gives 6 lines.
        AppSettings.setSnippetLineCount(Math.round(height) - delta);
    }

}
