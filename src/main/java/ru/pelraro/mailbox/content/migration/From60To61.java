package ru.pelraro.mailbox.content.migration;

import android.content.Context;

/**
 * Upgrade step 60 to 61. The app's history does not record what this step changed, so it
 * brings every entity table in line with today's entities (creates missing tables, adds missing
 * columns), which leaves the schema right for this version and the ones after it.
 */
public class From60To61 extends SchemaAlignmentMigration {

    public From60To61(Context context) {
        super(61);
    }
}
