package ru.pelraro.uikit.utils;

import android.content.Context;
import android.graphics.Typeface;

import java.util.HashMap;
import java.util.Map;

import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;

/**
 * Loads each font of the assets once; a font that cannot be loaded falls back to the default
 * typeface.
 */
@LogConfig(logLevel = Level.W, logTag = "TypefaceCache")
public final class TypefaceCache {

    private static final Log LOG = Log.getLog(TypefaceCache.class);
    private static final Map<String, Typeface> sCache = new HashMap<>();

    private TypefaceCache() {
    }

    /**
     * @param assetPath the font file under the assets, e.g. "fonts/Roboto-Medium.ttf"
     */
    public static synchronized Typeface getTypeface(Context context, String assetPath) {
        Typeface typeface = sCache.get(assetPath);
        if (typeface == null) {
            try {
                typeface = Typeface.createFromAsset(context.getApplicationContext().getAssets(), assetPath);
            } catch (RuntimeException e) {
                LOG.w("font not found: " + assetPath);
                typeface = Typeface.DEFAULT;
            }
            sCache.put(assetPath, typeface);
        }
        return typeface;
    }
}
