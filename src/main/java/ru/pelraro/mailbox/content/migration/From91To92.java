package ru.pelraro.mailbox.content.migration;

/**
 * Upgrade step 91 to 92. The app's history does not record what this step changed, so it
 * brings every entity table in line with today's entities (creates missing tables, adds missing
 * columns), which leaves the schema right for this version and the ones after it.
 */
public class From91To92 extends SchemaAlignmentMigration {

    public From91To92() {
        super(92);
    }
}
