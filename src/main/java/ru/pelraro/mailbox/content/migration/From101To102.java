package ru.pelraro.mailbox.content.migration;

import android.content.Context;

/**
 * Upgrade step 101 to 102. The app's history does not record what this step changed, so it
 * brings every entity table in line with today's entities (creates missing tables, adds missing
 * columns), which leaves the schema right for this version and the ones after it.
 */
public class From101To102 extends SchemaAlignmentMigration {

    public From101To102(Context context) {
        super(102);
    }
}
