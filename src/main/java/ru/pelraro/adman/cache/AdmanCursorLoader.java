/*
 * A loader over the same section and banner join query that getSections and getBanners run, passed
 * with no selection arguments.
 */
package ru.pelraro.adman.cache;

import android.content.Context;

import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;

@LogConfig(logTag = "AdmanCursorLoader", logLevel = Level.V)
public class AdmanCursorLoader extends SQLiteCursorLoader<DatabaseHelper> {

    private static final Log log = Log.getLog(AdmanCursorLoader.class);

    public AdmanCursorLoader(Context context, DatabaseHelper helper) {
        // The ORDER BY keeps the rows in the order readSections expects.
        super(context, helper, "SELECT * FROM table_sections INNER JOIN table_banners ON table_sections.section_title = table_banners.section_title ORDER BY section_index, banner_index",null);
    }
}
